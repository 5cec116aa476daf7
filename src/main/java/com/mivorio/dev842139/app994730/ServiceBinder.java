package com.mivorio.dev842139.app994730;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder that hands a bound client its service; the reference is weak so that a client
 * holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S extends Service> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
