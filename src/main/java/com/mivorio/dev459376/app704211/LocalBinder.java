/*
 * Hands a service object to clients that bind to it from the same process.
 */
package com.mivorio.dev459376.app704211;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's own services: a bound client in the same process reads the service
 * object through serviceReference. The reference is weak so a client holding the binder does not
 * keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
	/**
	 * get() returns null once the service has been collected, so callers must check the result.
	 */
	public final WeakReference<T> serviceReference;

	public LocalBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
