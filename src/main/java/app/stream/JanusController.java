/*
 * Plays a remote stream from a Janus streaming plugin into a SurfaceViewRenderer. start stores the
 * CallEventListener and initializes media, and resume connects. Once connected, the client
 * attaches a StreamEventListener, whose onAttached keeps the plugin handle and notifies the
 * listener. A "preparing" event carries the server's offer, which sendStart answers receive-only
 * before sending "start", and the first video track of the resulting remote stream goes to the
 * renderer. A "stopped" event, or a call to stop, sends a stop request, drops the listener,
 * destroys the client and clears SharedState.current.
 */
package app.stream;

import app.config.AppConfig;

import janus.JanusClient;
import janus.JanusMessage;
import janus.PluginHandle;
import janus.PluginOptions;
import janus.PluginType;
import janus.ResponseCallback;
import janus.SharedState;
import janus.StreamEventHandler;

import callbacks.CallEventListener;

import android.content.Context;
import android.util.Log;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceViewRenderer;

public class JanusController {
    private final JanusClient janusClient;
    private PluginHandle pluginHandle = null;
    private final SurfaceViewRenderer renderer;
    /**
     * Static, so every instance shares it and muting acts on the last stream received; stop leaves
     * it set.
     */
    public static MediaStream mediaStream;
    private CallEventListener listener;

    public JanusController(SurfaceViewRenderer view) {
        renderer = view;
        janusClient = new JanusClient(new JanusPlayerCallbacks());
    }

    public void resume() {
        janusClient.connect();
    }

    public void stop() {
        sendStopRequest();
        listener = null;
        janusClient.destroy();
        SharedState.current = null;
    }

    public PluginHandle getHandle() {
        return pluginHandle;
    }

    /**
     * Must run before resume, since onAttached and onRemoteStream call the listener without a null
     * check.
     */
    public boolean start(Context c, boolean audio, boolean video, boolean hwAcceleration, CallEventListener listener) {
        this.listener = listener;
        return janusClient.initMedia(c, audio, video, hwAcceleration);
    }

    public boolean isActive() {
        return janusClient.isConnected();
    }

    /**
     * When no handle has attached yet, the resulting NullPointerException is swallowed like any
     * other failure, so stop still goes on to tear down the client.
     */
    public void sendStopRequest() {
        try {
        JSONObject stopRequest = new JSONObject();
        JSONObject body = new JSONObject();
        stopRequest.put("request", "stop");
        stopRequest.put("id", 2);

        body.put("message", stopRequest);

        pluginHandle.sendMessage(new JanusMessage(body));
        } catch (Exception ignore) {}
    }

    public void muteAudio() {

        // No remote stream yet, or one without audio tracks, makes muting a no-op.
        if (pluginHandle == null || mediaStream == null) {
            return;
        }

        if (mediaStream.audioTracks.size() == 0) {
            return;
        }

        mediaStream.audioTracks.get(0).setEnabled(false);
    }

    /**
     * Uses the same guards as muteAudio; only the first audio track is touched.
     */
    public void unmuteAudio() {

        if (pluginHandle == null || mediaStream == null) {
            return;
        }

        if (mediaStream.audioTracks.size() == 0) {
            return;
        }

        mediaStream.audioTracks.get(0).setEnabled(true);
    }

    public class JanusPlayerCallbacks implements janus.PlayerCallbacks {

        @Override
        public void onConnected() {
            janusClient.attach(new StreamEventListener());
        }

        @Override
        public Boolean isIpv6Enabled() {
            return false;
        }

        @Override
        public String getServerUrl() {

            // Read on each call, so the client gets whatever AppConfig.proxySocketUrl holds when
            // it asks.
            return AppConfig.proxySocketUrl;
        }

        @Override
        public List getServerList() {

            return AppConfig.iceServers;
        }

        @Override
        public void onError(String e) {

        }

        @Override
        public Integer getMaxPollEvents() {
            return 0;
        }

        @Override
        public void onDestroy() {

        }
    }

    public class StreamEventListener implements StreamEventHandler {
        @Override
        public void onMessage(JSONObject msg, JSONObject jsep) {
            // A message lacking result or status throws JSONException, which is ignored, so such
            // events do nothing.
            try {
                if (msg.getJSONObject("result").getString("status").equals("stopped")) {

                    // stop() clears the listener, so keep it for the callback
                    CallEventListener stoppedListener = listener;
                    stop();
                    if (stoppedListener != null) {
                        stoppedListener.onStreamStopped();
                    }
                }

                if (msg.getJSONObject("result").getString("status").equals("preparing")) {
                    sendStart(jsep);
                }
            } catch (JSONException ignore) {}

        }

        /**
         * The answer is built with receive-only media options (audio and video received, no audio
         * sent) and trickle ICE; start is sent, with the answer as its jsep, only on success, and
         * errors are dropped.
         */
        public void sendStart(JSONObject offerJSEP) {
            pluginHandle.createAnswer(new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject jsep) {

                    try {
                        JSONObject startRequest = new JSONObject();
                        JSONObject body = new JSONObject();
                        startRequest.put("request", "start");

                        body.put("message", startRequest);
                        body.put("jsep", jsep);

                        pluginHandle.sendMessage(new JanusMessage(body));
                    } catch (Exception ignore) {}
                }

                @Override
                public PluginOptions getMediaOptions() {

                    PluginOptions options = new PluginOptions();
                    options.setSendAudio(false);
                    options.setReceiveVideo(true);
                    options.setReceiveAudio(true);
                    options.setVideo(null);

                    return options;
                }

                @Override
                public Boolean useTrickle() {
                    return true;
                }

                @Override
                public JSONObject getJsep() {
                    return offerJSEP;
                }

                @Override
                public void onError(String error) {}
            });
        }

        @Override
        public PluginType getPluginType() {
            return PluginType.JANUS_STREAMING;
        }

        @Override
        public void onAttached(PluginHandle handle) {
            // The handle is stored before notifying, so the listener can already use getHandle or
            // the mute calls.
            pluginHandle = handle;
            listener.onPluginAttached();
        }

        @Override
        public void onDetached() {
            Log.e("onDetached", "onDetached");
        }

        @Override
        public void onRemoteStream(MediaStream stream) {
            // Storing the stream first makes muteAudio and unmuteAudio take effect from here on;
            // only the first video track is rendered.
            mediaStream = stream;
            stream.videoTracks.get(0).setEnabled(true);
            stream.videoTracks.get(0).addSink(renderer);
            listener.onStreamReady();
        }

        @Override
        public void onLocalStream(MediaStream stream) {

        }

        @Override
        public void onError(String e) {
            Log.e("onCallbackError", e);
        }
    }
}
