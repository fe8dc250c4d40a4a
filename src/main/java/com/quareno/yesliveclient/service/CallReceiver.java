/*
 * Ends any ongoing offline phone or video call when a phone call comes in. The call activities
 * register themselves in static fields through the set methods and drop out through the clear
 * methods. onIncomingCallStarted calls endCall on whichever of the two is registered, possibly
 * both. Every other phone-state event only writes a log line.
 */
package com.quareno.yesliveclient.service;

import app.receivers.PhoneStateReceiver;

import android.content.Context;
import android.util.Log;

import com.quareno.yesliveclient.fragments.OfflinePhoneCallActivity;
import com.quareno.yesliveclient.fragments.OfflineVideoCallActivity;

import java.util.Date;

public class CallReceiver extends PhoneStateReceiver {

    /**
     * Static, so registration works across receiver instances; it holds at most one activity of
     * each kind.
     */
    private static OfflinePhoneCallActivity phoneActivity = null ;
    private static OfflineVideoCallActivity videoActivity = null ;

    public static boolean setPhoneActivity(OfflinePhoneCallActivity activity) {
        phoneActivity = activity;
        return true;
    }

    public static boolean setVideoActivity(OfflineVideoCallActivity activity) {
        videoActivity = activity;
        return true;
    }

    /**
     * Sets the field to null whatever activity is passed in. Each set and clear method always
     * returns true.
     */
    public static boolean clearPhoneActivity(OfflinePhoneCallActivity activity) {
        phoneActivity = null;
        return true;
    }

    public static boolean clearVideoActivity(OfflineVideoCallActivity activity) {
        videoActivity = null;
        return true;
    }

    
    @Override
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
        Log.e("gggg1234","onIncomingCallEnded");
    }

    @Override
    protected void onIncomingCallStarted(Context ctx, String number, Date start) {

        Log.e("gggg1234","onIncomingCallStarted");
        // 有电话呼入时结束当前的离线通话
        if(videoActivity != null){
            videoActivity.endCall();
        }
        if(phoneActivity != null){
            phoneActivity.endCall();
        }
    }

    @Override
    protected void onMissedCall(Context ctx, String number, Date start) {
        Log.e("gggg1234","onMissedCall");
    }

    @Override
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
        Log.e("gggg1234","onOutgoingCallEnded");
    }

    @Override
    protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
        Log.e("gggg1234","onOutgoingCallStarted");
    }

    @Override
    protected void onIncomingCallRinging(Context ctx, String number, Date start) {
        Log.e("gggg1234","onIncomingCallRinging");
    }


}
