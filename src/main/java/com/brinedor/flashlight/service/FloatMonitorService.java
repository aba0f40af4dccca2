/*
 * Runs a started, never-bound service whose lifetime bounds one LockerReceiver registration for
 * screen-off, screen-on and user-present broadcasts. Callers use start and stop, onCreate
 * registers the receiver and onDestroy unregisters it, so the receiver hears these events exactly
 * while the service exists.
 */
package com.brinedor.flashlight.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.brinedor.flashlight.receiver.LockerReceiver;

/**
 * Keeps a LockerReceiver registered while the floating button is switched on. Screen-off
 * broadcasts reach only receivers registered at run time, so the manifest cannot do this.
 */
public class FloatMonitorService extends Service {
    private LockerReceiver lockerReceiver;

    public static void start(Context context) {
        context.startService(new Intent(context, FloatMonitorService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, FloatMonitorService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        lockerReceiver = new LockerReceiver();
        // Registered on the service's own context, so it has to be unregistered in onDestroy or
        // the system reports a leaked receiver.
        registerReceiver(lockerReceiver, filter);
    }

    @Override
    public void onDestroy() {
        if (lockerReceiver != null) {
            // Unregistering a receiver that is not registered throws; the failure is only logged
            // so that onDestroy still completes.
            try {
                unregisterReceiver(lockerReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            lockerReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding; the service runs only through startService.
        return null;
    }
}
