package com.cyrevik.kholafa2;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service returns. The client takes the service from serviceReference, so the
 * binder never keeps the service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
