package com.dorsazo.cyratro.activate.control.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Stand-in for the activation app's service (package com.dorsazo.cyratro.activate, class
 * com.dorsazo.cyratro.activate.control.service.UDPService). Its binder interface
 * (CyraTroAidlInterface) has no calls: clients only bind it to know the activation app runs.
 */
public class UDPService extends Service {
    private static final String DESCRIPTOR = "com.dorsazo.cyratro.activate.control.service.CyraTroAidlInterface";

    /** How many times a client bound it. */
    public static int binds;

    private final Binder binder = new Binder();

    @Override
    public void onCreate() {
        super.onCreate();
        binder.attachInterface(null, DESCRIPTOR);
    }

    @Override
    public IBinder onBind(Intent intent) {
        synchronized (UDPService.class) {
            binds++;
        }
        return binder;
    }
}
