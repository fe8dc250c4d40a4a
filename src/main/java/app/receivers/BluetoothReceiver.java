/*
 * Reacts to Bluetooth connection and adapter-state broadcasts by switching audio between the
 * speakerphone and the headset. It takes the AudioManager from a static field on the stream room
 * activity and does nothing while that field is null.
 */
package app.receivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import com.quareno.yesliveclient.StreamRoomActivityHougong;

public class BluetoothReceiver extends BroadcastReceiver {

    private AudioManager audioManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Re-read on every broadcast, so the branches below always use the activity's current
        // manager.
        AudioManager manager = StreamRoomActivityHougong.audioManager;

        if (manager != null) {
            audioManager = manager;
            String action = intent.getAction();

            // An ACL connect turns the speaker off and a disconnect turns it back on. The checks
            // are independent, so only the branch matching the action runs.
            if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                Log.e("BluetoothReceiver", "Bluetooth headset is on");
                audioManager.setSpeakerphoneOn(false);
            }

            if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                Log.e("BluetoothReceiver", "Bluetooth headset is off");
                audioManager.setSpeakerphoneOn(true);
            }

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Yields -1 when the extra is missing, which matches none of the states below and
                // leaves routing unchanged.
                int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                if (bluetoothState == BluetoothAdapter.STATE_OFF) {
                    Log.e("BluetoothReceiver", "Bluetooth is off");
                    audioManager.setSpeakerphoneOn(true);
                } else if (bluetoothState == BluetoothAdapter.STATE_TURNING_OFF) {
                    Log.e("BluetoothReceiver", "Bluetooth is turning off");
                } else if (bluetoothState == BluetoothAdapter.STATE_ON) {
                    Log.e("BluetoothReceiver", "Bluetooth is on");

                    audioManager.setSpeakerphoneOn(false);

                    // With the adapter on, audio is also routed over Bluetooth SCO after the
                    // speaker is disabled.
                    audioManager.startBluetoothSco();
                }
            }

        }
    }
}
