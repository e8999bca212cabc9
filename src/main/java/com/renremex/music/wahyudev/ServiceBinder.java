/*
 * Gives a bound client its service through serviceRef, whose get() returns null once the service
 * has been collected, so callers must check it.
 */
package com.renremex.music.wahyudev;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's services hand to their clients: it holds the service weakly, so a
 * bound client does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
