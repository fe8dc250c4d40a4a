/*
 * Handles one incoming offline call. onCreate saves the audio volumes, loops a ringtone and a
 * waiting animation, and shows the caller and the price. It also schedules a 45-second timeout
 * that asks the server to end the call and finishes. startSessions cancels that timeout, opens a
 * WebSocket and two seconds later starts the viewer and peer sessions. Socket text is handled on
 * the main thread by handleSocketMessage, which drives the room join, publishing and the call
 * timer. onStreamReady stops the ringtone and, the first time only, hands the socket to the peer
 * session after one second. endCall tears everything down, and onDestroy restores the saved audio
 * settings.
 */
package com.quareno.yesliveclient.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.StreamerPostMainActivity;
import com.quareno.yesliveclient.StreamersActivity;
import com.quareno.yesliveclient.service.CallReceiver;
import com.quareno.yesliveclient.service.MqttService;

import callbacks.CallEventListener;
import state.CallState;
import app.stream.LegacyJanusController;
import app.stream.PeerSession;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class OfflinePhoneCallActivity extends AppCompatActivity implements CallEventListener {
    private LottieAnimationView waitingAnimation;
    private SurfaceViewRenderer localRenderer;
    private SurfaceViewRenderer remoteRenderer;
    private MediaPlayer ringtonePlayer;
    private TextView priceView;
    private TextView statusView;
    private TextView timerView;
    private Intent serviceIntent;
    private CircleImageView avatarView;
    private TextView nickView;
    private WebSocket socket;
    private PeerSession peerSession;
    private LegacyJanusController viewerSession;
    private AudioManager audioManager;
    /**
     * Both are read in onCreate before music volume is raised to its maximum, and onDestroy writes
     * them back.
     */
    private int savedMusicVolume;
    private int savedSystemVolume;
    private String streamerId;
    private CallReceiver callReceiver;
    /**
     * True until the first "startTimer" message arrives. Clearing
     * it stops later messages from posting the timer task a second time.
     */
    private boolean startPending = true;
    /**
     * Set only through setCallAnswered. It decides whether a hang-up tap or onPause ends the call
     * locally with endCall or only asks the server to end it.
     */
    private boolean callAnswered = false;
    private boolean earpieceOn = true;
    private ImageView speakerButton;

    /**
     * 來電無效時，倒數 45 秒後，自動掛斷
     */
    private Handler timeoutHandler = new Handler();
    /**
     * Posted with a 45000 ms delay in onCreate. startSessions and onDestroy remove it, so it runs
     * only if neither happens first. It sets notice code 7 before the server request and finish.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            StreamersActivity.pendingNoticeCode = 7;
            network.ServerApi.endPhoneCall(getApplicationContext(), streamerId, OfflinePhoneCallActivity.this);
            finish();
        }
    };
    private void showLeaveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(OfflinePhoneCallActivity.this);
        // A one-element array lets the Runnable below store the dialog into a variable that must
        // be effectively final.
        final AlertDialog[] leaveDialog = {null};

        builder.setMessage(R.string.alert_exist_stream)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        endCall();
                    }
                });
        if (leaveDialog[0] == null || !leaveDialog[0].isShowing()) {
            // The socket failure callback that calls this method runs off the main thread, so
            // creating and showing the dialog is moved to the UI thread.
            OfflinePhoneCallActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    leaveDialog[0] = builder.create();
                    leaveDialog[0].show();

                }
            });
        }
    }

    /**
     * Set in onCreate only while it is null, so a second live instance does not replace the first.
     * onDestroy clears it.
     */
    private static OfflinePhoneCallActivity instance;

    public static OfflinePhoneCallActivity getInstance() {
        return instance;
    }
    private Handler timerHandler = new Handler();
    /**
     * The seconds counter lives in this anonymous class and grows by one each run, and the task
     * reposts itself every 1000 ms until endCall removes it. Example: at 3725 seconds, hr is 1,
     * min is 62 % 60 = 2 and sec is 5, shown as "01:02:05". Hours do not wrap, so 360000 seconds
     * shows "100".
     */
    private Runnable timerTask = new Runnable() {
        int seconds = 0;
        @Override
        public void run() {
            seconds++;
            int hr = seconds / 3600;
            int min = (seconds / 60) % 60;
            int sec = seconds % 60;
            timerView.setText(String.format("%02d", hr) + ":" + String.format("%02d", min) + ":" + String.format("%02d", sec));

            timerHandler.postDelayed(this,1000);
        }
    };

    private EglBase rootEglBase;
    /**
     * Both renderers share one EGL context, which endCall releases. The remote renderer's first
     * rendered frame triggers onStreamReady.
     */
    private void initSessions() {
        rootEglBase = EglBase.create();
        localRenderer.init(rootEglBase.getEglBaseContext(), null);
        // The first-frame callback may arrive off the main thread, which is why onStreamReady
        // posts its UI change to the main looper.
        remoteRenderer.init(rootEglBase.getEglBaseContext(), new RendererCommon.RendererEvents() {
            @Override
            public void onFirstFrameRendered() {
                OfflinePhoneCallActivity.this.onStreamReady();
            }

            @Override
            public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
            }
        });
        // The viewer session draws into the remote renderer and reports back to this activity as
        // its CallEventListener.
        viewerSession = new LegacyJanusController(remoteRenderer);
        viewerSession.start(this, true, true, true, this);
        viewerSession.resume();

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Call audio starts on the earpiece, which matches the initial earpieceOn value of true.
        audioManager.setSpeakerphoneOn(false);

        // The peer session gets both renderers and is only started here. Publishing waits for the
        // "room_joined_ok" socket message.
        peerSession = new PeerSession(localRenderer, remoteRenderer);
        peerSession.start(this, true, true, true, OfflinePhoneCallActivity.this);
    }

    private void connectSocket() {
        // Each call creates a new client and socket. The URL is a static setting held by
        // StreamersActivity.
        okhttp3.Request request = new okhttp3.Request.Builder().url(StreamersActivity.liveRoomSocketUrl).build();
        OfflinePhoneCallActivity.CallSocketListener listener = new OfflinePhoneCallActivity.CallSocketListener();
        OkHttpClient client = new OkHttpClient();
        socket = client.newWebSocket(request, listener);
        client.dispatcher().executorService().shutdown();
    }

    /**
     * OkHttp calls these methods on its own threads. Only the text onMessage hands work to the
     * main thread, and onFailure relies on showLeaveDialog to do the same.
     */
    private final class CallSocketListener extends WebSocketListener {
        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            Log.e("gggg123", code + reason);
            // Answers the server's close with a normal 1000 close. Then specific code and reason
            // pairs set finishRequested and a notice code. A reason that matches none of them
            // changes neither.
            ws.close(1000, null);

            if (code == 1000 && reason.equals("客戶沒有收到畫面")) {
                StreamerPostMainActivity.finishRequested = true;
                StreamersActivity.pendingNoticeCode = 2;
            } else if (code == 1007 && reason.equals("主播已進入1對1模式")) {
                StreamerPostMainActivity.finishRequested = true;
                StreamersActivity.pendingNoticeCode = 3;
            } else if (code == 1000 && reason.equals("重複登入")) {
                StreamerPostMainActivity.finishRequested = true;
                StreamersActivity.pendingNoticeCode = 6;
            } else if (code == 1000 && reason.contains("請稍後")) {
                StreamerPostMainActivity.finishRequested = true;
                StreamersActivity.pendingNoticeCode = 4;
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // Only a failure whose message contains this text opens the leave dialog, and every
            // other failure is ignored. The null check keeps contains from throwing on a
            // message-less Throwable.
            if (t.getMessage() != null && t.getMessage().contains("Software caused connection abort")) {
                showLeaveDialog();
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
        }

        @Override
        public void onMessage(WebSocket webSocket, final String text) {
            /**
             *  處理線程，換到 UI 線程中
             */
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handleSocketMessage(webSocket, text);
                }
            });
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
        }
    }

    /**
     * 處理 socket 訊息
     * 判斷 code 去執行！
     */
    public void handleSocketMessage(WebSocket socket, String text) {
        JSONObject msgObj;

        try {
            // Malformed JSON or a message without a "code" key makes getString throw. The catch
            // below logs it and drops the message.
            msgObj = new JSONObject(text);
            if (msgObj.getString("code").equals("ready")) {
                // Replies to "ready" by verifying as a viewer. streamerId is inserted unquoted as
                // the room value, while the token is quoted.
                socket.send("{\"code\":\"ViewerVerify\",\"PortraitStatus\":1,\"room\":" + streamerId + ",\"token\":\"" + network.ServerApi.token + "\"}");
            } else if (msgObj.getString("code").equals("broadcastGift")) {
                /** do nothing */
            } else if (msgObj.getString("code").equals("PuberLeave")) {
                /** 主播已經離線，掛斷 */
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // This already runs on the main thread. Posting again defers endCall until
                        // the current message has been fully handled.
                        StreamerPostMainActivity.finishRequested = true;
                        StreamersActivity.pendingNoticeCode = 1;
                        endCall();
                    }
                });
            } else if (msgObj.getString("code").equals("create_room_ok")) {
                // Setup runs in this order: "ready" leads to ViewerVerify, "create_room_ok" leads
                // to room_join, and "room_joined_ok" leads to publishing and then
                // MemberStreamReady.
                sendRoomJoin();
            } else if (msgObj.getString("code").equals("room_joined_ok")) {
                // Publishing must come before MemberStreamReady is announced, and peerSession must
                // exist by now, because initSessions starts it two seconds after the socket.
                peerSession.publish();
                sendMemberStreamReady();
            } else if (msgObj.getString("code").equals("vipReady")) {
                /** do nothing */
            } else if (msgObj.getString("code").equals("BroadcastTalk")) {
                /** do nothing */
            } else if (msgObj.getString("code").equals("startTimer")) {
                /**
                 * 開始計時
                 */
                if (startPending) {
                    startPending = false;

                    statusView.setText(getResources().getString(R.string.access_success));
                    timerView.setVisibility(View.VISIBLE);
                    timerHandler.post(timerTask);
                }

                // The price line is refreshed on every "startTimer", not just the first. "#.00"
                // keeps two decimals and drops a leading zero, so 1.5 becomes "1.50" and 0.5
                // becomes ".50". In a locale with a comma decimal separator, "1,50" is rewritten
                // to "1.50".
                DecimalFormat formatter = new DecimalFormat("#.00");
                priceView.setText(String.format(getResources().getString(R.string.price_offline_point), "" + formatter.format(msgObj.getDouble("point")).replace(",", ".")));
            } else if (msgObj.getString("code").equals("vipResponse")) {
                /** do nothing */
            } else if (msgObj.getString("code").equals("WaterMark")) {
                /** do nothing */
            } else if (msgObj.getString("code").equals("BroadcastNick")) {
                /** do nothing */
            } else if (msgObj.getString("code").equals("refreshViewerList")) {
                /** do nothing */
            } else if (msgObj.getString("code").equals("WaitVIP")) {
                /** do nothing */
            } else if (msgObj.getString("code").equals("RejectVIP")) {
                /** do nothing */
            } else if (msgObj.getString("code").equals("PrivateTalk")) {
                /** do nothing */
            } else if (msgObj.getString("code").equals("initTimer")) {
                // "initTimer" takes the same path as the remote renderer's first frame.
                onStreamReady();
            }
        } catch (Exception e) {
            Log.e("gggg", e.toString());
        }
    }

    /**
     * Tears the call down in this order: stop the timer and any pending session setup, then the
     * publisher, then the viewer, then the socket, then the renderers. It also resets the shared
     * CallState ids so the next call starts from zero.
     */
    public void endCall() {
        // The progress dialog is shown and dismissed within this same call, which ends by
        // finishing the activity.
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle(R.string.loading);
        dialog.setMessage(getResources().getString(R.string.ending_call));
        dialog.setCancelable(false);
        dialog.show();

        timerHandler.removeCallbacks(timerTask);
        // Passing null removes every pending Runnable on delayHandler. That stops a queued
        // connectSocket, initSessions or readyTask from running after teardown.
        delayHandler.removeCallbacksAndMessages(null);
        if (this.peerSession != null) {
            // Each step is guarded, so ending a call whose peer was never created or never
            // connected does not touch those parts.
            if (this.peerSession.getPeer() != null) {
                this.peerSession.releasePeer();
            }
            this.peerSession.stopStreaming();
            if (this.peerSession.isConnected()) {
                this.peerSession.disconnect();
            }
        }
        if (this.viewerSession != null) {
            if (this.viewerSession.isActive()) {
                this.viewerSession.stop();
            }

            // Closes the viewer handle's connection directly and clears it, in addition to
            // stopping the viewer.
            if (this.viewerSession.getHandle() != null) {
                if (this.viewerSession.getHandle().getConnection() != null) {
                    this.viewerSession.getHandle().getConnection().close();
                    this.viewerSession.getHandle().setConnection(null);
                }
            }
        }
        if (this.socket != null) {
            // stopMemberStream is sent before the close. Nulling the field makes the guard skip
            // this block on a later endCall.
            this.socket.send("{\"code\":\"stopMemberStream\",\"RoomName\":2}");
            this.socket.close(1000, "user close");
            this.socket = null;
        }
        // The renderers are released before the EGL base they were initialised with. The base is
        // nulled so it is released once.
        localRenderer.release();
        remoteRenderer.release();
        if (rootEglBase != null) {
            rootEglBase.release();
            rootEglBase = null;
        }
        CallState.handleId = 0;
        CallState.sessionId = 0;
        viewerSession = null;
        peerSession = null;
        dialog.dismiss();
        closeActivity();
    }

    /**
     * 第一次收到畫面後，延遲 1 秒交給 PeerSession 處理
     */
    Handler delayHandler = new Handler();
    /**
     * Runs once, one second after the first onStreamReady. It reads the socket field when it runs,
     * not when it is posted.
     */
    Runnable readyTask = new Runnable() {
        @Override
        public void run() {
            peerSession.attachSocket(socket);
        }
    };

    @Override
    public void onPluginAttached() {}
    public void closeActivity() {
        finish();
    }

    public void sendRoomJoin() {
        Log.e("gggg1234", "join");
        // Needs the socket from connectSocket, so it is reached only through a "create_room_ok"
        // message.
        socket.send("{\"code\":\"room_join\"}");
    }

    public void startSessions() {
        // Answering cancels the 45-second auto hang-up.
        timeoutHandler.removeCallbacks(timeoutTask);

        // Call 開啟後，將 WebSocket 的建立與 PeerSession、LegacyJanusController 的創建先後延遲
        delayHandler.post(new Runnable() {
            @Override
            public void run() {
                connectSocket();
            }
        });
        // initSessions runs 2000 ms after the socket connect is queued, so the socket is set up
        // before the sessions. Both tasks sit on delayHandler, so endCall cancels whichever is
        // still pending.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initSessions();
            }
        }, 2000);
    }

    public void sendMemberStreamReady() {
        Log.e("gggg1234", "memberStreamReady");
        socket.send("{\"code\":\"MemberStreamReady\"}");
    }

    public void sendOfflineAnswer() {
        Log.e("receiveOfflineAnswer", streamerId);
        network.ServerApi.acknowledgeCallAnswer(this, streamerId);
    }

    public void onStreamReady() {
        // Both the first remote frame and an "initTimer" message land here. Each call sets
        // communication mode, stops the ringtone and sends StreamReady, but firstReady limits
        // readyTask to one post.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        ringtonePlayer.stop();
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                statusView.setText(getResources().getString(R.string.watching_streaming));
            }
        });
        socket.send("{ \"code\":\"StreamReady\"}");

        if (firstReady) {
            delayHandler.postDelayed(readyTask, 1000);
            firstReady = false;
        }
    }
    boolean firstReady = true;
    @Override
    public void onStreamStopped() {
        peerSession.disconnect();
    }
    @Override
    public void sendRoomJoined(long userID) {
        Log.e("gggg1234", "joined" + userID);
        // Reports the peer session's publisher id to the server.
        socket.send("{\"code\":\"room_joined\",\"publisher_id\":" + userID + "}");
    }

    @Override
    public void sendWatchStream() {
        Log.e("gggg1234", "watchStreaming");
        // Sends the handle and session ids from CallState, which endCall resets to 0 afterwards.
        socket.send("{\"code\":\"watchStream\",\"handle\":" + CallState.handleId + ",\"session\":" + CallState.sessionId + "}");
    }

    public void setCallAnswered(boolean callAnswered) {
        this.callAnswered = callAnswered;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for the whole life of the call screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_offlinephonecall);
        // The receiver gets this activity and listens for new outgoing calls. onDestroy
        // unregisters it and clears the reference.
        CallReceiver.setPhoneActivity(this);
        callReceiver = new CallReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL);
        this.registerReceiver(callReceiver, filter);

        /**
         * 將音量調高
         */
        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        // Saved before any change so onDestroy can restore them.
        savedMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        savedSystemVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        Log.e("gggg1234", savedMusicVolume + " " + savedSystemVolume);

        //set it to max volume
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, AudioManager.FLAG_ALLOW_RINGER_MODES);

        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(false);

        // The ringtone loops until onStreamReady or onDestroy stops it.
        ringtonePlayer = MediaPlayer.create(this, R.raw.playing);
        ringtonePlayer.setVolume(5, 5);
        ringtonePlayer.setLooping(true);//repeat the sound
        ringtonePlayer.seekTo(0);
        ringtonePlayer.start();

        avatarView = findViewById(R.id.iv_maleAvatar);
        nickView = findViewById(R.id.tv_maleName);
        localRenderer = findViewById(R.id.localRenderer);
        remoteRenderer = findViewById(R.id.remoteRenderer);
        waitingAnimation = findViewById(R.id.anim_loading);
        priceView = findViewById(R.id.tv_minuteInfo);
        statusView = findViewById(R.id.tv_statusInfo);
        timerView = findViewById(R.id.tv_timerInfo);
        speakerButton = findViewById(R.id.btn_speakerIO);
        //顯示通話金額
        double price = 60 * Double.parseDouble(getIntent().getStringExtra("offlineprice"));
        // The shown price is 60 times the "offlineprice" extra, so "2.5" shows as "150.0". A
        // missing extra makes parseDouble throw, which stops onCreate.
        priceView.setText(String.format(getResources().getString(R.string.price_offline_minute), "" + price));
        // Both renderers stay invisible here. Nothing in this class shows them again.
        localRenderer.setVisibility(View.INVISIBLE);
        remoteRenderer.setVisibility(View.INVISIBLE);
        //來電者資訊
        Glide.with(this)
                .load(getIntent().getStringExtra("avatar"))
                .into(avatarView);
        nickView.setText(getIntent().getStringExtra("nick"));
        // streamerId is used by every server end request and by the ViewerVerify message.
        streamerId = getIntent().getStringExtra("streamerId");
        serviceIntent = new Intent(this, MqttService.class);
        // From Android O on, the service is started as a foreground service. onDestroy stops it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                startService(serviceIntent);
        } else {
                startForegroundService(serviceIntent);
        }
        //test
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("ggg1234", (peerSession == null || peerSession.getPeer() == null || peerSession.getPeer().getConnection() == null) + "");
            }
        });
        //喇叭開關
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // earpieceOn is true while the earpiece is in use, and the button switches to the
                // other output.
                if (earpieceOn) {
                    audioManager.setSpeakerphoneOn(true);
                    speakerButton.setImageResource(R.drawable.btn_video_usespeaker);
                    earpieceOn = false;
                } else {
                    audioManager.setSpeakerphoneOn(false);
                    speakerButton.setImageResource(R.drawable.btn_video_earpiece);
                    earpieceOn = true;
                }
            }
        });
        //掛斷電話
        waitingAnimation.setAnimation(R.raw.ring_waiting);
        waitingAnimation.loop(true);
        waitingAnimation.playAnimation();
        // Tapping the waiting animation hangs up. After an answer it ends the call locally with
        // notice code 1. Before an answer it only asks the server to end the call.
        waitingAnimation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callAnswered) {
                    Log.e("gggg1234", "1");
                    StreamerPostMainActivity.finishRequested = true;
                    StreamersActivity.pendingNoticeCode = 1;
                    endCall();
                } else {
                    Log.e("gggg1234", "2");
                    network.ServerApi.endPhoneCall(getApplicationContext(), streamerId, OfflinePhoneCallActivity.this);
                }
            }
        });
        /**
         * 只記錄第一個 OfflinePhoneCall 實例
         */
        if (instance == null) {
            instance = this;
        } else {
            Log.e("OfflinePhoneCall", "exist");
        }
        // Starts the 45-second auto hang-up described at timeoutTask.
        timeoutHandler.postDelayed(timeoutTask, 45000);
    }

    @Override
    public void onBackPressed() {
        /** do nothing */
    }

    @Override
    protected void onPause() {
        // Any pause, such as the screen turning off or another activity appearing, ends an
        // answered call or asks the server to end an unanswered one.
        super.onPause();

        if (callAnswered) {
            StreamerPostMainActivity.finishRequested = true;
            StreamersActivity.pendingNoticeCode = 1;
            endCall();
        } else {
            network.ServerApi.endPhoneCall(getApplicationContext(), streamerId, this);
        }
    }

    @Override
    protected void onDestroy() {
        // Puts the audio back the way onCreate found it: normal mode, the saved volumes, and
        // speakerphone off.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedMusicVolume, AudioManager.FLAG_VIBRATE);
        audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, savedSystemVolume, AudioManager.FLAG_VIBRATE);
        audioManager.setSpeakerphoneOn(false);

        ringtonePlayer.stop();
        // The player is released here, so it must not be used after onDestroy.
        ringtonePlayer.release();
        timeoutHandler.removeCallbacks(timeoutTask);
        // Cleared without checking whether this activity is the stored instance.
        instance = null;

        CallReceiver.clearPhoneActivity(this);
        unregisterReceiver(callReceiver);
        stopService(serviceIntent);

        super.onDestroy();
    }
}
