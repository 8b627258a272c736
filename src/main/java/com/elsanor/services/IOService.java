/*
 * Service that returns no binder from onBind, so binding clients get no interface.
 */
package com.elsanor.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class IOService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
