package com.quareno.yesliveclient.service;

import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

public class HeadsetStateBroadcastReceiver extends BroadcastReceiver {

    public static final String[] headsetActions = {
            AudioManager.ACTION_HEADSET_PLUG,
            "android.bluetooth.headset.action.STATE_CHANGED",
            BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED
    };

    private boolean headsetPlugged = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!intent.hasExtra("state")) return;

        if (headsetPlugged && intent.getIntExtra("state", 0) == 0) {

            headsetPlugged = false;
        } else if (!headsetPlugged && intent.getIntExtra("state", 0) == 1) {

            headsetPlugged = true;
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (headsetPlugged) {

            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
        } else {

            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(true);
        }
    }
}
