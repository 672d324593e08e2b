/*
 * Stand-in for the OTA service app's OtaService, which is another program and can't be had here.
 * It only hands out a binder for OtaManager to bind.
 */
package com.evvotix.ota.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.evvotix.ota.sdk.IOtaService;

public class OtaService extends Service {

    private final IOtaService.Stub binder = new IOtaService.Stub() {
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
