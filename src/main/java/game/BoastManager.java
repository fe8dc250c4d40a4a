package game;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The boast dice link of one viewer in one room: a WebSocket that relays the game's text messages
 * (boast_init, boast_catch) between the room's members. A viewer has one link: connecting a new
 * one releases the one before. A dropped link is reported, and after RETRY_DELAY the owner is told
 * to connect a new one.
 */
public class BoastManager {
    /**
     * The relay's address; the room and the viewer's uuid go in the query.
     */
    public static String socketUrl = "wss://live.example/boast";
    private static final long RETRY_DELAY = 5000L;
    /**
     * The one link that delivers messages, shared across all instances.
     */
    private static BoastManager current;

    /**
     * What the link tells its owner.
     */
    public interface BoastCallback {
        /**
         * A message from another member of the room.
         */
        void onDataChannelMessage(String message);

        /**
         * The link dropped; state is the close code, -1 for a failure.
         */
        void onNetworkDegraded(int state);

        /**
         * Time to connect a new link after a drop.
         */
        void onNetworkRecovered();
    }

    private final int uuid;
    private final int roomId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BoastCallback callback;
    private WebSocket socket;
    private boolean released = false;

    public BoastManager(Context context, int uuid, int roomId) {
        this.uuid = uuid;
        this.roomId = roomId;
    }

    public void connect(BoastCallback callback) {
        this.callback = callback;
        // The earlier link is released before this one takes over, so two links never both deliver
        // messages.
        if (current != null && current != this) {
            current.release();
        }
        current = this;
        Request request = new Request.Builder().url(socketUrl + "?room=" + roomId + "&uuid=" + uuid).build();
        OkHttpClient client = new OkHttpClient();
        socket = client.newWebSocket(request, new BoastSocketListener());
        // Only the dispatcher's executor is shut down; the WebSocket started just before keeps
        // running.
        client.dispatcher().executorService().shutdown();
    }

    public void sendMessage(String message) {
        // A local copy is read once, so a null check and send see the same socket.
        WebSocket ws = socket;
        if (ws != null) {
            ws.send(message);
        }
    }

    public void release() {
        // Set before closing, so messages and the close events that follow are ignored and no
        // retry is scheduled.
        released = true;
        // Cancels a pending retry.
        handler.removeCallbacksAndMessages(null);
        WebSocket ws = socket;
        if (ws != null) {
            ws.close(1000, "release");
        }
    }

    private void onDropped(int state) {
        if (released) {
            return;
        }
        // Both onClosing and onFailure can arrive for one drop; this flag makes a link report at
        // most one drop and schedule one retry.
        released = true;
        // This runs on the socket's thread; onNetworkRecovered runs on the main thread.
        callback.onNetworkDegraded(state);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onNetworkRecovered();
            }
        }, RETRY_DELAY);
    }

    private final class BoastSocketListener extends WebSocketListener {
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            if (!released) {
                callback.onDataChannelMessage(text);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answering the close with 1000 completes the close handshake.
            webSocket.close(1000, null);
            onDropped(code);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            Log.e("BoastManager", "boast link failure " + t);
            onDropped(-1);
        }
    }
}
