/*
 * Stand-in for the WebRTC engine (org.webrtc): the real library is a native media engine that
 * cannot load here. Written for this project from its callers; no media flows.
 */
package org.webrtc;

/** The same two stand-in cameras as Camera2Enumerator: "0" (back) and "1" (front). */
public class Camera1Enumerator extends Camera2Enumerator {
    public Camera1Enumerator(boolean captureToTexture) {
        super(null);
    }
}
