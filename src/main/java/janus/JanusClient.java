/*
 * Keeps one WebSocket, one gateway session and a map of plugin handles keyed by handle id. Each
 * request goes out through send with a fresh random transaction id; a given Transaction is stored
 * under that id and called once with the matching success or error answer. The order is connect,
 * then onOpen sends create, then onCreated stores the session id, starts a 25-second keepalive and
 * calls onConnected; attach is meant to follow that. Gateway events carry a sender handle id and
 * are routed to that handle, and destroy closes the handles, the session and the socket.
 */
package janus;

import android.content.Context;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

import state.CallState;

/**
 * A client of the Janus gateway over its WebSocket transport (subprotocol "janus-protocol"): it
 * creates a session, keeps it alive, attaches plugin handles and routes the gateway's events to
 * them. The session and handle ids of an attached streaming handle are kept in CallState, where
 * the app reports them to its server (watchStream).
 */
public class JanusClient {
    private static final String TAG = "JanusClient";
    /**
     * One OkHttp client and one SecureRandom, shared by every instance.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();
    private static final SecureRandom random = new SecureRandom();

    private final PlayerCallbacks callbacks;
    /**
     * Pending answers by transaction id. It is read and changed under this object's lock, as are
     * handles, webSocket, sessionId, connected and keepAlive.
     */
    private final Map<String, Transaction> transactions = new HashMap<>();
    private final Map<Long, PluginHandle> handles = new HashMap<>();
    private WebSocket webSocket;
    private ScheduledExecutorService keepAlive;
    /**
     * 0 until create succeeds. send adds session_id only when this is non-zero, which is why the
     * create request goes out without one.
     */
    private long sessionId;
    private boolean connected = false;

    private Context context;
    private EglBase eglBase;
    private PeerConnectionFactory factory;
    private boolean audioEnabled = true;
    private boolean videoEnabled = true;

    /**
     * Called with the gateway's answer ("success" or "error") to one request.
     */
    interface Transaction {
        void onResponse(JSONObject response) throws JSONException;
    }

    public JanusClient(PlayerCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Sets up the media engine. audio and video say whether the handles of this client may send
     * the microphone and a camera; hwAcceleration picks the hardware video codecs.
     */
    public boolean initMedia(Context context, boolean audio, boolean video, boolean hwAcceleration) {
        try {
            // The application context is kept, not the caller's, so the client does not hold an
            // activity.
            this.context = context.getApplicationContext();
            audioEnabled = audio;
            videoEnabled = video;
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context.getApplicationContext())
                    .createInitializationOptions());
            eglBase = EglBase.create();
            // Both encoder flags follow hwAcceleration. Any failure in this block is logged and
            // returned as false rather than thrown.
            factory = PeerConnectionFactory.builder()
                    .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), hwAcceleration, hwAcceleration))
                    .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()))
                    .createPeerConnectionFactory();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "initMedia", e);
            return false;
        }
    }

    /**
     * Opens the WebSocket; once the gateway has created the session, onConnected is called.
     */
    public synchronized void connect() {
        // A second call while a socket exists does nothing; destroy sets it back to null so that a
        // later connect can open a new one.
        if (webSocket != null) {
            return;
        }
        Request request = new Request.Builder().url(callbacks.getServerUrl())
                .addHeader("Sec-WebSocket-Protocol", "janus-protocol").build();
        webSocket = httpClient.newWebSocket(request, new GatewayListener());
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /**
     * Attaches a handle of the handler's plugin; the handler's onAttached gets it.
     */
    public void attach(final StreamEventHandler handler) {
        JSONObject request = new JSONObject();
        try {
            request.put("janus", "attach");
            request.put("plugin", handler.getPluginType().getName());
        } catch (JSONException ignore) {}
        send(request, new Transaction() {
            @Override
            public void onResponse(JSONObject response) throws JSONException {
                // An error answer, for example for an unknown plugin name, goes to the handler,
                // not to the client callbacks.
                if (!response.getString("janus").equals("success")) {
                    handler.onError(errorText(response));
                    return;
                }
                long handleId = response.getJSONObject("data").getLong("id");
                PluginHandle handle = new PluginHandle(JanusClient.this, handleId, handler);
                synchronized (JanusClient.this) {
                    handles.put(handleId, handle);
                    // Only a streaming handle is published to CallState and SharedState.current;
                    // when several are attached, the last one wins.
                    if (handler.getPluginType() == PluginType.JANUS_STREAMING) {
                        CallState.sessionId = sessionId;
                        CallState.handleId = handleId;
                        SharedState.current = JanusClient.this;
                    }
                }
                // The handle is already in the map, so events sent to it from here on reach it.
                handler.onAttached(handle);
            }
        });
    }

    /**
     * Closes every peer connection, destroys the session and closes the WebSocket.
     */
    public void destroy() {
        List<PluginHandle> closing;
        synchronized (this) {
            // The map is copied and cleared under the lock and the handles are closed outside it,
            // so the loop never walks a map that is changing.
            closing = new ArrayList<>(handles.values());
            handles.clear();
            transactions.clear();
            if (keepAlive != null) {
                keepAlive.shutdownNow();
                keepAlive = null;
            }
        }
        for (PluginHandle handle : closing) {
            handle.close();
        }
        WebSocket socket;
        synchronized (this) {
            socket = webSocket;
            if (socket != null && connected) {
                // Built by hand and sent only after create had succeeded. Its answer is not
                // awaited, because the transactions were already cleared.
                socket.send("{\"janus\":\"destroy\",\"session_id\":" + sessionId + ",\"transaction\":\"" + newTransactionId() + "\"}");
            }
            webSocket = null;
            connected = false;
        }
        if (socket != null) {
            socket.close(1000, null);
        }
        // Called even when the client never connected.
        callbacks.onDestroy();
    }

    Context getContext() {
        return context;
    }

    PeerConnectionFactory getFactory() {
        return factory;
    }

    EglBase getEglBase() {
        return eglBase;
    }

    boolean isAudioEnabled() {
        return audioEnabled;
    }

    boolean isVideoEnabled() {
        return videoEnabled;
    }

    boolean isIpv6Enabled() {
        return callbacks.isIpv6Enabled();
    }

    @SuppressWarnings("unchecked")
    List<PeerConnection.IceServer> getIceServers() {
        List servers = callbacks.getServerList();
        // A copy is returned; a null list gives an empty one, meaning no ICE servers.
        return servers == null ? new ArrayList<PeerConnection.IceServer>() : new ArrayList<PeerConnection.IceServer>(servers);
    }

    /**
     * Sends a request of the session (and of a handle, when handle_id is in it); the answer goes
     * to transaction, when given.
     */
    void send(JSONObject request, Transaction transaction) {
        WebSocket socket;
        try {
            String id = newTransactionId();
            synchronized (this) {
                socket = webSocket;
                if (socket == null) {
                    // Without a socket the request is dropped, and its transaction is never
                    // called.
                    return;
                }
                if (sessionId != 0) {
                    request.put("session_id", sessionId);
                }
                request.put("transaction", id);
                // Keepalives pass null, so their answers find no entry and are ignored.
                if (transaction != null) {
                    transactions.put(id, transaction);
                }
            }
            // Sent outside the lock; OkHttp queues the text for the socket.
            socket.send(request.toString());
        } catch (JSONException e) {
            Log.e(TAG, "send", e);
        }
    }

    synchronized void removeHandle(long handleId) {
        handles.remove(handleId);
    }

    private static String newTransactionId() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder id = new StringBuilder();
        // Twelve picks from 62 characters give 62^12 possible ids.
        for (int i = 0; i < 12; i++) {
            id.append(chars.charAt(random.nextInt(chars.length())));
        }
        return id.toString();
    }

    static String errorText(JSONObject response) {
        JSONObject error = response.optJSONObject("error");
        // error.reason is preferred; an answer with no error object is returned whole as text.
        return error == null ? response.toString() : error.optString("reason", error.toString());
    }

    private void onCreated(JSONObject response) throws JSONException {
        if (!response.getString("janus").equals("success")) {
            callbacks.onError(errorText(response));
            return;
        }
        synchronized (this) {
            sessionId = response.getJSONObject("data").getLong("id");
            connected = true;
            keepAlive = Executors.newSingleThreadScheduledExecutor();
            // The first keepalive goes out 25 seconds after creation, then one every 25 seconds
            // until destroy stops the executor.
            keepAlive.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    JSONObject request = new JSONObject();
                    try {
                        request.put("janus", "keepalive");
                    } catch (JSONException ignore) {}
                    send(request, null);
                }
            }, 25, 25, TimeUnit.SECONDS);
        }
        // Called outside the lock, so the owner may call attach or send from inside it.
        callbacks.onConnected();
    }

    private void onGatewayMessage(JSONObject message) throws JSONException {
        String kind = message.getString("janus");
        String transactionId = message.optString("transaction", null);
        // Only a success or error carrying a transaction id ends a transaction. An id with no
        // entry, for example one cleared by destroy, is dropped.
        if ((kind.equals("success") || kind.equals("error")) && transactionId != null) {
            Transaction transaction;
            synchronized (this) {
                transaction = transactions.remove(transactionId);
            }
            if (transaction != null) {
                transaction.onResponse(message);
            }
            return;
        }
        PluginHandle handle;
        synchronized (this) {
            if (kind.equals("event") && transactionId != null) {
                // the event that follows the "ack" of a plugin message ends its transaction
                transactions.remove(transactionId);
            }
            // sender is the handle id; a message without one looks up 0.
            handle = handles.get(message.optLong("sender"));
        }
        // timeout means the gateway dropped the session: connected goes false and the error is
        // reported, while the socket and keepalive are left as they are.
        if (kind.equals("timeout")) {
            synchronized (this) {
                connected = false;
            }
            callbacks.onError("session timeout");
        } else if (handle == null) {
            // An ack without a known sender is expected, so it is not logged.
            if (!kind.equals("ack")) {
                Log.e(TAG, "unhandled " + message);
            }
        } else if (kind.equals("event")) {
            // The plugin's own payload sits under plugindata.data; jsep is passed as null when the
            // event has none.
            JSONObject data = message.getJSONObject("plugindata").getJSONObject("data");
            handle.onEvent(data, message.optJSONObject("jsep"));
        } else if (kind.equals("trickle")) {
            handle.onRemoteCandidate(message.getJSONObject("candidate"));
        } else if (kind.equals("detached")) {
            // Removed before onDetached so the handle gets no further events.
            removeHandle(handle.getId());
            handle.onDetached();
        } else {
            // webrtcup, media, slowlink, hangup
            Log.e(TAG, kind + " " + message);
        }
    }

    private final class GatewayListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            JSONObject request = new JSONObject();
            try {
                // Created while sessionId is still 0, so send adds no session_id to it.
                request.put("janus", "create");
            } catch (JSONException ignore) {}
            send(request, new Transaction() {
                @Override
                public void onResponse(JSONObject response) throws JSONException {
                    onCreated(response);
                }
            });
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                onGatewayMessage(new JSONObject(text));
            } catch (JSONException e) {
                Log.e(TAG, "bad message " + text, e);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the server's close. Only connected changes; no error is reported.
            webSocket.close(1000, null);
            synchronized (JanusClient.this) {
                connected = false;
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            synchronized (JanusClient.this) {
                connected = false;
            }
            // String.valueOf turns a null message into "null" rather than failing.
            callbacks.onError(String.valueOf(t.getMessage()));
        }
    }
}
