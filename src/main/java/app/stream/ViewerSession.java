package app.stream;

import app.config.AppConfig;

import janus.JanusClient;
import janus.JanusMessage;
import janus.PlayerCallbacks;
import janus.PluginHandle;
import janus.PluginOptions;
import janus.PluginType;
import janus.ResponseCallback;
import janus.StreamEventHandler;

import callbacks.CallEventListener;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

import okhttp3.WebSocket;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoTrack;

/**
 * The viewer's own camera and microphone in a live room (the 1:1 session): published to a Janus
 * video room once start is called, shown in the local preview. Joining reports the publisher id
 * (sendRoomJoined); the room socket given to start hears stopMemberStream when the gateway fails.
 * The streamer's stream is watched by the room's JanusController.
 */
public class ViewerSession {
    private final JanusClient janusClient;
    private final SurfaceViewRenderer localRenderer;
    private final LocalMedia controller = new LocalMedia();
    private PluginHandle pluginHandle = null;
    private CallEventListener listener;
    private WebSocket roomSocket;
    private boolean joined = false;

    public ViewerSession(SurfaceViewRenderer localView, SurfaceViewRenderer remoteView) {
        localRenderer = localView;
        janusClient = new JanusClient(new ViewerCallbacks());
    }

    /**
     * Sets up the media and picks the front camera; nothing is sent before start.
     */
    public boolean init(Context c, boolean audio, boolean video, boolean hwAcceleration, CallEventListener listener) {
        this.listener = listener;
        if (!janusClient.initMedia(c, audio, video, hwAcceleration)) {
            return false;
        }
        if (video) {
            CameraEnumerator enumerator = Camera2Enumerator.isSupported(c) ? new Camera2Enumerator(c) : new Camera1Enumerator(true);
            String[] names = enumerator.getDeviceNames();
            String camera = names.length > 0 ? names[0] : null;
            for (String name : names) {
                if (enumerator.isFrontFacing(name)) {
                    camera = name;
                }
            }
            if (camera != null) {
                controller.capturer = enumerator.createCapturer(camera, null);
            }
        }
        return true;
    }

    /**
     * Connects and publishes; socket is the room socket.
     */
    public void start(WebSocket socket) {
        roomSocket = socket;
        janusClient.connect();
    }

    public LocalMedia getController() {
        return controller;
    }

    /**
     * Leaves the gateway: the publishing peer connection is closed and no more events reach the
     * listener.
     */
    public void close() {
        listener = null;
        roomSocket = null;
        janusClient.destroy();
    }

    /**
     * The published media: the microphone and camera tracks can be switched off and on; a camera
     * switched off stops capturing after STOP_DELAY unless it is switched on again before.
     */
    public class LocalMedia {
        private static final long STOP_DELAY = 3000L;
        public final Handler handler = new Handler(Looper.getMainLooper());
        public final Runnable stopRunnable = new Runnable() {
            @Override
            public void run() {
                if (capturer != null && capturing) {
                    try {
                        capturer.stopCapture();
                    } catch (InterruptedException ignore) {}
                    capturing = false;
                }
            }
        };
        private VideoCapturer capturer;
        private boolean capturing = true;
        private AudioTrack audioTrack;
        private VideoTrack videoTrack;

        public void enableMic() {
            if (audioTrack != null) {
                audioTrack.setEnabled(true);
            }
        }

        public void disableMic() {
            if (audioTrack != null) {
                audioTrack.setEnabled(false);
            }
        }

        public void enableCamera() {
            handler.removeCallbacks(stopRunnable);
            if (capturer != null && !capturing) {
                capturer.startCapture(640, 480, 30);
                capturing = true;
            }
            if (videoTrack != null) {
                videoTrack.setEnabled(true);
            }
        }

        public void disableCamera() {
            if (videoTrack != null) {
                videoTrack.setEnabled(false);
            }
            handler.removeCallbacks(stopRunnable);
            handler.postDelayed(stopRunnable, STOP_DELAY);
        }

        public void switchCamera() {
            if (capturer instanceof CameraVideoCapturer) {
                ((CameraVideoCapturer) capturer).switchCamera(null);
            }
        }

        /**
         * Stops the camera for good.
         */
        public void release() {
            handler.removeCallbacks(stopRunnable);
            if (capturer != null) {
                try {
                    capturer.stopCapture();
                } catch (InterruptedException ignore) {}
                capturer.dispose();
                capturer = null;
            }
        }

        public void setPeerConnection(PeerConnection connection) {
            if (pluginHandle != null) {
                pluginHandle.setConnection(connection);
            }
        }
    }

    private void sendOffer() {
        pluginHandle.createOffer(new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsep) {
                try {
                    JSONObject configure = new JSONObject();
                    JSONObject body = new JSONObject();
                    configure.put("request", "configure");
                    configure.put("audio", true);
                    configure.put("video", controller.capturer != null);
                    body.put("message", configure);
                    body.put("jsep", jsep);
                    pluginHandle.sendMessage(new JanusMessage(body));
                } catch (JSONException ignore) {}
            }

            @Override
            public PluginOptions getMediaOptions() {
                // Send-only: the streamer's stream comes through the room's JanusController.
                PluginOptions options = new PluginOptions();
                options.setSendAudio(true);
                options.setVideo(controller.capturer);
                options.setReceiveAudio(false);
                options.setReceiveVideo(false);
                return options;
            }

            @Override
            public Boolean useTrickle() {
                return true;
            }

            @Override
            public JSONObject getJsep() {
                return null;
            }

            @Override
            public void onError(String error) {
                Log.e("ViewerSession", error);
            }
        });
    }

    public class ViewerCallbacks implements PlayerCallbacks {
        @Override
        public void onConnected() {
            janusClient.attach(new PublisherEventListener());
        }

        @Override
        public Boolean isIpv6Enabled() {
            return false;
        }

        @Override
        public String getServerUrl() {
            return AppConfig.proxySocketUrl;
        }

        @Override
        public List getServerList() {
            return AppConfig.streamerList;
        }

        @Override
        public void onError(String e) {
            Log.e("ViewerSession", e);
            WebSocket socket = roomSocket;
            if (socket != null) {
                socket.send("{\"code\":\"stopMemberStream\",\"RoomName\":2}");
            }
        }

        @Override
        public Integer getMaxPollEvents() {
            return 0;
        }

        @Override
        public void onDestroy() {

        }
    }

    public class PublisherEventListener implements StreamEventHandler {
        @Override
        public void onMessage(JSONObject msg, JSONObject jsep) {
            try {
                if (msg.optString("videoroom").equals("joined")) {
                    CallEventListener current = listener;
                    if (current != null) {
                        current.sendRoomJoined(msg.getLong("id"));
                    }
                    sendOffer();
                }
            } catch (JSONException ignore) {}
            // The room's answer to the configure offer.
            if (jsep != null) {
                pluginHandle.handleRemoteJsep(jsep);
            }
        }

        @Override
        public PluginType getPluginType() {
            return PluginType.JANUS_VIDEO_ROOM;
        }

        @Override
        public void onAttached(PluginHandle handle) {
            pluginHandle = handle;
            if (joined) {
                return;
            }
            joined = true;
            try {
                JSONObject join = new JSONObject();
                JSONObject body = new JSONObject();
                join.put("request", "join");
                join.put("ptype", "publisher");
                join.put("room", PeerSession.roomId);
                body.put("message", join);
                pluginHandle.sendMessage(new JanusMessage(body));
            } catch (JSONException ignore) {}
        }

        @Override
        public void onDetached() {
            Log.e("onDetached", "onDetached");
        }

        @Override
        public void onRemoteStream(MediaStream stream) {

        }

        @Override
        public void onLocalStream(MediaStream stream) {
            if (stream.audioTracks.size() > 0) {
                controller.audioTrack = stream.audioTracks.get(0);
            }
            if (stream.videoTracks.size() > 0) {
                controller.videoTrack = stream.videoTracks.get(0);
                controller.videoTrack.addSink(localRenderer);
            }
        }

        @Override
        public void onError(String e) {
            Log.e("onCallbackError", e);
        }
    }
}
