package com.weldania.lguipankterbaruofln;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a bound client the service itself (local binding within the app)
 */
public final class ServiceBinder<T extends Service> extends Binder {
    private final T service;

    ServiceBinder(final T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
