package janus;

import java.util.List;

/**
 * What a JanusClient asks of its owner: the server's WebSocket address and ICE servers, and the
 * connection's events.
 */
public interface PlayerCallbacks {
    /**
     * The session exists; plugins can be attached.
     */
    void onConnected();

    /**
     * Whether IPv6 ICE candidates are sent to the server.
     */
    Boolean isIpv6Enabled();

    String getServerUrl();

    /**
     * The ICE servers (PeerConnection.IceServer) of the peer connections.
     */
    List getServerList();

    /**
     * Receives a failure as text.
     */
    void onError(String e);

    /**
     * Events fetched per long poll on the HTTP transport; the WebSocket transport does not poll.
     */
    Integer getMaxPollEvents();

    /**
     * Reports that the client's session is gone.
     */
    void onDestroy();
}
