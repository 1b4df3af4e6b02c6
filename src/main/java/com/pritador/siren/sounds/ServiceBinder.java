package com.pritador.siren.sounds;

import android.os.Binder;

/**
 * Binder handed to local clients, giving them the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
