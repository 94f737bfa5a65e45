/*
 * Holds the service through a weak reference, so a binder a client holds never keeps the service
 * alive; get() may return null.
 */
package com.evnotro.gurisongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The Binder AudioService and AudioCacheService return from onBind; a bound client reads the
 * service through serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
