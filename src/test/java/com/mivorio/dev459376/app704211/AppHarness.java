/*
 * Keeps one ServiceController per service class and drives the services by hand. The constructor
 * creates and registers the bound services. deliverStarted first destroys any unbound service that
 * has stopped itself, then feeds every queued started intent to its service with a rising start
 * id. pump, runUntil, settle and advance repeat this together with running the main looper, so
 * tests can wait for app work to finish. The state shared by these steps is the services map, the
 * last start id per class and the set of bound classes.
 */
package com.mivorio.dev459376.app704211;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowIntentService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Plays the system's part for the app under Robolectric: creates each service the app starts or
 * binds, delivers every started intent, destroys an unbound service that stopped itself (a plain
 * stopSelf, whatever start ids came before, or stopSelf with its latest start id), registers the
 * binders so bindService connects, keeps external storage mounted, gives MediaPlayer its media,
 * and idles the loopers until the app is quiet. It holds no app logic.
 */
public final class AppHarness {
    /** Every data source plays for this long unless a test says otherwise. */
    public static final int MEDIA_DURATION_MS = 60000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Filled lazily by service(). deliverStarted removes a class's entry when it destroys that
     * service, so the next start creates a new instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The start id last delivered to each class, compared against the id a service passes to
     * stopSelf(int).
     */
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    /**
     * Classes registered for binding. deliverStarted never destroys these, even after they stop
     * themselves.
     */
    private final Set<Class<?>> bound = new HashSet<>();
    /**
     * One counter for all services. It is pre-incremented, so the first delivered intent gets id 1
     * and ids never repeat within a harness.
     */
    private int startId;

    public AppHarness() {
        // Set before any service is created, so code that checks the storage state when it starts
        // sees it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Answers every data source with the same media info, so any path or URL the app sets on a
        // MediaPlayer can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
        // The bound services exist before anything binds, as a running system would create them;
        // the cache first, since AudioService binds it when it is created.
        register(AudioCacheService.class, "com.mivorio.dev459376.app704211.AudioCache.action.START");
        register(AudioService.class, "com.mivorio.dev459376.app704211.audio.action.START",
                "com.mivorio.dev459376.app704211.audio.action.PLAY");
    }

    /** Lets bindService connect to the service for each action the app binds it with. */
    private void register(Class<? extends Service> cls, String... actions) {
        // Creates the service first, so the binder comes from the same instance that service()
        // later returns.
        Service service = service(cls);
        bound.add(cls);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, cls);
            // The binder is taken from onBind once, here. Every later bindService with this intent
            // gets that same binder.
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
        }
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            // create() runs onCreate only. onStartCommand happens only through deliverStarted.
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        // The cast holds because the map key is the same class used to build the controller.
        return (T) controller.get();
    }

    /** Delivers the started intents that are waiting; true when there were any. */
    public boolean deliverStarted() {
        boolean delivered = false;
        // Iterates with an explicit Iterator so destroyed services can be removed during the loop.
        for (Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> it = services.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Class<?>, ServiceController<? extends Service>> entry = it.next();
            ShadowService shadow = shadowOf(entry.getValue().get());
            Integer last = lastStartIds.get(entry.getKey());
            // Only services whose shadow is PlainStopShadow, that is IntentServices, can report a
            // plain stopSelf().
            boolean stoppedPlainly = shadow instanceof PlainStopShadow && ((PlainStopShadow) shadow).stoppedPlainly;
            // Example: a service started with ids 3 and 4 that calls stopSelf(3) stays, because 3
            // differs from the last id 4; stopSelf(4) destroys it. A stop id of 0 or no recorded
            // start also counts as a full stop.
            if (!bound.contains(entry.getKey()) && shadow.isStoppedBySelf() && (stoppedPlainly
                    || shadow.getStopSelfId() == 0 || last == null || shadow.getStopSelfId() == last)) {
                entry.getValue().destroy();
                it.remove();
            }
        }
        Intent intent;
        // Drains the whole queue of started intents, including ones started while earlier intents
        // here were being handled.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null) {
                // An intent without a component cannot be mapped to a service class, so it is
                // dropped.
                continue;
            }
            try {
                Class<? extends Service> cls = Class.forName(component.getClassName()).asSubclass(Service.class);
                // Recreates the service when the loop above removed it, so a restart after a stop
                // gets a new instance.
                service(cls);
                // Flags are always 0. The start id is recorded right after, for the stop check in
                // the next call.
                services.get(cls).withIntent(intent).startCommand(0, ++startId);
                lastStartIds.put(cls, startId);
            } catch (ClassNotFoundException e) {
                // An intent naming a class that cannot be loaded fails the run instead of being
                // skipped.
                throw new IllegalStateException(e);
            }
            delivered = true;
        }
        return delivered;
    }

    /**
     * Notes a plain stopSelf() of an IntentService (set in robolectric.properties): Robolectric's own
     * shadow keeps only a flag, so a later stopSelf(id) of the worker would hide that the service
     * was stopped whatever its start ids, as Android stops it.
     */
    @Implements(IntentService.class)
    public static class PlainStopShadow extends ShadowIntentService {
        /**
         * Volatile because the flag may be set off the thread that reads it in deliverStarted.
         */
        volatile boolean stoppedPlainly;

        @Implementation
        @Override
        protected void stopSelf() {
            stoppedPlainly = true;
            // The superclass still records the stop, so isStoppedBySelf turns true as well.
            super.stopSelf();
        }
    }

    /** One round: started intents delivered, then what the main looper has due. */
    public void pump() {
        deliverStarted();
        shadowOf(Looper.getMainLooper()).idle();
        // Delivers a second time so services started by the looper's tasks run within the same
        // round.
        deliverStarted();
    }

    /**
     * Runs the app until the condition holds, letting background threads (IntentService workers,
     * AsyncTasks, downloads) work between rounds. Fails after the timeout.
     */
    public void runUntil(String what, Callable<Boolean> condition, long timeoutMs) {
        // Uses wall-clock time because background threads run in real time, not on the paused
        // looper clock.
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (true) {
                pump();
                // The condition is checked only after a full pump, so a value it reads reflects
                // the delivered intents and the idled looper.
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                // Gives background threads real time to progress between rounds.
                Thread.sleep(20);
            }
        } catch (AssertionError | RuntimeException e) {
            // Assertion failures, including the timeout, and runtime exceptions pass through
            // unchanged. Checked exceptions from the condition are wrapped.
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Pumps until nothing is started or posted for a few rounds in a row. */
    public void settle() {
        int quiet = 0;
        while (quiet < 5) {
            // A round counts as busy when it delivered an intent or the looper had tasks queued
            // before this idle.
            boolean busy = deliverStarted() | !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            // Any busy round resets the count, so settling needs five quiet rounds in a row, at
            // least about 100 ms of sleep.
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and stops settling early.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Moves the clock on, running what falls due (playback progress, blinking, delayed posts). */
    public void advance(long millis) {
        // idleFor moves the paused looper clock and runs the tasks that fall due. pump then
        // delivers intents those tasks started.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        pump();
    }
}
