package com.mivorio.dev634306.app653003;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound service to its clients without keeping it alive. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
