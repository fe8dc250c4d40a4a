/*
 * Switches audio routing by headset presence. Wired plug events and the Bluetooth headset state
 * change into a single plugged or unplugged state. With a headset, audio mode is normal and the
 * speakerphone is off. Without one, mode is in-communication and the speakerphone is on.
 */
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

    /**
     * Kept per receiver instance, so it tracks only the broadcasts this registration has seen.
     */
    private boolean headsetPlugged = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        // A wired plug event reports 0 for unplugged and 1 for plugged. A missing extra gives -1.
        int state = intent.getIntExtra("state", -1);
        if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {

            // A Bluetooth headset names its state in its own extra: connected counts as plugged in.
            int bluetoothState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
            state = bluetoothState == BluetoothHeadset.STATE_CONNECTED ? 1 : bluetoothState == BluetoothHeadset.STATE_DISCONNECTED ? 0 : -1;
        }
        // Unknown states, including Bluetooth connecting or disconnecting, leave the audio
        // settings untouched.
        if (state == -1) return;

        // The flag changes only on a real transition. A repeated 1 while plugged keeps it true.
        if (headsetPlugged && state == 0) {

            headsetPlugged = false;
        } else if (!headsetPlugged && state == 1) {

            headsetPlugged = true;
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Applied on every accepted broadcast, not only on transitions, so routing is reasserted
        // each time.
        if (headsetPlugged) {

            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
        } else {

            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(true);
        }
    }
}
