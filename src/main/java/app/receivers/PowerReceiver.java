/*
 * On a power broadcast, reads the current battery status to see whether the device is plugged in
 * over USB. Only when power was just connected through USB does it tell the stream room activity
 * to skip its next pause close; any other case clears that flag.
 */
package app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.quareno.yesliveclient.StreamRoomActivityHougong;

public class PowerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for this sticky broadcast returns the latest battery intent
        // without subscribing.
        Intent batteryStatus = context.registerReceiver(null, ifilter);
        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        // AC or wireless power counts as not charging here.
        boolean isCharging = plugged == BatteryManager.BATTERY_PLUGGED_USB;

        if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED) && isCharging)
            StreamRoomActivityHougong.setSkipNextPauseClose(true);
        else
            StreamRoomActivityHougong.setSkipNextPauseClose(false);

        Log.e("onReceive", isCharging + " " + intent.getAction().equals(Intent.ACTION_POWER_CONNECTED));
    }

}
