package com.mivorio.dev516441.app520548;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A local binder handing the bound service to its clients.
 */
public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
