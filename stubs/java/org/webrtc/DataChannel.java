/*
 * Stand-in for the WebRTC engine (org.webrtc): the real library is a native media engine that
 * cannot load here. Written for this project from its callers; no media flows.
 */
package org.webrtc;

/** A data channel the remote side could open; the stand-in never opens one. */
public class DataChannel {
    private final String label;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public void close() {
    }

    public void dispose() {
    }
}
