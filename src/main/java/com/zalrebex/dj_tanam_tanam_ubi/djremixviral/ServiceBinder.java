package com.zalrebex.dj_tanam_tanam_ubi.djremixviral;

import android.os.Binder;

/**
 * The Binder from which a bound client gets the service.
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * Clients cast the IBinder they are handed back to this class to reach the service.
	 */
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return this.service;
	}
}
