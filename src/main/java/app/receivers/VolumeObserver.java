/*
 * Watches for settings changes and, when the music stream volume has moved, passes the new level
 * and a ratio of maximum volumes to the stream room activity held statically by the messaging
 * service. The last seen level starts at the volume read in the constructor.
 */
package app.receivers;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

import com.quareno.yesliveclient.service.MyFirebaseMessagingService;

public class VolumeObserver extends ContentObserver {

    Context context;

    public VolumeObserver(Context c, Handler handler) {
        super(handler);
        context = c;

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        lastVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Divides the second argument by the first with integer division. For example, ratio(5, 15) is
     * 3, and a zero first argument throws ArithmeticException.
     */
    public int ratio(int denamonator, int numerator) {
        return numerator / denamonator;
    }

    int lastVolume;

    @Override
    public boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int maxCallVolume = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

        // Positive means the volume went down and negative means it went up; both are handled
        // alike, and zero means some other setting changed, so nothing is sent.
        int delta = lastVolume - currentVolume;

        // lastVolume only advances while the activity is set, so a change seen without it is
        // compared against the older level later.
        if (MyFirebaseMessagingService.streamRoomActivity != null) {
            if (delta > 0) {
                lastVolume = currentVolume;
                MyFirebaseMessagingService.streamRoomActivity.setCallVolume(currentVolume, ratio(maxCallVolume, maxVolume));
            } else if (delta < 0) {
                lastVolume = currentVolume;
                MyFirebaseMessagingService.streamRoomActivity.setCallVolume(currentVolume, ratio(maxCallVolume, maxVolume));
            }
        }
    }
}
