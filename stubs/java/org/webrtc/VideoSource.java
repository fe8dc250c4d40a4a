/*
 * Stand-in for the WebRTC engine (org.webrtc): the real library is a native media engine that
 * cannot load here. Written for this project from its callers; no media flows.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Hands what its capturer captures to every track made from it. */
public class VideoSource extends MediaSource {
    private final List<VideoTrack> tracks = new ArrayList<>();
    private VideoFrame lastFrame;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onFrameCaptured(VideoFrame frame) {
            List<VideoTrack> copy;
            synchronized (tracks) {
                lastFrame = frame;
                copy = new ArrayList<>(tracks);
            }
            for (VideoTrack track : copy) {
                track.deliver(frame);
            }
        }
    };

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    void addTrack(VideoTrack track) {
        VideoFrame frame;
        synchronized (tracks) {
            tracks.add(track);
            frame = lastFrame;
        }
        if (frame != null) {
            track.deliver(frame);
        }
    }

    @Override
    public void dispose() {
        synchronized (tracks) {
            tracks.clear();
        }
        super.dispose();
    }
}
