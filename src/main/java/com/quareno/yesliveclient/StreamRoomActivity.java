/*
 * Joins a live room as a viewer: onCreate builds the header, chat and gift views and opens the
 * room socket, whose frames go to handleMessage on the main thread. The server's "ready" gets one
 * ViewerVerify, and "PuberPortrait" creates the JanusController, whose plugin attachment calls
 * back to send watchStream; the first rendered frame then reports StreamReady. A gift picked in
 * GiftAdapter goes through showGiftConfirmDialog to ServerApi.sendGift, which answers on
 * onSendSucceeded or onSendFailed. PuberLeave, a server close or a stopped stream finish the
 * screen, and onDestroy tears down the socket, the stream and the renderer.
 */
package com.quareno.yesliveclient;

import app.adapter.ChatroomAdapter;
import app.adapter.GiftAdapter;
import app.config.AppConfig;
import app.stream.JanusController;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import callbacks.CallEventListener;

import com.bumptech.glide.Glide;
import com.quareno.yesliveclient.domain.Chatroom;
import com.quareno.yesliveclient.domain.GiftObj;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import network.ServerApi;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

import state.CallState;

/**
 * Viewer screen for the room of a streamer whose id is at most 10000, in mode "9" (free), "8"
 * (multi-point) or "7" (private). It talks to the room socket, plays the streamer's stream through
 * JanusController, lists the chat and sends gifts with a message (code 9).
 */
public class StreamRoomActivity extends AppCompatActivity implements CallEventListener {
    // StreamRoomActivityHougong reads these too, also when this room has never been opened
    public static int displayWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
    /**
     * Resources.getSystem measures the whole display; onCreate replaces both values with this
     * window's metrics.
     */
    public static int displayHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
    /**
     * The gift list of the rooms (code 6), filled by ServerApi.fetchGiftList.
     */
    public static List giftList = new ArrayList();
    /**
     * Gift name to picture and gift name to animation, filled by ServerApi.fetchGiftImages.
     */
    public Map giftCache = new HashMap();
    public Map giftAnimations = new HashMap();

    private String streamerId;
    private WebSocket webSocket;
    private JanusController streamController;
    private EglBase eglBase;
    private SurfaceViewRenderer streamView;
    private ListView chatList;
    private ChatroomAdapter chatAdapter;
    private List<Chatroom> chatItems = new ArrayList<>();
    private EditText chatInput;
    private GridView giftGrid;
    private ImageView giftImage;
    private TextView pointsText;
    /**
     * Guards ViewerVerify so that it is sent once, even if the server repeats "ready".
     */
    private boolean verified = false;
    /**
     * OkHttp delivers socket frames on its own thread, so they are posted here before they touch
     * views; the gift-picture hide timer uses it too, and onDestroy clears everything still
     * queued.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while the stream plays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_stream_room);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        displayWidth = displayMetrics.widthPixels;
        displayHeight = displayMetrics.heightPixels;
        // Used as the room number in ViewerVerify, where it is written unquoted, so it must be
        // numeric; it also goes to the gift adapter and to the gift-picture fetch.
        streamerId = getIntent().getStringExtra("streamerId");
        // The mode extra is required, because the checks below call equals on it.
        String mode = getIntent().getStringExtra("mode");

        ((TextView) findViewById(R.id.stream_room_nick)).setText(getIntent().getStringExtra("nick"));
        Glide.with(this).load(getIntent().getStringExtra("avatar")).into((ImageView) findViewById(R.id.stream_room_avatar));
        // "like" is the follow flag of the streamer page: 1 = followed
        findViewById(R.id.stream_room_following).setVisibility(getIntent().getIntExtra("like", 0) == 1 ? View.VISIBLE : View.GONE);
        // Example: mode "8" with point1 "0.5" gives 0.5 * 60 = 30.0, so "30.0" goes into the
        // per-minute price text; any mode besides "9" and "8" uses point2 and the private label.
        String modeText;
        if (mode.equals("9")) {
            modeText = getString(R.string.room_mode_free) + " " + getIntent().getStringExtra("freeRoom");
        } else {
            // the price per minute as the streamer page shows it: point times 60
            String point = mode.equals("8") ? getIntent().getStringExtra("point1") : getIntent().getStringExtra("point2");
            modeText = getString(mode.equals("8") ? R.string.room_mode_multi : R.string.room_mode_private) + " "
                    + String.format(getString(R.string.price_offline_minute), Double.parseDouble(point) * 60 + "");
        }
        ((TextView) findViewById(R.id.stream_room_mode)).setText(modeText);
        pointsText = (TextView) findViewById(R.id.stream_room_points);
        giftImage = (ImageView) findViewById(R.id.stream_room_gift_image);

        streamView = (SurfaceViewRenderer) findViewById(R.id.stream_room_video);
        eglBase = EglBase.create();
        // Must be initialised with the EGL context before JanusController renders into it.
        streamView.init(eglBase.getEglBaseContext(), new RendererCommon.RendererEvents() {
            @Override
            public void onFirstFrameRendered() {
                // Safe to call even though the socket is created further down, because frames only
                // arrive after a PuberPortrait message, which the socket itself delivers.
                webSocket.send("{ \"code\":\"StreamReady\"}");
            }

            @Override
            public void onFrameResolutionChanged(int width, int height, int rotation) {}
        });

        chatList = (ListView) findViewById(R.id.stream_room_chat);
        // The adapter and addChat share the same chatItems list.
        chatAdapter = new ChatroomAdapter(this, chatItems);
        chatList.setAdapter(chatAdapter);
        chatInput = (EditText) findViewById(R.id.stream_room_input);
        findViewById(R.id.stream_room_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendChat();
            }
        });

        giftGrid = (GridView) findViewById(R.id.stream_room_gifts);
        GiftAdapter giftAdapter = new GiftAdapter(this, giftList, this);
        giftAdapter.setRoomId(streamerId);
        giftGrid.setAdapter(giftAdapter);
        findViewById(R.id.stream_room_gift).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                giftGrid.setVisibility(giftGrid.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        findViewById(R.id.stream_room_leave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The first call fills the shared giftList for the grid; the second fills giftCache, keyed
        // by gift name, which broadcastGift looks up.
        ServerApi.fetchGiftList(this, giftAdapter);
        ServerApi.fetchGiftImages(this, this, streamerId);

        // The session cookie authenticates the socket; its frames reach RoomSocketListener.
        Request request = new Request.Builder().addHeader("cookie", ServerApi.cookie).url(AppConfig.liveRoomSocketUrl).build();
        webSocket = new OkHttpClient().newWebSocket(request, new RoomSocketListener());
        // StreamerPostMainActivity closes this socket before it opens another room
        StreamersActivity.setWebSocket(webSocket);
    }

    @Override
    protected void onDestroy() {
        // 1000 is the normal-closure code.
        webSocket.close(1000, "leave");
        // Still null if PuberPortrait never arrived.
        if (streamController != null) {
            streamController.stop();
        }
        // The renderer is released before the EglBase it was initialised with.
        streamView.release();
        eglBase.release();
        // Drops pending hide timers and socket frames, so none of them runs against a destroyed
        // screen.
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Stamps the line with local HH:mm and scrolls to it; role 100 is what this class passes for
     * system lines (gifts, joins, sysMsg).
     */
    private void addChat(String content, int role) {
        chatItems.add(new Chatroom(content, new SimpleDateFormat("HH:mm").format(new Date()), role));
        chatAdapter.setItems(chatItems);
        chatList.setSelection(chatItems.size() - 1);
    }

    private void sendChat() {
        String msg = chatInput.getText().toString();
        // A blank or whitespace-only message is not sent; other text goes out untrimmed.
        if (msg.trim().length() == 0) {
            return;
        }
        try {
            JSONObject talk = new JSONObject();
            talk.put("msg", msg);
            talk.put("code", "talk");
            talk.put("color", "#ffffff");
            webSocket.send(talk.toString());
            // Cleared only when building and sending did not throw, so a failed message stays
            // editable.
            chatInput.setText("");
        } catch (Exception e) {
            Log.e("StreamRoom", "talk", e);
        }
    }

    /**
     * Called by GiftAdapter: confirms the gift at position and sends it, with the message typed
     * here, to the room.
     */
    public void showGiftConfirmDialog(int position, final String roomId) {
        // position indexes the shared giftList; the gift id and roomId are parsed as ints for
        // sendGift, so both must be numeric.
        final GiftObj gift = (GiftObj) giftList.get(position);
        final EditText messageInput = new EditText(this);
        messageInput.setHint(R.string.message_hint);
        new AlertDialog.Builder(this)
                .setMessage(String.format(getString(R.string.gift_send_confirm), gift.getText(), gift.getPoint()))
                .setView(messageInput)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // This activity is the callback, so the result comes back on
                        // onSendSucceeded or onSendFailed; the typed message is sent as it is,
                        // even when empty.
                        ServerApi.sendGift(getApplicationContext(), Integer.parseInt(gift.getId()), Integer.parseInt(roomId),
                                gift.getAni(), null, null, StreamRoomActivity.this, messageInput.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public void onSendSucceeded() {
        // Closes the gift grid once a gift has been sent.
        giftGrid.setVisibility(View.GONE);
        Toast.makeText(this, R.string.gift_sent, Toast.LENGTH_SHORT).show();
    }

    public void onSendFailed(String err) {
        new AlertDialog.Builder(this).setMessage(err).setPositiveButton(R.string.ok, null).show();
    }

    /**
     * Dispatches on "code"; unknown codes are ignored, and a JSON error is logged and that frame
     * dropped, so the room stays open.
     */
    private void handleMessage(String text) {
        try {
            JSONObject json = new JSONObject(text);
            String code = json.getString("code");
            if (code.equals("ready")) {
                if (!verified) {
                    verified = true;
                    // Example frame for room 1234:
                    // {"code":"ViewerVerify","PortraitStatus":1,"room":1234,"token":"…"}.
                    webSocket.send("{\"code\":\"ViewerVerify\",\"PortraitStatus\":1,\"room\":" + streamerId + ",\"token\":\"" + ServerApi.token + "\"}");
                }
            } else if (code.equals("PuberPortrait")) {
                // Only the first PuberPortrait creates the controller; repeats leave the running
                // stream alone.
                if (streamController == null) {
                    streamController = new JanusController(streamView);
                    // This activity is passed as the CallEventListener, so onPluginAttached and
                    // onStreamStopped come back here.
                    streamController.start(this, false, false, true, this);
                    streamController.resume();
                }
            } else if (code.equals("BroadcastTalk")) {
                // nick and msg are escaped, so that user text stays literal inside the font markup
                // built around it.
                addChat("<font color=\"#adc1f7\">" + TextUtils.htmlEncode(json.getString("nick")) + "</font>: "
                        + TextUtils.htmlEncode(json.getString("msg")), json.getInt("role"));
            } else if (code.equals("broadcastGift")) {
                addChat(String.format(getString(R.string.gift_broadcast), json.getString("nick"), json.getString("GiftName"),
                        json.getString("point")), 100);
                // Only gifts with a cached picture show one, and it is hidden again 3000 ms later.
                if (giftCache.get(json.getString("GiftName")) != null) {
                    Glide.with(this).load((String) giftCache.get(json.getString("GiftName"))).into(giftImage);
                    giftImage.setVisibility(View.VISIBLE);
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            giftImage.setVisibility(View.GONE);
                        }
                    }, 3000L);
                }
            } else if (code.equals("broadcastaddPuber")) {
                addChat(json.getString("viewer_nick") + " " + getString(R.string.room_viewer_joined), 100);
            } else if (code.equals("startTimer")) {
                // startTimer carries the viewer's current point balance.
                pointsText.setText(String.format(getString(R.string.point_format), json.getString("point")));
            } else if (code.equals("sysMsg")) {
                addChat(TextUtils.htmlEncode(json.getString("msg")), 100);
            } else if (code.equals("PuberLeave")) {
                // Ending here lets onDestroy close the socket and stop the stream.
                finish();
            }
        } catch (Exception e) {
            Log.e("StreamRoom", "message " + text, e);
        }
    }

    @Override
    public void onPluginAttached() {
        // The stream can be requested only once the plugin is attached.
        sendWatchStream();
    }

    /**
     * Tells the room server the ids of the watching handle, so that it plays the streamer's stream
     * on it.
     */
    @Override
    public void sendWatchStream() {
        // The handle and session ids from CallState are written as raw JSON numbers.
        webSocket.send("{\"code\":\"watchStream\",\"handle\":" + CallState.handleId + ",\"session\":" + CallState.sessionId + "}");
    }

    @Override
    public void onStreamReady() {}

    @Override
    public void onStreamStopped() {
        // A stopped stream ends the room, just as PuberLeave does.
        finish();
    }

    @Override
    public void sendRoomJoined(long publisherId) {}

    /**
     * Room socket: each text frame is handled on the main thread; a close from the server ends
     * the room.
     */
    private final class RoomSocketListener extends WebSocketListener {
        @Override
        public void onMessage(WebSocket socket, final String text) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread, in the order the frames arrived.
                    handleMessage(text);
                }
            });
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            // Answers the server's close with normal closure, then leaves the room.
            socket.close(1000, null);
            finish();
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            // A failure is only logged; the screen stays open with no socket.
            Log.e("StreamRoom", "socket failure", t);
        }
    }
}
