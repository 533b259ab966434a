package com.selberia.radioBlackMetal;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

// =================================================================================================
public class ServiceBinder<S extends Service> extends Binder {

    /**
     * Weak, so a client that keeps the binder does not keep a destroyed service alive.
     */
    public final WeakReference<S> service;

    // =====================================================================================
    public ServiceBinder(S service) {
        this.service = new WeakReference<S>(service);
    }
}
