/*
 * Receives speech-recognition callbacks for the stream room activity. Partial results go out over
 * the stream socket twice: once as a live subtitle and once as a recorded subtitle with a prefix.
 * End of speech posts the activity's stop and start runnables, and an error posts its error
 * runnable after a delay.
 */
package app.receivers;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.util.Log;

import app.config.AppConfig;

import com.quareno.yesliveclient.StreamRoomActivityHougong;

import java.util.ArrayList;

import org.json.JSONObject;

public class SpeechListener implements RecognitionListener {
    StreamRoomActivityHougong activity;

    public SpeechListener(StreamRoomActivityHougong activity){
        this.activity = activity;
    }

    public void sendTranscript(String transcript) {
        // JSONObject.quote escapes the text and adds the surrounding quotes, so the message stays
        // valid JSON.
        AppConfig.getStreamSocket().send("{\"code\": \"record_subtitle\", \"transcript\": " + JSONObject.quote("(mb)" + transcript) + "}");
    }

    @Override
    public void onReadyForSpeech(Bundle bundle) {
        // Sets the shared ready flag once the recognizer can accept audio.
        AppConfig.isReady = true;
        Log.e("qqqqq", "onReadyForSpeech");
    }

    @Override
    public void onBeginningOfSpeech() {
        Log.e("qqqqq", "onBeginningOfSpeech");
    }

    @Override
    public void onRmsChanged(float v) {

    }

    @Override
    public void onBufferReceived(byte[] bytes) {

    }

    @Override
    public void onEndOfSpeech() {

        // Posted in this order, so the stop runnable runs before the start runnable on the
        // handler's thread.
        activity.mainHandler.post(activity.micStopRunnable);
        activity.mainHandler.post(activity.micStartRunnable);
    }

    @Override
    public void onError(int i) {
        // The error code is not examined; every error schedules the same runnable 1000 ms later.
        activity.mainHandler.postDelayed(activity.micErrorRunnable, 1000L);
    }

    @Override
    public void onResults(Bundle bundle) {

    }

    @Override
    public void onPartialResults(Bundle bundle) {
        ArrayList<String> matches = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

        // Nothing is sent when there are no matches; otherwise only the first match is used.
        if (matches == null || matches.isEmpty()) {
            return;
        }

        Log.e("qqqqq", "Printing matches: " + matches.get(0));
        AppConfig.getStreamSocket().send("{\"code\": \"subtitle\", \"transcript\": " + JSONObject.quote(matches.get(0)) + "}");

        sendTranscript(matches.get(0));
    }

    @Override
    public void onEvent(int i, Bundle bundle) {
    }

}
