/*
 * Stand-in for the WebRTC engine (org.webrtc): the real library is a native media engine that
 * cannot load here. Written for this project from its callers; no media flows.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Hands each frame it gets to its sinks; a sink added later gets the last frame at once. */
public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new ArrayList<>();
    private VideoFrame lastFrame;

    VideoTrack(String id) {
        super(id, VIDEO_TRACK_KIND);
    }

    /**
     * A null sink is stored here, unlike WebRTC, which throws IllegalArgumentException.
     */
    public void addSink(VideoSink sink) {
        VideoFrame frame;
        synchronized (sinks) {
            if (sinks.contains(sink)) {
                return;
            }
            sinks.add(sink);
            frame = lastFrame;
        }
        if (frame != null && enabled()) {
            sink.onFrame(frame);
        }
    }

    @Override
    public boolean setEnabled(boolean enable) {
        boolean wasEnabled = enabled();
        super.setEnabled(enable);
        VideoFrame frame;
        synchronized (sinks) {
            frame = lastFrame;
        }
        if (enable && !wasEnabled && frame != null) {
            deliver(frame);
        }
        return true;
    }

    void deliver(VideoFrame frame) {
        List<VideoSink> copy;
        synchronized (sinks) {
            lastFrame = frame;
            copy = new ArrayList<>(sinks);
        }
        if (!enabled() || state() == State.ENDED) {
            return;
        }
        for (VideoSink sink : copy) {
            sink.onFrame(frame);
        }
    }

    @Override
    public void dispose() {
        synchronized (sinks) {
            sinks.clear();
        }
        super.dispose();
    }
}
