/*
 * Ties a caller's callback to an interstitial that subclasses display, and keeps static audio
 * playback state. show stores the callback and runs it before display, after display, or later
 * from finish or dismiss, as getCallbackTiming picks. A failed display runs it at once. Each of
 * these paths calls InterstitialTracker.update. Separately, one static receiver, added by
 * registerReceiver, takes the current AudioItem from the next Paused state broadcast while
 * awaitingCurrentItem is set.
 */
package com.mivorio.dev459376.app704211;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

	boolean enabled = true;
	
	private static AudioServiceReceiver stateReceiver;
	static Context appContext;
	static AudioItem currentItem;
	static boolean paused;
	static boolean awaitingCurrentItem;
	
	static void registerReceiver(Context context) {
		// Registers at most one receiver process-wide; unregisterReceiver clears the field so that
		// it can be registered again.
		if (stateReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app704211.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			context.registerReceiver(stateReceiver, filter);
		}
	}

	static void unregisterReceiver(Context context) {
        if (stateReceiver != null) {
        	try {
        		context.unregisterReceiver(stateReceiver);
        	} catch (IllegalArgumentException e) {
        		new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
        		e.printStackTrace();
        	}
			stateReceiver = null;
		}
	}
	
	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Extract data included in the Intent
			
			if (intent == null)
				return;
			
			String action = intent.getAction();
			if ("com.mivorio.dev459376.app704211.broadcast.STATE_CHANGED".equals(action)) {
				
				String state = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.STATE");

				// The state extra is parsed with valueOf, so it must be the exact name of a
				// PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(state)) 
				{
				case Paused:
					// Only a Paused state with awaitingCurrentItem set captures the item, and the
					// flag is cleared so it is captured once per request.
					if (awaitingCurrentItem) {
						currentItem = intent.getParcelableExtra("com.mivorio.dev459376.app704211.extra.CURRENT_ITEM");
						awaitingCurrentItem = false;
					}
					break;
				default:
					break;
				}
				
			}
			
		}
	}
	
	private Runnable pendingCallback;
	
	/**
	 * Clears the callback after running it, so it runs at most once even when several timing paths
	 * fire.
	 */
	private void runPendingCallback() {
		Runnable callback = pendingCallback;
		if (callback != null) {
			callback.run();
			pendingCallback = null;
		}
	}
	
	protected abstract boolean canShow(Activity activity);
	
	protected abstract boolean isLoaded();
	
	protected abstract int getCallbackTiming();
	
	protected abstract boolean display(Activity activity);
	
	public final boolean show(Activity activity, Runnable callback) {
		
		pendingCallback = callback;
		if (getCallbackTiming() == CallbackTiming.BEFORE_DISPLAY) {
			runPendingCallback();
			InterstitialTracker.update();
		}
		
		boolean showing = display(activity);
		// A failed display runs the callback at once, whatever the timing.
		if (!showing || getCallbackTiming() == CallbackTiming.AFTER_DISPLAY) {
			runPendingCallback();
			InterstitialTracker.update();
		}
		
		return showing;
	}
	
    protected void onHostPaused(Activity activity) {
    	
    }
    
	protected final void finish() {
		
		int timing = getCallbackTiming();
		
		if (timing == CallbackTiming.ON_FINISH || timing == CallbackTiming.ON_FINISH_OR_DISMISS)
			runPendingCallback();
		
		InterstitialTracker.update();
	}
	
	protected final void dismiss() {
		
		int timing = getCallbackTiming();
		
		if (timing == CallbackTiming.ON_FINISH_OR_DISMISS)
			runPendingCallback();
		
		InterstitialTracker.update();
	}
}
