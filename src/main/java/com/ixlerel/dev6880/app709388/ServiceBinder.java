package com.ixlerel.dev6880.app709388;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service: clients get the service through serviceReference.get().
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
