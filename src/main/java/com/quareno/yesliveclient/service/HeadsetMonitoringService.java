/*
 * Keeps a HeadsetStateBroadcastReceiver registered for every action in its headsetActions list
 * while the service lives. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.quareno.yesliveclient.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

public class HeadsetMonitoringService extends Service {

    HeadsetStateBroadcastReceiver receiver;

    @Override
    public void onCreate() {

        receiver = new HeadsetStateBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        for (String action : HeadsetStateBroadcastReceiver.headsetActions) {

            filter.addAction(action);
        }
        // On API 33 and above, the exported flag is passed so the receiver can get system
        // broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {

            registerReceiver(receiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onDestroy() {

        unregisterReceiver(receiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY asks the system to recreate the service after killing it, which registers
        // the receiver again.
        return START_STICKY;
    }
}
