/*
 * Returns the service object itself to a client bound in the same process, so the client can call
 * its methods directly.
 */
package com.dorberen.dangdut_koplo_mp3_offline_vita_alvia;

import android.os.Binder;

/**
 * Hands a service of this process to the caller that binds to it.
 */
public class LocalBinder<T> extends Binder
{
	private final T service;

	public LocalBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
