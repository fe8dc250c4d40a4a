/*
 * Stand-in for the WebRTC engine (org.webrtc): the real library is a native media engine that
 * cannot load here. Written for this project from its callers; no media flows.
 */
package org.webrtc;

import android.content.Context;

/**
 * The camera of Camera1Enumerator and Camera2Enumerator: "0" faces back, "1" faces front. Starting
 * capture gives the source one frame of the asked size; switching flips the facing.
 */
class StandInCamera implements CameraVideoCapturer {
    static final String[] DEVICE_NAMES = {"0", "1"};

    private String deviceName;
    private CapturerObserver observer;
    private boolean capturing;
    private int width = 640;
    private int height = 480;

    StandInCamera(String deviceName) {
        this.deviceName = deviceName;
    }

    static boolean isFront(String deviceName) {
        return "1".equals(deviceName);
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        observer = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        capturing = true;
        if (observer != null) {
            observer.onFrameCaptured(new VideoFrame(width, height));
        }
    }

    @Override
    public void stopCapture() {
        capturing = false;
    }

    @Override
    public void dispose() {
        stopCapture();
        observer = null;
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        // switchEventsHandler is never told here, while the real capturer reports the switch's
        // outcome to it.
        deviceName = isFront(deviceName) ? "0" : "1";
        if (capturing && observer != null) {
            observer.onFrameCaptured(new VideoFrame(width, height));
        }
    }
}
