/*
 * Stand-in for the WebRTC engine (org.webrtc): the real library is a native media engine that
 * cannot load here. Written for this project from its callers; no media flows.
 */
package org.webrtc;

/** The shared drawing context renderers and capturers are given. Holds nothing here. */
public class EglBase {
    /** The context handed to renderers, encoders and SurfaceTextureHelper. */
    public interface Context {
    }

    private final Context context = new Context() {
    };
    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}
