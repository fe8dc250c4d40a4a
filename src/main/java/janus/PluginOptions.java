package janus;

import org.webrtc.VideoCapturer;

/**
 * The media of one offer or answer: what is sent (the microphone, the video of a capturer) and
 * what is received.
 */
public class PluginOptions {
    /**
     * By default the options send the microphone and receive audio and video. No video is sent
     * until setVideo is called. Sending also needs the client's own audio or video to be enabled.
     */
    private boolean sendAudio = true;
    private boolean receiveAudio = true;
    private boolean receiveVideo = true;
    private VideoCapturer video;

    public void setSendAudio(boolean sendAudio) {
        this.sendAudio = sendAudio;
    }

    public void setReceiveAudio(boolean receiveAudio) {
        this.receiveAudio = receiveAudio;
    }

    public void setReceiveVideo(boolean receiveVideo) {
        this.receiveVideo = receiveVideo;
    }

    /**
     * The capturer whose video is sent; null sends no video.
     */
    public void setVideo(VideoCapturer video) {
        this.video = video;
    }

    public boolean getSendAudio() {
        return sendAudio;
    }

    public boolean getReceiveAudio() {
        return receiveAudio;
    }

    public boolean getReceiveVideo() {
        return receiveVideo;
    }

    public VideoCapturer getVideo() {
        return video;
    }
}
