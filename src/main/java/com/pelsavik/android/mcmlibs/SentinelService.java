/*
 * Bound service whose onBind builds a new ServiceBinder around this service instance and returns
 * it to the client.
 */
package com.pelsavik.android.mcmlibs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.device.ServiceBinder;

/**
 * Bound service that LicensedActivity binds on RT8 devices; the binder hands this service over.
 */
public class SentinelService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }
}
