/*
 * Concrete phone-state receiver that acts only on an incoming call starting to ring, making the
 * stream room activity leave its room; every other call event is ignored.
 */
package app.receivers;

import android.content.Context;

import com.quareno.yesliveclient.StreamRoomActivityHougong;

import java.util.Date;

public class CallReceiver extends PhoneStateReceiver {

    /**
     * Static, so it is shared by all instances; while it is null, a ringing call has no effect.
     */
    public static StreamRoomActivityHougong activity;

    @Override
    protected void onIncomingCallStarted(Context ctx, String number, Date start) {

    }

    @Override
    protected void onOutgoingCallStarted(Context ctx, String number, Date start) {

    }

    @Override
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {

    }

    @Override
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {

    }

    @Override
    protected void onMissedCall(Context ctx, String number, Date start) {

    }

    @Override
    protected void onIncomingCallRinging(Context ctx, String number, Date start) {
        if (activity != null)
            activity.leaveRoom();
    }
}
