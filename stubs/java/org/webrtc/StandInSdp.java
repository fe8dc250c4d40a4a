/*
 * Stand-in for the WebRTC engine (org.webrtc): the real library is a native media engine that
 * cannot load here. Written for this project from its callers; no media flows.
 */
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Not a WebRTC class: the SDP text that PeerConnection and the server stand-in's Janus gateway make
 * and read. One m-line per kind (audio opus, video VP8), BUNDLE, trickle ICE and one host candidate
 * on 127.0.0.1.
 */
public final class StandInSdp {
    static final SecureRandom RANDOM = new SecureRandom();

    private StandInSdp() {
    }

    /** {kind, mid, direction, port} of each m-line: mid from a=mid (else its index), direction sendrecv unless given. */
    public static List<String[]> mLines(String sdp) {
        List<String[]> lines = new ArrayList<>();
        String[] current = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String[] parts = line.substring(2).split(" ");
                current = new String[] {parts[0], String.valueOf(lines.size()), "sendrecv", parts.length > 1 ? parts[1] : "9"};
                lines.add(current);
            } else if (current != null && line.startsWith("a=mid:")) {
                current[1] = line.substring(6).trim();
            } else if (current != null && (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly") || line.equals("a=inactive"))) {
                current[2] = line.substring(2);
            }
        }
        return lines;
    }

    public static boolean sends(String direction) {
        return direction.equals("sendrecv") || direction.equals("sendonly");
    }

    /** SDP text of lines {kind, mid, direction ("rejected": port 0)}; sending lines carry an ssrc and msid of streamId. */
    public static String sdp(boolean offer, List<String[]> lines, String streamId) {
        String pwd = String.format(Locale.US, "%016x%016x", RANDOM.nextLong(), RANDOM.nextLong());
        StringBuilder fingerprint = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            fingerprint.append(i == 0 ? "" : ":").append(String.format(Locale.US, "%02X", RANDOM.nextInt(256)));
        }
        int port = 20000 + RANDOM.nextInt(20000);
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\no=- ").append(RANDOM.nextLong() & Long.MAX_VALUE).append(" 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE");
        for (String[] line : lines) {
            if (!line[2].equals("rejected")) {
                sdp.append(' ').append(line[1]);
            }
        }
        sdp.append("\r\na=ice-options:trickle\r\na=msid-semantic: WMS ").append(streamId).append("\r\n");
        for (String[] line : lines) {
            boolean video = line[0].equals("video");
            String payload = video ? "96" : "111";
            if (line[2].equals("rejected")) {
                sdp.append("m=").append(line[0]).append(" 0 UDP/TLS/RTP/SAVPF ").append(payload).append("\r\nc=IN IP4 127.0.0.1\r\n");
                sdp.append("a=mid:").append(line[1]).append("\r\na=inactive\r\n");
                continue;
            }
            sdp.append("m=").append(line[0]).append(' ').append(port).append(" UDP/TLS/RTP/SAVPF ").append(payload).append("\r\n");
            sdp.append("c=IN IP4 127.0.0.1\r\n");
            sdp.append("a=").append(line[2]).append("\r\n");
            sdp.append("a=mid:").append(line[1]).append("\r\n");
            sdp.append("a=rtcp-mux\r\n");
            sdp.append("a=ice-ufrag:").append(pwd, 0, 8).append("\r\n");
            sdp.append("a=ice-pwd:").append(pwd).append("\r\n");
            sdp.append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n");
            sdp.append("a=setup:").append(offer ? "actpass" : "active").append("\r\n");
            if (video) {
                sdp.append("a=rtpmap:96 VP8/90000\r\na=rtcp-fb:96 nack\r\na=rtcp-fb:96 nack pli\r\n");
            } else {
                sdp.append("a=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10;useinbandfec=1\r\n");
            }
            if (sends(line[2])) {
                long ssrc = 1 + RANDOM.nextInt(Integer.MAX_VALUE);
                String trackId = streamId + (video ? "v" : "a");
                sdp.append("a=msid:").append(streamId).append(' ').append(trackId).append("\r\n");
                sdp.append("a=ssrc:").append(ssrc).append(" cname:").append(streamId).append("\r\n");
                sdp.append("a=ssrc:").append(ssrc).append(" msid:").append(streamId).append(' ').append(trackId).append("\r\n");
            }
            sdp.append("a=candidate:1 1 udp 2015363327 127.0.0.1 ").append(port).append(" typ host\r\na=end-of-candidates\r\n");
        }
        return sdp.toString();
    }
}
