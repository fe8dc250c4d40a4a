// Stand-in for the app's socket servers, for this machine: one WebSocket server (Java-WebSocket) on
// 127.0.0.1 whose paths are the app's sockets: /liveroom (live rooms and offline calls, LiveRooms),
// /proxy (the Janus gateway, JanusGateway), /ws (the toy device) and /boast (the boast dice relay).
// Its threads only hand each event to the server's loop, which handles it with the Store locked.
package server;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class SocketServer extends WebSocketServer {
    private final StubServer server;
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    SocketServer(StubServer server, int port) throws Exception {
        // the Janus client asks for the subprotocol janus-protocol; the other sockets ask for none
        super(new InetSocketAddress("127.0.0.1", port), 2, List.<Draft>of(new Draft_6455(Collections.emptyList(),
                List.<IProtocol>of(new Protocol("janus-protocol"), new Protocol("")))));
        this.server = server;
        setReuseAddr(true);
        setDaemon(true);
        start();
        if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("WebSocket server did not start");
        if (startError != null) throw startError;
    }

    private static String path(WebSocket conn) {
        String d = conn.getResourceDescriptor();
        int q = d.indexOf('?');
        String p = q < 0 ? d : d.substring(0, q);
        return p.endsWith("/") && p.length() > 1 ? p.substring(0, p.length() - 1) : p;
    }

    private static Map<String, String> query(WebSocket conn) {
        Map<String, String> q = new LinkedHashMap<>();
        String d = conn.getResourceDescriptor();
        int i = d.indexOf('?');
        if (i >= 0) StubServer.parseQuery(d.substring(i + 1), q);
        return q;
    }

    /** The socket's kind by the last segment of its path. */
    private static String kind(WebSocket conn) {
        String p = path(conn);
        return p.substring(p.lastIndexOf('/') + 1);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String cookie = handshake.getFieldValue("Cookie");
        server.later(0, () -> {
            switch (kind(conn)) {
                case "liveroom": server.rooms.open(conn, cookie); break;
                case "proxy": break;
                case "ws": server.rooms.toyOpen(conn, query(conn)); break;
                case "boast": server.rooms.boastOpen(conn, query(conn)); break;
                default: conn.close(1008, "no such socket: " + path(conn));
            }
        });
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        server.later(0, () -> {
            switch (kind(conn)) {
                case "liveroom": server.rooms.message(conn, message); break;
                case "proxy": server.janus.message(conn, message); break;
                case "ws": server.rooms.toyMessage(conn, message); break;
                case "boast": server.rooms.boastMessage(conn, message); break;
                default:
            }
        });
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        server.later(0, () -> {
            switch (kind(conn)) {
                case "liveroom": server.rooms.closed(conn); break;
                case "proxy": server.janus.closed(conn); break;
                case "ws": server.rooms.toyClosed(conn); break;
                case "boast": server.rooms.boastClosed(conn); break;
                default:
            }
        });
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            startError = ex;
            started.countDown();
        } else System.out.println("[stub server] socket " + conn.getResourceDescriptor() + ": " + ex);
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
