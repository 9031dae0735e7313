/*
 * Wraps a service of type T in a Binder so that clients get it typed, without a cast.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A binder handed out by a local service. Clients read the service instance from
 * <code>serviceReference</code>; the reference is weak so a held binder doesn't keep the service
 * alive.
 */
class ServiceBinder<T> extends Binder {
	/** The service this binder was made for. */
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		// get() returns null once the service has been collected, so clients must check the
		// result.
		serviceReference = new WeakReference<T>(service);
	}
}
