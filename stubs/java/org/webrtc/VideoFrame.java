/*
 * Stand-in for the WebRTC engine (org.webrtc): the real library is a native media engine that
 * cannot load here. Written for this project from its callers; no media flows.
 */
package org.webrtc;

/** One video frame: only its size (no pixels). */
public class VideoFrame {
    /**
     * No rotation or timestamp, unlike the real frame.
     */
    final int width;
    final int height;

    VideoFrame(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
