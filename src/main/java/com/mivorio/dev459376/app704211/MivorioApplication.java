/*
 * An Application that installs MultiDex before anything else. In onCreate it stores the resources
 * and application context in static fields, then touches Registry, Startup and Tracker in that
 * order.
 */
package com.mivorio.dev459376.app704211;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class MivorioApplication extends AirBopApplication {

    private static Resources resources;
    static Context appContext;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here so that secondary dex classes load before onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Leak watching is switched off.
        this.refWatcher = RefWatcher.DISABLED;

        resources = getResources();
        appContext = getApplicationContext();

        // Reading the singletons makes sure they are initialized early
        Registry registry = Registry.Holder.INSTANCE;

        Startup.initialize();

        Tracker tracker = Tracker.Holder.INSTANCE;
    }

    private RefWatcher refWatcher;
}
