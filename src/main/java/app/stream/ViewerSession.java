package app.stream;

import callbacks.CallEventListener;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import okhttp3.WebSocket;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;

/**
 * The viewer's own camera and microphone in a live room (the 1:1 session): published to a Janus
 * video room once start is called, shown in the local preview. Joining reports the publisher id
 * (sendRoomJoined); the room socket given to start hears stopMemberStream when the gateway fails.
 * The streamer's stream is watched by the room's JanusController.
 */
public class ViewerSession extends PeerSession {
    private final LocalMedia controller = new LocalMedia();

    public ViewerSession(SurfaceViewRenderer localView, SurfaceViewRenderer remoteView) {
        // With forCall false, attach and watchStream are not reported, and AppConfig's proxy URL
        // is used.
        super(localView, remoteView, false);
    }

    /**
     * Sets up the media and picks the front camera; nothing is sent before start.
     */
    public boolean init(Context c, boolean audio, boolean video, boolean hwAcceleration, CallEventListener listener) {
        // Unlike start, the camera is picked whenever video is asked for, whether the preview is
        // visible or not.
        return setUp(c, audio, video, hwAcceleration, listener, video);
    }

    /**
     * Connects and publishes; socket is the room socket.
     */
    public void start(WebSocket socket) {
        // The socket is attached before connecting, so a gateway error during the connect already
        // reaches it.
        attachSocket(socket);
        connect();
    }

    public LocalMedia getController() {
        return controller;
    }

    /**
     * Leaves the gateway: the publishing peer connection is closed and no more events reach the
     * listener.
     */
    public void close() {
        // The camera keeps its capturer; LocalMedia.release stops it.
        disconnect();
    }

    /**
     * The published media: the microphone and camera tracks can be switched off and on; a camera
     * switched off stops capturing after STOP_DELAY unless it is switched on again before.
     */
    public class LocalMedia {
        private static final long STOP_DELAY = 3000L;
        /**
         * The delayed stop runs on the main thread.
         */
        public final Handler handler = new Handler(Looper.getMainLooper());
        public final Runnable stopRunnable = new Runnable() {
            @Override
            public void run() {
                if (videoCapturer != null && capturing) {
                    try {
                        videoCapturer.stopCapture();
                    } catch (InterruptedException ignore) {}
                    capturing = false;
                }
            }
        };
        /**
         * Starts true because capture is treated as running after setup. This keeps enableCamera
         * from restarting it.
         */
        private boolean capturing = true;

        public void enableMic() {
            if (localAudioTrack != null) {
                localAudioTrack.setEnabled(true);
            }
        }

        public void disableMic() {
            if (localAudioTrack != null) {
                localAudioTrack.setEnabled(false);
            }
        }

        public void enableCamera() {
            // Cancelling the pending stop first means a quick off and on never stops capture.
            handler.removeCallbacks(stopRunnable);
            if (videoCapturer != null && !capturing) {
                // Restarts at 640x480 and 30 fps.
                videoCapturer.startCapture(640, 480, 30);
                capturing = true;
            }
            if (localVideoTrack != null) {
                localVideoTrack.setEnabled(true);
            }
        }

        public void disableCamera() {
            if (localVideoTrack != null) {
                localVideoTrack.setEnabled(false);
            }
            // Removing before posting means repeated calls restart the 3-second delay instead of
            // queueing several stops.
            handler.removeCallbacks(stopRunnable);
            handler.postDelayed(stopRunnable, STOP_DELAY);
        }

        public void switchCamera() {
            if (videoCapturer instanceof CameraVideoCapturer) {
                ((CameraVideoCapturer) videoCapturer).switchCamera(null);
            }
        }

        /**
         * Stops the camera for good.
         */
        public void release() {
            // stopVideoCapture sets videoCapturer to null, so a later stop or enableCamera does
            // nothing.
            handler.removeCallbacks(stopRunnable);
            if (videoCapturer != null) {
                stopVideoCapture();
            }
        }

        public void setPeerConnection(PeerConnection connection) {
            if (pluginHandle != null) {
                pluginHandle.setConnection(connection);
            }
        }
    }
}
