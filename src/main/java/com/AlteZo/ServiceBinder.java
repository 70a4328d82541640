package com.AlteZo;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service: the bound client takes the service itself from serviceReference.
 * The reference is weak, so a client that outlives the service does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
