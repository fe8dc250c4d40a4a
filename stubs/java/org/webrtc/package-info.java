/*
 * Stand-in for the WebRTC engine (org.webrtc): the real library is a native media engine that
 * cannot load here. Written for this project from its callers; no media flows.
 */
/**
 * Stand-in for the WebRTC engine. What it does:
 * <ul>
 * <li>PeerConnectionFactory makes peer connections, local media streams, audio/video sources and
 * tracks; a camera capturer (Camera1Enumerator/Camera2Enumerator) hands its source one made-up
 * frame when capture starts.</li>
 * <li>PeerConnection.createOffer/createAnswer make plain, valid SDP text (StandInSdp, which the
 * server stand-in's Janus gateway uses too; one m-line per kind: audio opus, video VP8) whose directions follow the local tracks, the OfferToReceive*
 * constraints and the remote offer. setLocalDescription gathers two made-up host ICE candidates
 * (Observer.onIceCandidate, then gathering COMPLETE). Once both descriptions are set the
 * connection reports CHECKING/CONNECTED, and every media kind the remote side sends arrives as
 * a remote MediaStream (onAddStream, onAddTrack) whose video track shows one frame to its sinks
 * once connected.</li>
 * <li>Callbacks of SdpObserver and PeerConnection.Observer run on one signaling thread, as in the
 * engine; SurfaceViewRenderer draws and reports its frames on the main thread.</li>
 * <li>getStats(StatsObserver, track) reports an "ssrc" report with bytesReceived growing at a
 * steady rate while connected and the received frame size.</li>
 * </ul>
 */
package org.webrtc;
