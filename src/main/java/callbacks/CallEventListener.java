package callbacks;

/**
 * Events of a call's media sessions (the Janus controllers and PeerSession), reported to the screen
 * that owns them: the offline call screens and the live room.
 */
public interface CallEventListener {
    /**
     * The controller's handle is attached to its Janus plugin.
     */
    void onPluginAttached();

    /**
     * The remote stream is there and renders.
     */
    void onStreamReady();

    /**
     * The plugin reported the stream stopped; the controller has already stopped itself.
     */
    void onStreamStopped();

    /**
     * The local publisher joined its Janus room; the screen tells its socket with room_joined.
     */
    void sendRoomJoined(long publisherId);

    /**
     * The own stream is published; the screen sends watchStream with the watching handle's ids
     * (CallState), so that the server starts the streamer's stream on that handle.
     */
    void sendWatchStream();
}
