/*
 * Stand-in for the WebRTC engine (org.webrtc): the real library is a native media engine that
 * cannot load here. Written for this project from its callers; no media flows.
 */
package org.webrtc;

/** Where a capturer would put its camera frames. */
public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {
    }

    /**
     * Starts no thread and makes no texture, unlike the real helper.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
    }
}
