package com.mivorio.dev230101.app308797;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a bound service hands out; serviceRef.get() gives the service itself.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
