/*
 * Turns phone-state broadcasts into call events. Outgoing-call broadcasts only record the dialled
 * number. State broadcasts are mapped to TelephonyManager call-state codes and passed to
 * onCallStateChanged. That method compares each code with the previous one to tell ringing,
 * answered, missed and ended calls apart, then calls the matching abstract hook. All tracking
 * fields are static, so every instance shares one call history.
 */
package app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

public abstract class PhoneStateReceiver extends BroadcastReceiver {
    /**
     * Starts at 0, which is CALL_STATE_IDLE, so an idle broadcast before any call is dropped as a
     * repeat.
     */
    private static int lastState;
    private static Date callStartTime;
    private static boolean incomingCall;
    private static String phoneNumber;

    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            try {
                // Any failure reading the extras, such as missing extras, leaves an empty number
                // instead.
                phoneNumber = intent.getExtras().getString("android.intent.extra.PHONE_NUMBER");
            } catch (Exception exception) {
                phoneNumber = "";
            }
        } else {
            String stateStr = intent.getExtras().getString("state");
            // This local shadows the static number; the static one is only replaced here when the
            // state turns out to be ringing.
            String phoneNumber = intent.getExtras().getString("incoming_number");
            // Maps the extra to TelephonyManager codes. An unknown string counts as idle.
            int state = TelephonyManager.CALL_STATE_IDLE;
            if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                state = TelephonyManager.CALL_STATE_IDLE;
            } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                state = TelephonyManager.CALL_STATE_OFFHOOK;
            } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                state = TelephonyManager.CALL_STATE_RINGING;
            }

            this.onCallStateChanged(context, state, phoneNumber);
        }

    }

    public void onCallStateChanged(Context ctx, int state, String number) {

        // Repeated broadcasts of the same state are dropped, so each transition fires exactly one
        // hook.
        if (lastState == state) {
            return;
        }

        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                incomingCall = true;
                callStartTime = new Date();
                phoneNumber = number;
                onIncomingCallRinging(ctx, number, callStartTime);
                break;

            case TelephonyManager.CALL_STATE_IDLE:
                // Idle straight after ringing means the call was never answered, so it is reported
                // as missed with the ringing start time.
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    onMissedCall(ctx, phoneNumber, callStartTime);
                } else {
                    // Otherwise a call was in progress. For example, RINGING then OFFHOOK then
                    // IDLE ends with onIncomingCallEnded, with the start time taken from the
                    // answer.
                    if (incomingCall) {
                        onIncomingCallEnded(ctx, phoneNumber, callStartTime, new Date());
                    } else {
                        onOutgoingCallEnded(ctx, phoneNumber, callStartTime, new Date());
                    }
                }
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
                // Off-hook without prior ringing is an outgoing call using the number saved from
                // NEW_OUTGOING_CALL. After ringing, it is an incoming call being answered.
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    incomingCall = false;
                    callStartTime = new Date();
                    onOutgoingCallStarted(ctx, phoneNumber, callStartTime);
                } else {
                    incomingCall = true;
                    callStartTime = new Date();
                    onIncomingCallStarted(ctx, phoneNumber, callStartTime);
                }
                break;
        }

        // Updated only after the switch, because the branches above compare against the previous
        // state.
        lastState = state;
    }

    protected abstract void onIncomingCallStarted(Context ctx, String number, Date start);

    protected abstract void onOutgoingCallStarted(Context ctx, String number, Date start);

    protected abstract void onIncomingCallEnded(Context ctx, String number, Date start, Date end);

    protected abstract void onOutgoingCallEnded(Context ctx, String number, Date start, Date end);

    protected abstract void onMissedCall(Context ctx, String number, Date start);

    protected abstract void onIncomingCallRinging(Context ctx, String number, Date start);

}
