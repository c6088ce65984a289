package com.lannenix.free.ringtonenokia3310;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the components that bind it.
 */
public class ServiceBinder<T> extends Binder {

    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
