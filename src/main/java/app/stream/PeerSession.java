package app.stream;

import janus.JanusClient;
import janus.JanusMessage;
import janus.PluginHandle;
import janus.PluginOptions;
import janus.PluginType;
import janus.ResponseCallback;

import callbacks.CallEventListener;

import android.content.Context;
import android.util.Log;
import android.view.View;

import app.config.AppConfig;
import com.quareno.yesliveclient.StreamersActivity;

import okhttp3.WebSocket;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoTrack;

/**
 * The caller's own side of an offline call (and, through ViewerSession, of a live room's 1:1
 * session): publishes the microphone, and the front camera when the local renderer is shown at
 * start (the voice call keeps it hidden), to a Janus video room.
 * Once joined it reports its publisher id (sendRoomJoined); once the room has answered its offer
 * it asks the screen to have the streamer's stream watched (sendWatchStream). Its gateway callbacks
 * and handle events are JanusController's where they do the same.
 */
public class PeerSession extends JanusController {
    /**
     * The video room the calls publish to.
     */
    public static long roomId = 1234;

    private final JanusClient janusClient;
    private final SurfaceViewRenderer localRenderer;
    private final SurfaceViewRenderer remoteRenderer;
    protected PluginHandle pluginHandle = null;
    private CallEventListener listener;
    protected VideoCapturer videoCapturer;
    protected VideoTrack localVideoTrack;
    protected AudioTrack localAudioTrack;
    private WebSocket callSocket;
    /**
     * joined is set once and never cleared, so this session joins the room at most once.
     */
    private boolean joined = false;
    /**
     * published is set when the room answers the offer and cleared by stopStreaming.
     */
    private boolean published = false;
    /**
     * An offline call's session reports its handle and asks for the streamer's stream itself; in a
     * live room (ViewerSession) the room's JanusController does both.
     */
    private final boolean forCall;

    public PeerSession(SurfaceViewRenderer localView, SurfaceViewRenderer remoteView) {
        this(localView, remoteView, true);
    }

    protected PeerSession(SurfaceViewRenderer localView, SurfaceViewRenderer remoteView, boolean forCall) {
        super(remoteView);
        localRenderer = localView;
        remoteRenderer = remoteView;
        this.forCall = forCall;
        // forCall is assigned before the client is built, and PeerCallbacks reads it to pick the
        // server URL.
        janusClient = new JanusClient(new PeerCallbacks());
    }

    /**
     * Sets up the media and connects; publishing starts as soon as the handle is attached.
     */
    public boolean start(Context c, boolean audio, boolean video, boolean hwAcceleration, CallEventListener listener) {
        // The camera is used only when video is asked for and the local preview is visible at this
        // point.
        if (!setUp(c, audio, video, hwAcceleration, listener, video && localRenderer.getVisibility() == View.VISIBLE)) {
            return false;
        }
        janusClient.connect();
        return true;
    }

    /**
     * Sets up the media, with the front camera when withCamera is set; nothing is sent yet.
     */
    protected boolean setUp(Context c, boolean audio, boolean video, boolean hwAcceleration, CallEventListener listener, boolean withCamera) {
        this.listener = listener;
        // If media setup fails, the listener has already been stored but no capturer is created.
        if (!janusClient.initMedia(c, audio, video, hwAcceleration)) {
            return false;
        }
        if (withCamera) {
            // Camera2 is used where the device supports it, otherwise Camera1 capturing to a
            // texture.
            CameraEnumerator enumerator = Camera2Enumerator.isSupported(c) ? new Camera2Enumerator(c) : new Camera1Enumerator(true);
            String[] names = enumerator.getDeviceNames();
            // This defaults to the first device and then takes the last front-facing one. With no
            // devices there is no capturer, so configure sends video false.
            String camera = names.length > 0 ? names[0] : null;
            for (String name : names) {
                if (enumerator.isFrontFacing(name)) {
                    camera = name;
                }
            }
            if (camera != null) {
                videoCapturer = enumerator.createCapturer(camera, null);
            }
        }
        return true;
    }

    /**
     * Opens the gateway connection; publishing starts as soon as the handle is attached.
     */
    protected void connect() {
        janusClient.connect();
    }

    /**
     * Joins the room as publisher, once; called again it does nothing.
     */
    public synchronized void publish() {
        // Returns until a handle is attached. synchronized makes the check and the set of joined
        // one step for concurrent callers.
        if (pluginHandle == null || joined) {
            return;
        }
        // joined is set before sending, so a failed join is not retried.
        joined = true;
        try {
            JSONObject join = new JSONObject();
            JSONObject body = new JSONObject();
            join.put("request", "join");
            join.put("ptype", "publisher");
            join.put("room", roomId);
            body.put("message", join);
            pluginHandle.sendMessage(new JanusMessage(body));
        } catch (JSONException ignore) {}
    }

    /**
     * From now on a lost gateway connection is reported to the server on this call socket.
     */
    public void attachSocket(WebSocket socket) {
        callSocket = socket;
    }

    public PluginHandle getPeer() {
        return pluginHandle;
    }

    /**
     * Closes the publishing peer connection.
     */
    public void releasePeer() {
        // The connection is cleared after closing, so a second call does nothing.
        if (pluginHandle != null && pluginHandle.getConnection() != null) {
            pluginHandle.getConnection().close();
            pluginHandle.setConnection(null);
        }
    }

    public VideoCapturer getVideoCapturer() {
        return videoCapturer;
    }

    public void stopVideoCapture() {
        try {
            // videoCapturer must be non-null here. An interrupted stop still disposes it.
            videoCapturer.stopCapture();
        } catch (InterruptedException ignore) {}
        videoCapturer.dispose();
        videoCapturer = null;
    }

    /**
     * Stops publishing in the room; the session stays until disconnect.
     */
    public void stopStreaming() {
        // Only a stream the room has answered is unpublished. The handle and the join are kept.
        if (!published || pluginHandle == null) {
            return;
        }
        published = false;
        try {
            JSONObject unpublish = new JSONObject();
            JSONObject body = new JSONObject();
            unpublish.put("request", "unpublish");
            body.put("message", unpublish);
            pluginHandle.sendMessage(new JanusMessage(body));
        } catch (JSONException ignore) {}
    }

    public void pauseLocalVideo() {
        if (localVideoTrack != null) {
            localVideoTrack.setEnabled(false);
        }
    }

    public void resumeLocalVideo() {
        if (localVideoTrack != null) {
            localVideoTrack.setEnabled(true);
        }
    }

    public boolean isConnected() {
        return janusClient.isConnected();
    }

    /**
     * Leaves the gateway: every peer connection is closed and no more events reach the listener.
     */
    public void disconnect() {
        // The listener and socket are cleared first, so events during destroy are not reported.
        listener = null;
        callSocket = null;
        janusClient.destroy();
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
                    // Video is announced only when setUp created a capturer.
                    configure.put("video", videoCapturer != null);
                    body.put("message", configure);
                    body.put("jsep", jsep);
                    pluginHandle.sendMessage(new JanusMessage(body));
                } catch (JSONException ignore) {}
            }

            @Override
            public PluginOptions getMediaOptions() {
                // Send-only: the streamer's stream comes through the watching controller.
                PluginOptions options = new PluginOptions();
                options.setSendAudio(true);
                options.setVideo(videoCapturer);
                // Receive is off because the publisher handle only sends.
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
                Log.e("PeerSession", error);
            }
        });
    }

    public class PeerCallbacks extends JanusPlayerCallbacks {
        @Override
        public void onConnected() {
            janusClient.attach(new PublisherEventListener());
        }

        @Override
        public String getServerUrl() {
            // An offline call and a live room use different proxy URLs.
            return forCall ? StreamersActivity.proxySocketUrl : AppConfig.proxySocketUrl;
        }

        @Override
        public void onError(String e) {
            Log.e("PeerSession", e);
            // The socket is read once, so a concurrent disconnect cannot clear it between the
            // check and the send.
            WebSocket socket = callSocket;
            if (socket != null) {
                socket.send("{\"code\":\"stopMemberStream\",\"RoomName\":2}");
            }
        }
    }

    public class PublisherEventListener extends StreamEventListener {
        @Override
        public void onMessage(JSONObject msg, JSONObject jsep) {
            try {
                // The publisher id is reported before the offer is made.
                if (msg.optString("videoroom").equals("joined")) {
                    CallEventListener current = listener;
                    if (current != null) {
                        current.sendRoomJoined(msg.getLong("id"));
                    }
                    sendOffer();
                }
            } catch (JSONException ignore) {}
            // The room's answer to the configure offer: now the streamer's stream can be watched.
            if (jsep != null && !published) {
                published = true;
                pluginHandle.handleRemoteJsep(jsep);
                CallEventListener current = listener;
                if (forCall && current != null) {
                    current.sendWatchStream();
                }
            }
        }

        @Override
        public PluginType getPluginType() {
            return PluginType.JANUS_VIDEO_ROOM;
        }

        @Override
        public void onAttached(PluginHandle handle) {
            // The handle is stored before publish, because publish returns while it is null.
            pluginHandle = handle;
            CallEventListener current = listener;
            // In a live room the room's own controller reports the attach.
            if (forCall && current != null) {
                current.onPluginAttached();
            }
            publish();
        }

        @Override
        public void onRemoteStream(MediaStream stream) {
            // Only the first remote video track is rendered.
            if (stream.videoTracks.size() > 0) {
                stream.videoTracks.get(0).addSink(remoteRenderer);
            }
        }

        @Override
        public void onLocalStream(MediaStream stream) {
            if (stream.audioTracks.size() > 0) {
                localAudioTrack = stream.audioTracks.get(0);
            }
            if (stream.videoTracks.size() > 0) {
                // The tracks are kept for pauseLocalVideo, resumeLocalVideo and LocalMedia.
                localVideoTrack = stream.videoTracks.get(0);
                localVideoTrack.addSink(localRenderer);
            }
        }
    }
}
