/*
 * Drives one attachment to a Janus plugin: it wraps plugin requests in "message" and "trickle"
 * envelopes sent through the JanusClient, and negotiates one peer connection with the plugin.
 * createOffer and createAnswer both call prepare first, which builds the connection and local
 * media once and records the trickle choice. LocalDescriptionObserver then sets the created
 * description and hands it to the ResponseCallback, either at once or, without trickle, from
 * PeerObserver when gathering completes. Direct replies to sendMessage reach the handler through
 * onEvent, remote candidates enter through onRemoteCandidate, and close or onDetached release the
 * connection and media.
 */
package janus;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * One handle attached to a plugin: its requests, and the peer connection whose offer or answer it
 * negotiates with the plugin.
 */
public class PluginHandle {
    private static final String TAG = "PluginHandle";

    private final JanusClient client;
    private final long id;
    private final StreamEventHandler handler;
    /**
     * Null until the first prepare and again after close, so the methods that use it check it or
     * capture it first.
     */
    private PeerConnection connection;
    /**
     * Local media made by prepare, kept so close can dispose the sources and texture helper.
     */
    private MediaStream localStream;
    private AudioSource audioSource;
    private VideoSource videoSource;
    private SurfaceTextureHelper textureHelper;
    /**
     * Set by each prepare from the callback's useTrickle and read later by both observers, so it
     * holds the choice of the latest createOffer or createAnswer call.
     */
    private boolean trickle = true;

    PluginHandle(JanusClient client, long id, StreamEventHandler handler) {
        this.client = client;
        this.id = id;
        this.handler = handler;
    }

    public long getId() {
        return id;
    }

    public PeerConnection getConnection() {
        return connection;
    }

    public void setConnection(PeerConnection connection) {
        this.connection = connection;
    }

    /**
     * Wraps the plugin request as {"janus":"message","handle_id":id,"body":...} and sends a
     * "success" reply's plugin data and jsep to onEvent; any other reply goes to handler.onError
     * as text from JanusClient.errorText.
     */
    public void sendMessage(JanusMessage message) {
        JSONObject request = new JSONObject();
        try {
            request.put("janus", "message");
            request.put("handle_id", id);
            request.put("body", message.getMessage());
            // The jsep key is added only when the message carries one, so plain requests send
            // none.
            if (message.getJsep() != null) {
                request.put("jsep", message.getJsep());
            }
        } catch (JSONException ignore) {}
        client.send(request, new JanusClient.Transaction() {
            @Override
            public void onResponse(JSONObject response) throws JSONException {
                // a plugin that answers at once replies "success" with its data instead of an event
                if (response.getString("janus").equals("success")) {
                    onEvent(response.getJSONObject("plugindata").getJSONObject("data"), response.optJSONObject("jsep"));
                } else {
                    handler.onError(JanusClient.errorText(response));
                }
            }
        });
    }

    /**
     * Offers the callback's media; the plugin's answer is given to handleRemoteJsep.
     */
    public void createOffer(final ResponseCallback callback) {
        // prepare must run first: it creates the connection that createOffer is called on and sets
        // trickle for the observers.
        prepare(callback);
        connection.createOffer(new LocalDescriptionObserver(callback), constraints(callback.getMediaOptions()));
    }

    /**
     * Answers the callback's offer (getJsep) with the callback's media.
     */
    public void createAnswer(final ResponseCallback callback) {
        prepare(callback);
        // Captured so the set-description callback answers on this connection even if close later
        // clears the field.
        final PeerConnection peer = connection;
        try {
            JSONObject offer = callback.getJsep();
            peer.setRemoteDescription(new SdpAdapter() {
                @Override
                public void onSetSuccess() {
                    // The answer can only be created once the remote offer is set, so it is
                    // chained inside onSetSuccess.
                    peer.createAnswer(new LocalDescriptionObserver(callback), constraints(callback.getMediaOptions()));
                }

                @Override
                public void onSetFailure(String error) {
                    callback.onError(error);
                }
            }, new SessionDescription(SessionDescription.Type.fromCanonicalForm(offer.getString("type")), offer.getString("sdp")));
        } catch (JSONException e) {
            callback.onError(e.toString());
        }
    }

    /**
     * Sets the plugin's answer to an offer made with createOffer.
     */
    public void handleRemoteJsep(JSONObject jsep) {
        // Without a connection (never prepared, or already closed) the answer is dropped and no
        // error is reported.
        if (connection == null) {
            return;
        }
        try {
            connection.setRemoteDescription(new SdpAdapter() {
                @Override
                public void onSetFailure(String error) {
                    handler.onError(error);
                }
            }, new SessionDescription(SessionDescription.Type.fromCanonicalForm(jsep.getString("type")), jsep.getString("sdp")));
        } catch (JSONException e) {
            handler.onError(e.toString());
        }
    }

    void onEvent(JSONObject data, JSONObject jsep) {
        // An event whose data has an "error" key goes to onError and is still passed to onMessage,
        // so the handler sees both.
        if (data.has("error")) {
            handler.onError(data.optString("error"));
        }
        handler.onMessage(data, jsep);
    }

    void onRemoteCandidate(JSONObject candidate) {
        // A candidate with "completed": true marks the end of the server's candidates and carries
        // no address, so it is not added; a missing sdpMLineIndex reads as 0.
        if (connection != null && !candidate.optBoolean("completed", false)) {
            connection.addIceCandidate(new IceCandidate(candidate.optString("sdpMid"), candidate.optInt("sdpMLineIndex"),
                    candidate.optString("candidate")));
        }
    }

    void onDetached() {
        // close runs before the handler hears of the detach, so the media is already released by
        // then.
        close();
        handler.onDetached();
    }

    /**
     * Closes the peer connection and frees the local media.
     */
    void close() {
        // Each resource is released only if present and then nulled, so a second close does
        // nothing.
        if (connection != null) {
            connection.close();
            connection = null;
        }
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        if (textureHelper != null) {
            textureHelper.dispose();
            textureHelper = null;
        }
        localStream = null;
    }

    /**
     * Makes the peer connection on first use and adds the local media the options send.
     */
    private void prepare(ResponseCallback callback) {
        // A null useTrickle counts as true; the flag is updated on every call, even when the
        // connection already exists.
        trickle = callback.useTrickle() == null || callback.useTrickle();
        // An existing connection is reused as is: no new media is added, and its PeerObserver
        // keeps the callback of the call that created it.
        if (connection != null) {
            return;
        }
        connection = client.getFactory().createPeerConnection(
                new PeerConnection.RTCConfiguration(client.getIceServers()), new PeerObserver(callback));
        PluginOptions options = callback.getMediaOptions();
        // Audio is sent only if the options ask for it and the client allows audio; video likewise
        // needs both a capturer and client video enabled.
        boolean sendAudio = options.getSendAudio() && client.isAudioEnabled();
        VideoCapturer capturer = client.isVideoEnabled() ? options.getVideo() : null;
        // With nothing to send there is no local stream and onLocalStream is not called; the
        // connection can still receive.
        if (!sendAudio && capturer == null) {
            return;
        }
        localStream = client.getFactory().createLocalMediaStream("janus" + id);
        if (sendAudio) {
            audioSource = client.getFactory().createAudioSource(new MediaConstraints());
            AudioTrack audioTrack = client.getFactory().createAudioTrack("audio" + id, audioSource);
            localStream.addTrack(audioTrack);
        }
        if (capturer != null) {
            videoSource = client.getFactory().createVideoSource(capturer.isScreencast());
            // The capturer delivers frames through this texture helper, bound to the client's EGL
            // context, into the video source's observer.
            textureHelper = SurfaceTextureHelper.create("CaptureThread", client.getEglBase().getEglBaseContext());
            capturer.initialize(textureHelper, client.getContext(), videoSource.getCapturerObserver());
            // Capture starts at 640x480 and 30 frames per second.
            capturer.startCapture(640, 480, 30);
            VideoTrack videoTrack = client.getFactory().createVideoTrack("video" + id, videoSource);
            localStream.addTrack(videoTrack);
        }
        // The stream is added before any offer or answer is created, so its tracks appear in that
        // description.
        connection.addStream(localStream);
        handler.onLocalStream(localStream);
    }

    private static MediaConstraints constraints(PluginOptions options) {
        MediaConstraints constraints = new MediaConstraints();
        // Each boolean becomes the string "true" or "false"; for example receiveVideo false gives
        // OfferToReceiveVideo "false".
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "" + options.getReceiveAudio()));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "" + options.getReceiveVideo()));
        return constraints;
    }

    private void sendTrickle(JSONObject candidate) {
        JSONObject request = new JSONObject();
        try {
            request.put("janus", "trickle");
            request.put("handle_id", id);
            request.put("candidate", candidate);
        } catch (JSONException ignore) {}
        // Sent with no transaction, so the server's reply to a trickle is not handled here.
        client.send(request, null);
    }

    private static JSONObject toJsep(SessionDescription description) {
        JSONObject jsep = new JSONObject();
        try {
            jsep.put("type", description.type.canonicalForm());
            jsep.put("sdp", description.description);
        } catch (JSONException ignore) {}
        return jsep;
    }

    /**
     * Sets the made offer or answer as local description; with trickle it is handed over at once,
     * else when gathering completes (PeerObserver).
     */
    private final class LocalDescriptionObserver extends SdpAdapter {
        private final ResponseCallback callback;

        LocalDescriptionObserver(ResponseCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onCreateSuccess(final SessionDescription description) {
            // If close ran while the description was being created, nothing is set and the
            // callback is never called.
            final PeerConnection peer = connection;
            if (peer == null) {
                return;
            }
            peer.setLocalDescription(new SdpAdapter() {
                @Override
                public void onSetSuccess() {
                    // Without trickle the callback is left to PeerObserver, which hands the
                    // description over once gathering completes.
                    if (trickle) {
                        callback.onSuccess(toJsep(description));
                    }
                }

                @Override
                public void onSetFailure(String error) {
                    callback.onError(error);
                }
            }, description);
        }

        @Override
        public void onCreateFailure(String error) {
            callback.onError(error);
        }
    }

    private final class PeerObserver implements PeerConnection.Observer {
        private final ResponseCallback callback;

        PeerObserver(ResponseCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // host candidates read "candidate:<foundation> <component> <protocol> <priority> <address> ..."
            String[] parts = candidate.sdp.split(" ");
            if (!trickle || (!client.isIpv6Enabled() && parts.length > 4 && parts[4].contains(":"))) {
                return;
            }
            JSONObject json = new JSONObject();
            try {
                json.put("candidate", candidate.sdp);
                json.put("sdpMid", candidate.sdpMid);
                json.put("sdpMLineIndex", candidate.sdpMLineIndex);
            } catch (JSONException ignore) {}
            sendTrickle(json);
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            if (newState != PeerConnection.IceGatheringState.COMPLETE) {
                return;
            }
            // With trickle the end of gathering is signalled by a {"completed": true} candidate;
            // without it the local description, which by now holds the gathered candidates, is
            // handed to the callback once.
            if (trickle) {
                JSONObject json = new JSONObject();
                try {
                    json.put("completed", true);
                } catch (JSONException ignore) {}
                sendTrickle(json);
            } else if (connection != null) {
                callback.onSuccess(toJsep(connection.getLocalDescription()));
            }
        }

        @Override
        public void onAddStream(MediaStream stream) {
            handler.onRemoteStream(stream);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            Log.e(TAG, "ice " + newState);
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {}

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {}

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {}

        @Override
        public void onRemoveStream(MediaStream stream) {}

        @Override
        public void onRenegotiationNeeded() {}

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
    }

    /**
     * An SdpObserver whose callbacks do nothing unless overridden.
     */
    private static class SdpAdapter implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription description) {}

        @Override
        public void onSetSuccess() {}

        @Override
        public void onCreateFailure(String error) {}

        @Override
        public void onSetFailure(String error) {}
    }
}
