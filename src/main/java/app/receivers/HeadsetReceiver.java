/*
 * Declares the broadcast actions for wired and Bluetooth headset state changes and keeps a static
 * flag for whether a headset is connected, read through getHeadsetConnected.
 */
package app.receivers;

import android.content.BroadcastReceiver;

public abstract class HeadsetReceiver extends BroadcastReceiver {
    private static boolean headsetConnected;
    public static final String[] HEADSET_ACTIONS = new String[]{"android.intent.action.HEADSET_PLUG", "android.bluetooth.headset.action.STATE_CHANGED", "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED"};

    public static boolean getHeadsetConnected() {
        return HeadsetReceiver.headsetConnected;
    }
}
