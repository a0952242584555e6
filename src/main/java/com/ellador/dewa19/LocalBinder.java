/*
 * Callers read serviceRef.get() on each use; it gives null once the service has been garbage
 * collected, so a null check is needed.
 */
package com.ellador.dewa19;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; a client in the same process reaches the service
 * through serviceRef. The reference is weak so that a binder kept by the system does not keep the
 * service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
