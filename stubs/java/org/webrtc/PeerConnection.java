/*
 * Stand-in for the WebRTC engine (org.webrtc): the real library is a native media engine that
 * cannot load here. Written for this project from its callers; no media flows.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One peer connection. Offers and answers are the plain SDP text of StandInSdp (audio opus, video
 * VP8, one m-line per kind, BUNDLE, trickle ICE); setting both descriptions "connects" it, and each
 * kind the remote side sends arrives as a track of one remote MediaStream. Every callback runs on
 * one signaling thread shared by all connections.
 */
public class PeerConnection {

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    public static class IceServer {
        public final String uri;

        public IceServer(String uri) {
            this.uri = uri;
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /** Bytes a received track brings per millisecond while connected (video 800 kbit/s). */
    private static final long VIDEO_BYTES_PER_MS = 100;
    private static final long AUDIO_BYTES_PER_MS = 4;
    /** Size of the frames the remote video track shows. */
    private static final int REMOTE_FRAME_WIDTH = 480;
    private static final int REMOTE_FRAME_HEIGHT = 640;

    private static final ExecutorService SIGNALING = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "webrtc-signaling");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<RtpReceiver> receivers = new ArrayList<>();

    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private MediaStream remoteStream;
    private long connectedAt;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    // ---- local media ----

    public boolean addStream(MediaStream stream) {
        synchronized (this) {
            if (signalingState == SignalingState.CLOSED || localStreams.contains(stream)) {
                return false;
            }
            localStreams.add(stream);
        }
        signal(new Runnable() {
            @Override
            public void run() {
                observer.onRenegotiationNeeded();
            }
        });
        return true;
    }

    /**
     * Private in this stub, whereas the library offers getReceivers publicly; it returns a copy
     * taken under the lock so callers can walk it while the signaling thread adds receivers.
     */
    private synchronized List<RtpReceiver> getReceivers() {
        return new ArrayList<>(receivers);
    }

    // ---- offer / answer ----

    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        signal(new Runnable() {
            @Override
            public void run() {
                String description;
                synchronized (PeerConnection.this) {
                    if (signalingState == SignalingState.CLOSED) {
                        description = null;
                    } else {
                        List<String[]> lines = new ArrayList<>();
                        String[] kinds = {"audio", "video"};
                        for (int i = 0; i < kinds.length; i++) {
                            boolean send = hasLocalTrack(kinds[i]);
                            boolean receive = wantsToReceive(constraints, kinds[i], true);
                            if (!send && !wantsToReceive(constraints, kinds[i], false)) {
                                continue;
                            }
                            lines.add(new String[] {kinds[i], String.valueOf(lines.size()), direction(send, receive)});
                        }
                        description = StandInSdp.sdp(true, lines, localStreams.isEmpty() ? "stream" : localStreams.get(0).getId());
                    }
                }
                if (description == null) {
                    sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
                } else {
                    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, description));
                }
            }
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        signal(new Runnable() {
            @Override
            public void run() {
                String description = null;
                synchronized (PeerConnection.this) {
                    if (remoteDescription != null && remoteDescription.type == SessionDescription.Type.OFFER
                            && signalingState == SignalingState.HAVE_REMOTE_OFFER) {
                        List<String[]> lines = new ArrayList<>();
                        for (String[] offered : StandInSdp.mLines(remoteDescription.description)) {
                            boolean send = hasLocalTrack(offered[0]) && (offered[2].equals("sendrecv") || offered[2].equals("recvonly"));
                            boolean receive = StandInSdp.sends(offered[2]) && !"false".equals(receiveConstraint(constraints, offered[0]));
                            lines.add(new String[] {offered[0], offered[1], offered[3].equals("0") ? "rejected" : direction(send, receive)});
                        }
                        description = StandInSdp.sdp(false, lines, localStreams.isEmpty() ? "stream" : localStreams.get(0).getId());
                    }
                }
                if (description == null) {
                    sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.");
                } else {
                    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, description));
                }
            }
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        signal(new Runnable() {
            @Override
            public void run() {
                SignalingState next = nextState(sdp.type, true);
                if (next == null) {
                    sdpObserver.onSetFailure("Failed to set local " + sdp.type.canonicalForm() + " sdp: Called in wrong state: " + signalingState);
                    return;
                }
                boolean gather;
                synchronized (PeerConnection.this) {
                    localDescription = sdp;
                    gather = iceGatheringState == IceGatheringState.NEW;
                }
                changeSignalingState(next);
                sdpObserver.onSetSuccess();
                if (gather) {
                    gatherCandidates();
                }
                connectIfReady();
            }
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        signal(new Runnable() {
            @Override
            public void run() {
                SignalingState next = nextState(sdp.type, false);
                if (next == null) {
                    sdpObserver.onSetFailure("Failed to set remote " + sdp.type.canonicalForm() + " sdp: Called in wrong state: " + signalingState);
                    return;
                }
                List<String[]> lines = StandInSdp.mLines(sdp.description);
                if (lines.isEmpty() && !sdp.description.startsWith("v=0")) {
                    sdpObserver.onSetFailure("Failed to parse SessionDescription. " + sdp.description);
                    return;
                }
                synchronized (PeerConnection.this) {
                    remoteDescription = sdp;
                }
                changeSignalingState(next);
                addRemoteTracks(lines, streamIdOf(sdp.description));
                sdpObserver.onSetSuccess();
                connectIfReady();
            }
        });
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    /**
     * The candidate itself is ignored here. The result only says whether a remote description is
     * set and the connection is not closed, while the library passes the candidate on to its ICE
     * agent.
     */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        return remoteDescription != null && signalingState != SignalingState.CLOSED;
    }

    /** Made-up counters of the received streams: one "ssrc" report per track. */
    public boolean getStats(final StatsObserver statsObserver, final MediaStreamTrack track) {
        signal(new Runnable() {
            @Override
            public void run() {
                List<StatsReport> reports = new ArrayList<>();
                double now = System.currentTimeMillis();
                synchronized (PeerConnection.this) {
                    // The counters are made up from the time since connection times fixed rates,
                    // where the library reports measured traffic. For example, after 2000 ms
                    // connected, a video track reports bytesReceived 200000 with a 480x640 frame
                    // size, and an audio track reports 8000. Before connection, or after close,
                    // every value is 0.
                    long connectedMs = connectedAt == 0 ? 0 : System.currentTimeMillis() - connectedAt;
                    for (RtpReceiver receiver : receivers) {
                        MediaStreamTrack received = receiver.track();
                        if (track != null && track != received) {
                            continue;
                        }
                        boolean video = MediaStreamTrack.VIDEO_TRACK_KIND.equals(received.kind());
                        long bytes = connectedMs * (video ? VIDEO_BYTES_PER_MS : AUDIO_BYTES_PER_MS);
                        List<StatsReport.Value> values = new ArrayList<>();
                        values.add(new StatsReport.Value("bytesReceived", String.valueOf(bytes)));
                        if (video) {
                            values.add(new StatsReport.Value("googFrameWidthReceived", String.valueOf(connectedAt == 0 ? 0 : REMOTE_FRAME_WIDTH)));
                            values.add(new StatsReport.Value("googFrameHeightReceived", String.valueOf(connectedAt == 0 ? 0 : REMOTE_FRAME_HEIGHT)));
                        }
                        reports.add(new StatsReport("ssrc_" + received.id() + "_recv", "ssrc", now, values.toArray(new StatsReport.Value[0])));
                    }
                }
                statsObserver.onComplete(reports.toArray(new StatsReport[0]));
            }
        });
        return true;
    }

    public void close() {
        MediaStream stream;
        synchronized (this) {
            if (signalingState == SignalingState.CLOSED) {
                return;
            }
            signalingState = SignalingState.CLOSED;
            iceConnectionState = IceConnectionState.CLOSED;
            connectedAt = 0;
            stream = remoteStream;
            remoteStream = null;
            receivers.clear();
        }
        if (stream != null) {
            stream.dispose();
        }
    }

    // ---- inside the stand-in ----

    private static void signal(Runnable task) {
        SIGNALING.execute(task);
    }

    private List<MediaStreamTrack> localTracks() {
        List<MediaStreamTrack> tracks = new ArrayList<>();
        for (MediaStream stream : localStreams) {
            tracks.addAll(stream.audioTracks);
            tracks.addAll(stream.videoTracks);
        }
        return tracks;
    }

    private boolean hasLocalTrack(String kind) {
        for (MediaStreamTrack track : localTracks()) {
            if (track.kind().equals(kind) && track.state() == MediaStreamTrack.State.LIVE) {
                return true;
            }
        }
        return false;
    }

    private static String receiveConstraint(MediaConstraints constraints, String kind) {
        if (constraints == null) {
            return null;
        }
        String key = "audio".equals(kind) ? "OfferToReceiveAudio" : "OfferToReceiveVideo";
        String value = constraints.find(key);
        return value == null ? null : value.toLowerCase(Locale.US);
    }

    /** Whether an offer receives this kind: OfferToReceiveAudio/Video "true" (or unset, if given). */
    private static boolean wantsToReceive(MediaConstraints constraints, String kind, boolean whenUnset) {
        String value = receiveConstraint(constraints, kind);
        return value == null ? whenUnset : "true".equals(value);
    }

    private static String direction(boolean send, boolean receive) {
        if (send && receive) {
            return "sendrecv";
        }
        if (send) {
            return "sendonly";
        }
        return receive ? "recvonly" : "inactive";
    }

    private SignalingState nextState(SessionDescription.Type type, boolean local) {
        synchronized (this) {
            SignalingState state = signalingState;
            if (state == SignalingState.CLOSED) {
                return null;
            }
            if (type == SessionDescription.Type.OFFER) {
                if (state == SignalingState.STABLE || state == (local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER)) {
                    return local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
                }
                return null;
            }
            SignalingState offerState = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
            SignalingState prAnswerState = local ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.HAVE_REMOTE_PRANSWER;
            if (state != offerState && state != prAnswerState) {
                return null;
            }
            return type == SessionDescription.Type.ANSWER ? SignalingState.STABLE : prAnswerState;
        }
    }

    private void changeSignalingState(SignalingState next) {
        boolean changed;
        synchronized (this) {
            changed = signalingState != next;
            signalingState = next;
        }
        if (changed) {
            observer.onSignalingChange(next);
        }
    }

    /** Two host candidates on the loopback address for the first (bundled) m-line. */
    private void gatherCandidates() {
        String mid;
        synchronized (this) {
            iceGatheringState = IceGatheringState.GATHERING;
            List<String[]> lines = StandInSdp.mLines(localDescription.description);
            mid = lines.isEmpty() ? "0" : lines.get(0)[1];
        }
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        // The library gathers candidates from the device's network interfaces and the configured
        // ICE servers. This stub never reads the ICE servers: it emits one UDP and one TCP host
        // candidate on loopback, with random foundations and a random UDP port in 40000..59999,
        // then reports gathering complete.
        int port = 40000 + StandInSdp.RANDOM.nextInt(20000);
        observer.onIceCandidate(new IceCandidate(mid, 0, "candidate:" + (1000000000L + StandInSdp.RANDOM.nextInt(1000000000))
                + " 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0"));
        observer.onIceCandidate(new IceCandidate(mid, 0, "candidate:" + (1000000000L + StandInSdp.RANDOM.nextInt(1000000000))
                + " 1 tcp 1518280447 127.0.0.1 9 typ host tcptype active generation 0"));
        synchronized (this) {
            iceGatheringState = IceGatheringState.COMPLETE;
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    private void connectIfReady() {
        synchronized (this) {
            if (localDescription == null || remoteDescription == null || signalingState != SignalingState.STABLE
                    || iceConnectionState != IceConnectionState.NEW) {
                return;
            }
            iceConnectionState = IceConnectionState.CHECKING;
        }
        // The library runs ICE connectivity checks and can end in FAILED. Here the state goes from
        // NEW through CHECKING to CONNECTED at once, as soon as both descriptions are set and
        // signaling is STABLE, with no remote candidate needed. The iceConnectionState check above
        // makes this happen only once per connection.
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        synchronized (this) {
            if (signalingState == SignalingState.CLOSED) {
                return;
            }
            iceConnectionState = IceConnectionState.CONNECTED;
            connectedAt = System.currentTimeMillis();
        }
        observer.onIceConnectionReceivingChange(true);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        // media flows once connected: each received video track shows its first frame
        for (RtpReceiver receiver : getReceivers()) {
            if (receiver.track() instanceof VideoTrack) {
                ((VideoTrack) receiver.track()).deliver(new VideoFrame(REMOTE_FRAME_WIDTH, REMOTE_FRAME_HEIGHT));
            }
        }
    }

    /** A track for each kind the remote side sends; the remote video shows a frame once connected. */
    private void addRemoteTracks(List<String[]> lines, String streamId) {
        List<RtpReceiver> added = new ArrayList<>();
        MediaStream stream;
        boolean newStream = false;
        synchronized (this) {
            for (String[] line : lines) {
                // An m-line is skipped when its port is 0 (rejected), when the remote side does
                // not send on it, or when a receiver of that kind already exists. A second
                // offer/answer round therefore never duplicates a remote track.
                if (line[3].equals("0") || !StandInSdp.sends(line[2]) || hasReceiver(line[0])) {
                    continue;
                }
                if (remoteStream == null) {
                    remoteStream = new MediaStream(streamId);
                    newStream = true;
                }
                MediaStreamTrack track;
                if ("video".equals(line[0])) {
                    VideoTrack videoTrack = new VideoTrack(line[0] + "_" + line[1]);
                    if (connectedAt != 0) {
                        videoTrack.deliver(new VideoFrame(REMOTE_FRAME_WIDTH, REMOTE_FRAME_HEIGHT));
                    }
                    remoteStream.addTrack(videoTrack);
                    track = videoTrack;
                } else if ("audio".equals(line[0])) {
                    AudioTrack audioTrack = new AudioTrack(line[0] + "_" + line[1]);
                    remoteStream.addTrack(audioTrack);
                    track = audioTrack;
                } else {
                    continue;
                }
                RtpReceiver receiver = new RtpReceiver(track);
                receivers.add(receiver);
                added.add(receiver);
            }
            stream = remoteStream;
        }
        for (RtpReceiver receiver : added) {
            observer.onAddTrack(receiver, new MediaStream[] {stream});
        }
        if (newStream) {
            observer.onAddStream(stream);
        }
    }

    private boolean hasReceiver(String kind) {
        for (RtpReceiver receiver : receivers) {
            if (receiver.track().kind().equals(kind)) {
                return true;
            }
        }
        return false;
    }

    /** The remote stream's id: the first a=msid in the SDP, else "default". */
    private static String streamIdOf(String sdp) {
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("a=msid:")) {
                return line.substring(7).trim().split(" ")[0];
            }
        }
        return "default";
    }
}
