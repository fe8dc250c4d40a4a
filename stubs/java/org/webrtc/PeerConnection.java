/*
 * Stand-in for the WebRTC engine (org.webrtc): the real library is a native media engine that
 * cannot load here. Written for this project from its callers; no media flows.
 */
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One peer connection. Offers and answers are plain SDP text made here (audio opus, video VP8,
 * one m-line per kind, BUNDLE, trickle ICE); setting both descriptions "connects" it, and each
 * kind the remote side sends arrives as a track of one remote MediaStream. Every callback runs on
 * one signaling thread shared by all connections.
 */
public class PeerConnection {

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum PeerConnectionState {
        NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum IceTransportsType {
        NONE, RELAY, NOHOST, ALL
    }

    public enum BundlePolicy {
        BALANCED, MAXBUNDLE, MAXCOMPAT
    }

    public enum RtcpMuxPolicy {
        NEGOTIATE, REQUIRE
    }

    public enum TcpCandidatePolicy {
        ENABLED, DISABLED
    }

    public enum ContinualGatheringPolicy {
        GATHER_ONCE, GATHER_CONTINUALLY
    }

    public enum KeyType {
        RSA, ECDSA
    }

    public enum SdpSemantics {
        PLAN_B, UNIFIED_PLAN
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

        default void onDataChannel(DataChannel dataChannel) {
        }

        default void onConnectionChange(PeerConnectionState newState) {
        }

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this(Collections.singletonList(uri), username, password);
        }

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(Collections.singletonList(uri));
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }

        @Override
        public String toString() {
            return urls + " [" + username + ":" + password + "]";
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public KeyType keyType = KeyType.ECDSA;
        public SdpSemantics sdpSemantics = SdpSemantics.PLAN_B;
        public Boolean enableDtlsSrtp;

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
    private static final SecureRandom RANDOM = new SecureRandom();

    private final RTCConfiguration configuration;
    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<RtpSender> senders = new ArrayList<>();
    private final List<RtpReceiver> receivers = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final String iceUfrag = randomText(8);
    private final String icePwd = randomText(24);
    private final String fingerprint = randomFingerprint();
    private final long sessionId = Math.abs(RANDOM.nextLong() % 1000000000000000000L);
    private int sessionVersion = 2;

    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private PeerConnectionState connectionState = PeerConnectionState.NEW;
    private MediaStream remoteStream;
    private long connectedAt;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration;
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

    public void removeStream(MediaStream stream) {
        synchronized (this) {
            localStreams.remove(stream);
        }
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track);
        synchronized (this) {
            senders.add(sender);
        }
        signal(new Runnable() {
            @Override
            public void run() {
                observer.onRenegotiationNeeded();
            }
        });
        return sender;
    }

    public RtpSender addTrack(MediaStreamTrack track) {
        return addTrack(track, Collections.<String>emptyList());
    }

    public synchronized List<RtpSender> getSenders() {
        return new ArrayList<>(senders);
    }

    public synchronized List<RtpReceiver> getReceivers() {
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
                        List<MediaLine> lines = new ArrayList<>();
                        String[] kinds = {"audio", "video"};
                        for (int i = 0; i < kinds.length; i++) {
                            boolean send = hasLocalTrack(kinds[i]);
                            boolean receive = wantsToReceive(constraints, kinds[i], true);
                            if (!send && !wantsToReceive(constraints, kinds[i], false)) {
                                continue;
                            }
                            lines.add(new MediaLine(kinds[i], String.valueOf(lines.size()), 9, direction(send, receive)));
                        }
                        description = buildSdp(lines, true);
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
                        List<MediaLine> lines = new ArrayList<>();
                        for (MediaLine offered : parseSdp(remoteDescription.description)) {
                            boolean send = hasLocalTrack(offered.kind) && offered.receives();
                            boolean receive = offered.sends() && !"false".equals(receiveConstraint(constraints, offered.kind));
                            lines.add(new MediaLine(offered.kind, offered.mid, offered.port == 0 ? 0 : 9, direction(send, receive)));
                        }
                        description = buildSdp(lines, false);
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
                List<MediaLine> lines = parseSdp(sdp.description);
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

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (remoteDescription == null || signalingState == SignalingState.CLOSED) {
                return false;
            }
            remoteCandidates.add(candidate);
        }
        return true;
    }

    public boolean removeIceCandidates(IceCandidate[] candidates) {
        synchronized (this) {
            remoteCandidates.removeAll(Arrays.asList(candidates));
        }
        return true;
    }

    // ---- state ----

    public synchronized SignalingState signalingState() {
        return signalingState;
    }

    public synchronized IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    public synchronized IceGatheringState iceGatheringState() {
        return iceGatheringState;
    }

    public synchronized PeerConnectionState connectionState() {
        return connectionState;
    }

    /** Made-up counters of the received (and sent) streams: one "ssrc" report per track. */
    public boolean getStats(final StatsObserver statsObserver, final MediaStreamTrack track) {
        signal(new Runnable() {
            @Override
            public void run() {
                List<StatsReport> reports = new ArrayList<>();
                double now = System.currentTimeMillis();
                synchronized (PeerConnection.this) {
                    long connectedMs = connectedAt == 0 ? 0 : System.currentTimeMillis() - connectedAt;
                    for (RtpReceiver receiver : receivers) {
                        MediaStreamTrack received = receiver.track();
                        if (track != null && track != received) {
                            continue;
                        }
                        boolean video = MediaStreamTrack.VIDEO_TRACK_KIND.equals(received.kind());
                        long bytes = connectedMs * (video ? VIDEO_BYTES_PER_MS : AUDIO_BYTES_PER_MS);
                        List<StatsReport.Value> values = new ArrayList<>();
                        values.add(new StatsReport.Value("mediaType", received.kind()));
                        values.add(new StatsReport.Value("googTrackId", received.id()));
                        values.add(new StatsReport.Value("bytesReceived", String.valueOf(bytes)));
                        values.add(new StatsReport.Value("packetsReceived", String.valueOf(bytes / 1000)));
                        values.add(new StatsReport.Value("packetsLost", "0"));
                        if (video) {
                            values.add(new StatsReport.Value("googFrameWidthReceived", String.valueOf(connectedAt == 0 ? 0 : REMOTE_FRAME_WIDTH)));
                            values.add(new StatsReport.Value("googFrameHeightReceived", String.valueOf(connectedAt == 0 ? 0 : REMOTE_FRAME_HEIGHT)));
                        }
                        reports.add(new StatsReport("ssrc_" + received.id() + "_recv", "ssrc", now, values.toArray(new StatsReport.Value[0])));
                    }
                    for (MediaStreamTrack sent : localTracks()) {
                        if (track != null && track != sent) {
                            continue;
                        }
                        boolean video = MediaStreamTrack.VIDEO_TRACK_KIND.equals(sent.kind());
                        long bytes = connectedMs * (video ? VIDEO_BYTES_PER_MS : AUDIO_BYTES_PER_MS);
                        reports.add(new StatsReport("ssrc_" + sent.id() + "_send", "ssrc", now, new StatsReport.Value[] {
                                new StatsReport.Value("mediaType", sent.kind()),
                                new StatsReport.Value("googTrackId", sent.id()),
                                new StatsReport.Value("bytesSent", String.valueOf(sent.enabled() ? bytes : 0))}));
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
            connectionState = PeerConnectionState.CLOSED;
            connectedAt = 0;
            stream = remoteStream;
            remoteStream = null;
            receivers.clear();
        }
        if (stream != null) {
            stream.dispose();
        }
    }

    public void dispose() {
        close();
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
        for (RtpSender sender : senders) {
            if (sender.track() != null) {
                tracks.add(sender.track());
            }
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
            List<MediaLine> lines = parseSdp(localDescription.description);
            mid = lines.isEmpty() ? "0" : lines.get(0).mid;
        }
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        int port = 40000 + RANDOM.nextInt(20000);
        observer.onIceCandidate(new IceCandidate(mid, 0, "candidate:" + (1000000000L + RANDOM.nextInt(1000000000))
                + " 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0 ufrag " + iceUfrag + " network-id 1"));
        observer.onIceCandidate(new IceCandidate(mid, 0, "candidate:" + (1000000000L + RANDOM.nextInt(1000000000))
                + " 1 tcp 1518280447 127.0.0.1 9 typ host tcptype active generation 0 ufrag " + iceUfrag + " network-id 1"));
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
            connectionState = PeerConnectionState.CONNECTING;
        }
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onConnectionChange(PeerConnectionState.CONNECTING);
        synchronized (this) {
            if (signalingState == SignalingState.CLOSED) {
                return;
            }
            iceConnectionState = IceConnectionState.CONNECTED;
            connectionState = PeerConnectionState.CONNECTED;
            connectedAt = System.currentTimeMillis();
        }
        observer.onIceConnectionReceivingChange(true);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
        // media flows once connected: each received video track shows its first frame
        for (RtpReceiver receiver : getReceivers()) {
            if (receiver.track() instanceof VideoTrack) {
                ((VideoTrack) receiver.track()).deliver(new VideoFrame(REMOTE_FRAME_WIDTH, REMOTE_FRAME_HEIGHT, 0, System.nanoTime()));
            }
        }
    }

    /** A track for each kind the remote side sends; the remote video shows a frame once connected. */
    private void addRemoteTracks(List<MediaLine> lines, String streamId) {
        List<RtpReceiver> added = new ArrayList<>();
        MediaStream stream;
        boolean newStream = false;
        synchronized (this) {
            for (MediaLine line : lines) {
                if (line.port == 0 || !line.sends() || hasReceiver(line.kind)) {
                    continue;
                }
                if (remoteStream == null) {
                    remoteStream = new MediaStream(streamId);
                    newStream = true;
                }
                MediaStreamTrack track;
                if ("video".equals(line.kind)) {
                    VideoTrack videoTrack = new VideoTrack(line.kind + "_" + line.mid);
                    if (connectedAt != 0) {
                        videoTrack.deliver(new VideoFrame(REMOTE_FRAME_WIDTH, REMOTE_FRAME_HEIGHT, 0, System.nanoTime()));
                    }
                    remoteStream.addTrack(videoTrack);
                    track = videoTrack;
                } else if ("audio".equals(line.kind)) {
                    AudioTrack audioTrack = new AudioTrack(line.kind + "_" + line.mid);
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

    /** The remote stream's id: the first a=msid (or ssrc msid) in the SDP, else "default". */
    private static String streamIdOf(String sdp) {
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("a=msid:")) {
                return line.substring(7).trim().split(" ")[0];
            }
            int at = line.indexOf(" msid:");
            if (line.startsWith("a=ssrc:") && at > 0) {
                return line.substring(at + 6).trim().split(" ")[0];
            }
        }
        return "default";
    }

    private static class MediaLine {
        final String kind;
        final String mid;
        final int port;
        final String direction;

        MediaLine(String kind, String mid, int port, String direction) {
            this.kind = kind;
            this.mid = mid;
            this.port = port;
            this.direction = direction;
        }

        boolean sends() {
            return "sendrecv".equals(direction) || "sendonly".equals(direction);
        }

        boolean receives() {
            return "sendrecv".equals(direction) || "recvonly".equals(direction);
        }
    }

    /** The m-lines of SDP text: kind, port, a=mid (else its index) and direction (default sendrecv). */
    private static List<MediaLine> parseSdp(String sdp) {
        List<MediaLine> lines = new ArrayList<>();
        String kind = null;
        String mid = null;
        int port = 0;
        String direction = "sendrecv";
        for (String line : (sdp + "\nm=end 0 x").split("\r?\n")) {
            if (line.startsWith("m=")) {
                if (kind != null) {
                    lines.add(new MediaLine(kind, mid == null ? String.valueOf(lines.size()) : mid, port, direction));
                }
                String[] parts = line.substring(2).split(" ");
                kind = parts[0];
                try {
                    port = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
                } catch (NumberFormatException e) {
                    port = 0;
                }
                mid = null;
                direction = "sendrecv";
            } else if (kind != null && line.startsWith("a=mid:")) {
                mid = line.substring(6).trim();
            } else if (kind != null && (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly") || line.equals("a=inactive"))) {
                direction = line.substring(2);
            }
        }
        return lines;
    }

    private String buildSdp(List<MediaLine> lines, boolean offer) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n");
        sdp.append("o=- ").append(sessionId).append(' ').append(sessionVersion++).append(" IN IP4 127.0.0.1\r\n");
        sdp.append("s=-\r\n");
        sdp.append("t=0 0\r\n");
        if (!lines.isEmpty()) {
            sdp.append("a=group:BUNDLE");
            for (MediaLine line : lines) {
                if (line.port != 0) {
                    sdp.append(' ').append(line.mid);
                }
            }
            sdp.append("\r\n");
        }
        String streamId = localStreams.isEmpty() ? (senders.isEmpty() ? "" : "stream") : localStreams.get(0).getId();
        sdp.append("a=msid-semantic: WMS").append(streamId.isEmpty() ? "" : " " + streamId).append("\r\n");
        for (MediaLine line : lines) {
            boolean video = "video".equals(line.kind);
            int payload = video ? 96 : 111;
            sdp.append("m=").append(line.kind).append(' ').append(line.port).append(" UDP/TLS/RTP/SAVPF ").append(payload).append("\r\n");
            sdp.append("c=IN IP4 0.0.0.0\r\n");
            sdp.append("a=rtcp:9 IN IP4 0.0.0.0\r\n");
            sdp.append("a=ice-ufrag:").append(iceUfrag).append("\r\n");
            sdp.append("a=ice-pwd:").append(icePwd).append("\r\n");
            sdp.append("a=ice-options:trickle\r\n");
            sdp.append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n");
            sdp.append("a=setup:").append(offer ? "actpass" : "active").append("\r\n");
            sdp.append("a=mid:").append(line.mid).append("\r\n");
            sdp.append("a=").append(line.direction).append("\r\n");
            sdp.append("a=rtcp-mux\r\n");
            if (video) {
                sdp.append("a=rtpmap:96 VP8/90000\r\n");
                sdp.append("a=rtcp-fb:96 nack\r\n");
                sdp.append("a=rtcp-fb:96 nack pli\r\n");
            } else {
                sdp.append("a=rtpmap:111 opus/48000/2\r\n");
                sdp.append("a=fmtp:111 minptime=10;useinbandfec=1\r\n");
            }
            if ("sendrecv".equals(line.direction) || "sendonly".equals(line.direction)) {
                for (MediaStreamTrack track : localTracks()) {
                    if (track.kind().equals(line.kind)) {
                        long ssrc = 1 + (track.id().hashCode() & 0x7fffffffL);
                        sdp.append("a=ssrc:").append(ssrc).append(" cname:").append(iceUfrag).append("\r\n");
                        sdp.append("a=ssrc:").append(ssrc).append(" msid:").append(streamId.isEmpty() ? "stream" : streamId).append(' ').append(track.id()).append("\r\n");
                        break;
                    }
                }
            }
        }
        return sdp.toString();
    }

    private static String randomText(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return text.toString();
    }

    private static String randomFingerprint() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            if (i > 0) {
                text.append(':');
            }
            text.append(String.format(Locale.US, "%02X", RANDOM.nextInt(256)));
        }
        return text.toString();
    }
}
