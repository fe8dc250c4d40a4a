/*
 * Runs the viewer side of a one-to-one video call. On create it saves the user's volumes, plays a
 * looping outgoing tone and arms a 45-second timeout. startCallFlow cancels that timeout, opens
 * the signaling WebSocket at once and builds the WebRTC renderers and sessions two seconds later.
 * Server messages arrive on OkHttp's thread and are handled on the main looper by handleMessage,
 * which drives the join, pause, timer and price steps. onStreamReady attaches the socket to the
 * view session a second after the call connects. Ending paths set static notice codes read by
 * other screens, and onDestroy restores the saved audio settings.
 */
package com.quareno.yesliveclient.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.StreamerPostMainActivity;
import com.quareno.yesliveclient.StreamersActivity;
import com.quareno.yesliveclient.service.CallReceiver;
import com.quareno.yesliveclient.service.MqttService;

import app.stream.LegacyJanusController;
import app.stream.PeerSession;
import callbacks.CallEventListener;
import state.CallState;
import tooltip.GuideBubble;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class OfflineVideoCallActivity extends AppCompatActivity implements CallEventListener {

    /**
     * Signaling socket: null until connectSocketInternal runs and again after endCall; the send
     * methods and the pause button use it without a null check.
     */
    private WebSocket socket;
    private SurfaceViewRenderer localVideoView, remoteVideoView;
    private LinearLayout pauseButton, controlsPanel, restorePanel;
    private TextView statusText, timerText, pauseStatusText, timerTextSecondary, priceText;
    private ImageView pauseIcon, muteIcon;
    private AudioManager audioManager;
    private String streamerId;
    private LottieAnimationView leftAnimationView, rightAnimationView;
    private CallReceiver callReceiver;
    private PeerSession streamViewSession;
    private LegacyJanusController localCapture;
    private Intent serviceIntent;
    private GuideBubble tipBubble;
    private MediaPlayer ringtonePlayer;
    /**
     * Lets the first "startTimer" message run the one-time UI setup; later ones only refresh the
     * price text.
     */
    private boolean startPending = true;
    /**
     * Captured in onCreate before any volume change, so onDestroy can put the user's levels back.
     */
    private int originalMusicVolume, originalSystemVolume;
    /**
     * Changed only through setCallAnswered. It decides whether the end buttons and onPause end the
     * call locally or only ask the server to end it.
     */
    private boolean callAnswered = false;
    /**
     * Starts false because local video is paused and hidden on "room_joined_ok" and again on the
     * first "startTimer".
     */
    private boolean cameraShown = false;
    private boolean audioEnabled = true;
    private Handler timeoutHandler = new Handler();
    /**
     * Fires 45 seconds after onCreate unless startCallFlow removes it first. It sets notice code
     * 7, asks the server to end the call and finishes directly, without endCall's teardown.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            StreamersActivity.pendingNoticeCode = 7;
            network.ServerApi.endVideoCall(getApplicationContext(), streamerId, OfflineVideoCallActivity.this);
            finish();
        }
    };
    private Handler hideHandler = new Handler();
    /**
     * Collapses the controls into the restore panel five seconds after the first "startTimer" or
     * after the last tap on the remote view.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            controlsPanel.setVisibility(View.GONE);
            restorePanel.setVisibility(View.VISIBLE);
            tipBubble.dismiss();
        }
    };
    private Handler timerHandler = new Handler();
    /**
     * The counter lives in this single runnable instance and is never reset. Each tick adds one
     * second and posts itself again; only endCall's removeCallbacks stops it. For example, 3725
     * seconds gives 3725/3600=1, (3725/60)%60=2 and 3725%60=5, shown as "01:02:05".
     */
    private Runnable timerRunnable = new Runnable() {
        int seconds = 0;
        @Override
        public void run() {
            seconds++;
            String formattedTime = String.format("%02d", seconds / 3600) + ":" +
                    String.format("%02d", (seconds / 60) % 60) + ":" +
                    String.format("%02d", seconds % 60);
            timerText.setText(formattedTime);
            timerTextSecondary.setText(formattedTime);
            timerHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Set in onCreate only when no instance is registered, and cleared in onDestroy.
     */
    private static OfflineVideoCallActivity instance;
    public static OfflineVideoCallActivity getInstance(){ return instance; }
    /**
     * Filled from the display metrics in onCreate. The drag listener compares against these to
     * snap the preview into a corner.
     */
    public static int screenWidth, screenHeight;

    /**
     * Called from onFailure on OkHttp's thread, so the dialog is created and shown through
     * runOnUiThread. It cannot be cancelled; its confirm button ends the call.
     */
    private void showDisconnectDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.network_connect_interrupt).setCancelable(false)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        endCall();
                    }
                });
        final AlertDialog[] alertDialog = {null};
        if (alertDialog[0] == null || !alertDialog[0].isShowing()) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    alertDialog[0] = builder.create();
                    alertDialog[0].show();
                }
            });
        }
    }

    /**
     * Makes the local preview draggable with one finger and pinch-scalable with two. On release,
     * the preview snaps to a top corner or its translation is reset.
     */
    public View.OnTouchListener createTouchListener() {
        return new View.OnTouchListener() {
            // dX and dY keep the offset between the view's position and the finger's raw point
            // from ACTION_DOWN, so the view moves without jumping to the finger.
            private float dX, dY;
            private float finalX, finalY;
            private double oldFingerDistance, newFingerDistance;
            private int pointerCount;

            // Returns the straight-line distance between the first two pointers, or 0 unless
            // exactly two are down. For example, pointers at (0,0) and (30,40) give 50.
            private double pointDistance(MotionEvent event) {
                if (event.getPointerCount() == 2) {
                    float x = event.getX(0) - event.getX(1);
                    float y = event.getY(0) - event.getY(1);
                    return Math.sqrt(x * x + y * y);
                } else {
                    return 0;
                }
            }

            public void applyScale(View view, float scale) {
                view.setScaleX(scale);
                view.setScaleY(scale);
            }

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Masking removes the pointer-index bits, so POINTER_DOWN and POINTER_UP match
                // whichever finger caused them.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // Records the starting spread when a second finger lands, so the first
                        // move measures change from here.
                        oldFingerDistance = pointDistance(event);
                        pointerCount++;
                        break;
                    case MotionEvent.ACTION_DOWN: {
                        pointerCount++;
                        dX = view.getX() - event.getRawX();
                        dY = view.getY() - event.getRawY();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // A zero duration moves the view immediately to follow the finger.
                        view.animate()
                                .x(event.getRawX() + dX)
                                .y(event.getRawY() + dY)
                                .setDuration(0)
                                .start();
                        // Kept for ACTION_UP, which decides the snap target from the last position
                        // reached.
                        finalX = event.getRawX() + dX;
                        finalY = event.getRawY() + dY;
                        if (pointerCount == 2) {
                            newFingerDistance = pointDistance(event);
                            // Adds the change in finger spread, as a fraction of view width, to
                            // the current scale. For width 300 at scale 1.0, a 30-pixel spread
                            // gives 1.1, which is applied. A 60-pixel spread gives 1.2, which is
                            // not below 1.2, so the scale is left as it was. Results below 0.5 are
                            // clamped to 0.5.
                            float scaleFactor = (float) (view.getScaleX() + (newFingerDistance - oldFingerDistance) / (view.getWidth()));
                            if (scaleFactor > 0.5 && scaleFactor < 1.2) {
                                applyScale(view, scaleFactor);
                            } else if (scaleFactor < 0.5)
                                applyScale(view, 0.5f);
                            // Storing the new spread makes each move scale by the change since the
                            // previous move, not since the pinch began.
                            oldFingerDistance = newFingerDistance;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        pointerCount--;
                        if (pointerCount == 0) {
                            // Snapping compares the view's centre with the screen halves. On a
                            // 1080x1920 screen, a 300x400 view at (100,200) has its centre at
                            // (250,400), inside the top-left quarter, so it moves to (30,60). A
                            // centre in the top-right quarter moves it to the right edge, 30
                            // pixels in and 60 down. Any other position sets its translation back
                            // to zero.
                            if (finalX + (view.getMeasuredWidth() / 2) < screenWidth / 2 && finalY + (view.getMeasuredHeight() / 2) < screenHeight / 2)
                                view.animate()
                                        .x(30)
                                        .y(60)
                                        .setDuration(0)
                                        .start();
                            else if (finalX + (view.getMeasuredWidth() / 2) > screenWidth / 2 && finalY + (view.getMeasuredHeight() / 2) < screenHeight / 2)
                                view.animate()
                                        .x(screenWidth - view.getMeasuredWidth() - 30)
                                        .y(60)
                                        .setDuration(0)
                                        .start();
                            else view.animate().translationX(0).translationY(0).setDuration(0);

                        }
                        // The count is forced to zero so a miscounted pointer cannot carry into
                        // the next gesture.
                        pointerCount = 0;
                        break;
                    }
                    case MotionEvent.ACTION_POINTER_UP: {
                        pointerCount--;
                        break;
                    }
                    default:
                        // Returning false for other actions leaves those events unconsumed.
                        return false;
                }
                return true;
            }
        };
    }

    /**
     * onStreamReady can run twice, from the first rendered frame and from "initTimer"; this flag
     * lets only the first call schedule sessionInitRunnable.
     */
    boolean pendingInit = true;
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Hands the signaling socket to the view session. onStreamReady posts this with a one-second
     * delay, and endCall cancels it if it has not run.
     */
    Runnable sessionInitRunnable = new Runnable() {
        @Override
        public void run() {
            streamViewSession.attachSocket(socket);
        }
    };

    /**
     * Tears the call down in order: stops the timer and any pending setup step, stops capture and
     * streaming on the view session and disconnects it, closes the capture connection, tells the
     * server the member stream stopped before closing the socket, then releases both renderers
     * and their EGL context and clears the shared call ids before finishing.
     */
    public void endCall(){
        // A non-cancellable wait dialog covers the teardown and is dismissed just before
        // finishing.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.wait_for_host_resp);
        progressDialog.setMessage(getResources().getString(R.string.waiting));
        progressDialog.setCancelable(false);
        progressDialog.show();
        timerHandler.removeCallbacks(timerRunnable);
        // Clearing every pending message on mainHandler drops the delayed socket connect,
        // initWebRtc and session attach, so none of them runs after teardown.
        mainHandler.removeCallbacksAndMessages(null);

        if (streamViewSession != null) {
            if (streamViewSession.getVideoCapturer() != null) {
                streamViewSession.stopVideoCapture();
            }
            streamViewSession.stopStreaming();
            if (streamViewSession.isConnected())
                streamViewSession.disconnect();
        }

        if (localCapture != null) {
            if (localCapture.isActive()) {
                localCapture.stop();
            }
            // The connection is closed and detached from the handle, so nothing later uses the
            // closed connection.
            if (localCapture.getHandle() != null && localCapture.getHandle().getConnection() != null) {
                localCapture.getHandle().getConnection().close();
                localCapture.getHandle().setConnection(null);
            }
        }

        if (socket != null) {
            // The stop message must go out before close, because after close the socket no longer
            // accepts messages.
            socket.send("{\"code\":\"stopMemberStream\",\"RoomName\":2}");
            socket.close(1000, "user close");
            socket = null;
        }

        // The renderers are released before the EGL context they were initialised with.
        localVideoView.release();
        remoteVideoView.release();
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }
        // Zeroing these ids means a later sendWatchStream sends 0 for both handle and session.
        CallState.handleId = 0L;
        CallState.sessionId = 0L;
        localCapture = null;
        streamViewSession = null;
        progressDialog.dismiss();
        finishActivity();
    }

    public void finishActivity() {
        finish();
    }

    /**
     * All callbacks run on OkHttp's thread; text messages are moved to the main looper before any
     * UI or session work.
     */
    private final class SignalingListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
        }

        @Override
        public void onMessage(WebSocket webSocket, final String text) {
            // Every raw incoming text frame is logged before it is handled.
            Log.e("gggg1234" , text);
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handleMessage(webSocket, text);
                }
            });
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
        }



        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            Log.e("gggg123", code + reason);
            // Answers the server's close with the normal close code, whatever code the server
            // sent.
            webSocket.close(1000, null);
            // Only these exact close code and reason pairs end the call, each with its own pending
            // message code for the streamer list screen; any other close reason leaves the
            // activity open. This runs on OkHttp's thread, so the call is ended on the main looper.
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (code == 1000 && reason.equals("客戶沒有收到畫面")) {
                        StreamerPostMainActivity.finishRequested = true;
                        StreamersActivity.pendingNoticeCode = 2;
                        endCall();
                    } else if (code == 1007 && reason.equals("主播已進入1對1模式")) {
                        StreamerPostMainActivity.finishRequested = true;
                        StreamersActivity.pendingNoticeCode = 3;
                        endCall();
                    } else if (code == 1000 && reason.equals("重複登入")){
                        StreamerPostMainActivity.finishRequested = true;
                        StreamersActivity.pendingNoticeCode = 6;
                        endCall();
                    } else if (code == 1000 && reason.contains("請稍後")){
                        StreamerPostMainActivity.finishRequested = true;
                        StreamersActivity.pendingNoticeCode = 4;
                        endCall();
                    }
                }
            });
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // Only failures whose message contains this phrase show the disconnect dialog; other
            // failures are ignored here.
            if (t != null && t.getMessage() != null && t.getMessage().contains("Software caused connection abort")) {
                showDisconnectDialog();
            }
        }
    }

    /**
     * Each connection gets its own client. Shutting down its dispatcher executor right after
     * opening the socket means this client accepts no further calls.
     */
    private void connectSocketInternal() {
        Request request = new Request.Builder().url(StreamersActivity.liveRoomSocketUrl).build();
        SignalingListener listener = new OfflineVideoCallActivity.SignalingListener();
        OkHttpClient client = new OkHttpClient();
        socket = client.newWebSocket(request, listener);
        client.dispatcher().executorService().shutdown();
    }

    /**
     * Sent in reply to "create_room_ok".
     */
    public void sendRoomJoin() {
        Log.e("gggg1234", "join");
        socket.send("{\"code\":\"room_join\"}");
    }

    /**
     * Sent after "room_joined_ok", once local video has been paused and the pause reported.
     */
    public void sendStreamReady() {
        Log.e("gggg1234", "memberStreamReady");
        socket.send("{\"code\":\"MemberStreamReady\"}");
    }

    @Override
    public void sendWatchStream() {
        Log.e("gggg1234", "watchStreaming");
        // Builds the watch request from the ids currently held in CallState.
        socket.send("{\"code\":\"watchStream\",\"handle\":" + CallState.handleId + ",\"session\":" + CallState.sessionId + "}");
    }

    /**
     * Dispatches on the "code" field. Codes with empty branches, and unknown codes, do nothing.
     * Any exception is logged and swallowed, such as a message without "code", a missing "point"
     * or a null session.
     */
    public void handleMessage(final WebSocket socket, String text) {
        try {
            JSONObject json = new JSONObject(text);
            if (json.getString("code").equals("ready")) {
                // Replies to the server's "ready" with the viewer verification, carrying the
                // streamer id as room and the session token from ServerApi.
                socket.send("{\"code\":\"ViewerVerify\",\"PortraitStatus\":1," + "\"room\":" + streamerId + ",\"token\":\"" + network.ServerApi.token + "\"}");
            } else if (json.getString("code").equals("broadcastGift")) {

            } else if (json.getString("code").equals("PuberLeave")) {
                // The end is posted to the main looper again, so it also runs there when
                // handleMessage is called from another thread.
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        StreamerPostMainActivity.finishRequested = true;
                        StreamersActivity.pendingNoticeCode = 1;
                        endCall();
                    }
                });
            } else if (json.getString("code").equals("create_room_ok")) {
                sendRoomJoin();
            } else if (json.getString("code").equals("room_joined_ok")) {
                // The server is told the member stream is paused, matching cameraShown being
                // false, before stream-ready is announced.
                streamViewSession.pauseLocalVideo();
                socket.send("{\"code\": \"MemberStreamPause\"}");
                localVideoView.setVisibility(View.INVISIBLE);
                sendStreamReady();
            } else if (json.getString("code").equals("vipReady")) {

            } else if (json.getString("code").equals("BroadcastTalk")) {

            } else if (json.getString("code").equals("startTimer")) {
                // Only the first "startTimer" shows the tip, the timer and the pause button and
                // starts the ticking and auto-hide.
                if (startPending) {
                    startPending = false;
                    statusText.setText(getResources().getString(R.string.surprise));
                    tipBubble.show();
                    timerText.setVisibility(View.VISIBLE);
                    streamViewSession.pauseLocalVideo();
                    localVideoView.setVisibility(View.INVISIBLE);
                    pauseButton.setVisibility(View.VISIBLE);
                    pauseButton.setClickable(true);
                    timerHandler.post(timerRunnable);
                    hideHandler.postDelayed(hideRunnable, 5000);
                }
                // "#.00" always prints two decimals but no leading zero: 12 gives "12.00" and 0.5
                // gives ".50". The replace turns a locale comma separator into a dot, so "1,50"
                // becomes "1.50".
                NumberFormat formatter = new DecimalFormat("#.00");
                priceText.setText(String.format(getResources().getString(R.string.free_call_price), formatter.format(json.getDouble("point")).replace(",", ".")));

            } else if (json.getString("code").equals("vipResponse")) {

            } else if (json.getString("code").equals("WaterMark")) {

            } else if (json.getString("code").equals("BroadcastNick")) {

            } else if (json.getString("code").equals("refreshViewerList")) {

            } else if (json.getString("code").equals("WaitVIP")) {

            } else if (json.getString("code").equals("RejectVIP")) {

            } else if (json.getString("code").equals("PrivateTalk")) {

            } else if (json.getString("code").equals("initTimer")) {
                // "initTimer" takes the same path as the first rendered remote frame.
                onStreamReady();
            }
        } catch (Exception e){
            Log.e("gggg", ""+ e.toString());
        }

    }

    public void acceptOfflineAnswer() {
        Log.e("receiveOfflineAnswer", streamerId);
        // Reports to the server that the streamer answered, using the streamer id from the launch
        // intent.
        network.ServerApi.acknowledgeCallAnswer(this, streamerId);
    }

    public void setCallAnswered(boolean callAnswered) {
        this.callAnswered = callAnswered;
    }

    @Override
    public void onPluginAttached(){

    }

    @Override
    public void onStreamStopped(){
        // Called when streaming stops; only disconnects the view session and leaves the activity
        // open.
        streamViewSession.disconnect();
    }

    @Override
    public void sendRoomJoined(long publisherId) {
        Log.e("gggg1234", "joined" + publisherId);
        // Tells the server which publisher id the session joined as.
        socket.send("{\"code\":\"room_joined\",\"publisher_id\":" + publisherId + "}");
    }

    /**
     * Switches audio to speakerphone in communication mode, stops the outgoing tone and announces
     * "StreamReady". It can be called from the renderer's first-frame callback, off the main
     * thread, so the status text change is posted to the main looper.
     */
    public void onStreamReady(){
        audioManager.setSpeakerphoneOn(true);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        ringtonePlayer.stop();
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                statusText.setText(getResources().getString(R.string.talking));
            }
        });
        socket.send("{ \"code\":\"StreamReady\"}");
        if (pendingInit) {
            mainHandler.postDelayed(OfflineVideoCallActivity.this.sessionInitRunnable, 1000);
            pendingInit = false;
        }
    }

    private EglBase eglBase;
    /**
     * One EGL context is shared by both renderers and must exist before either is initialised. The
     * capture controller is built on the remote renderer and the view session on both; both are
     * started with this activity as listener.
     */
    private void initWebRtc(){
        eglBase = EglBase.create();
        localVideoView.init(eglBase.getEglBaseContext(), null);
        remoteVideoView.init(eglBase.getEglBaseContext(), new RendererCommon.RendererEvents() {
            @Override
            public void onFirstFrameRendered() {
                onStreamReady();
            }

            @Override
            public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {

            }
        });

        localCapture = new LegacyJanusController(remoteVideoView);
        localCapture.start(this,true,true,true,this);
        localCapture.resume();
        // This local AudioManager shadows the field; it only turns the speakerphone on.
        AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        audioManager.setSpeakerphoneOn(true);

        streamViewSession = new PeerSession(localVideoView, remoteVideoView);
        streamViewSession.start(this, true, true, true, this);
    }
    /**
     * Both steps go through mainHandler, so endCall can cancel them if it runs first. The socket
     * connects right away, and media setup follows two seconds later.
     */
    public void startCallFlow(){
        timeoutHandler.removeCallbacks(timeoutRunnable);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                connectSocketInternal();
            }
        });

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initWebRtc();
            }
        }, 2000);
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 设置窗口参数
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the call window is visible.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_offline_video_call);

        // Khởi tạo AudioManager
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // 1. Lấy âm lượng HIỆN TẠI (của người dùng) TRƯỚC KHI thay đổi
        originalMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        originalSystemVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);

        // Lưu lại kích thước màn hình
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // 3. Đăng ký Receivers
        CallReceiver.setVideoActivity(this);
        callReceiver = new CallReceiver();
        // Registers the receiver for outgoing phone calls after giving CallReceiver this activity;
        // both are undone in onDestroy.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL);
        registerReceiver(callReceiver, intentFilter);

        // 4. Đặt âm lượng streaming (của viewer) lên TỐI ĐA
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The music stream is raised to its maximum without sound or vibration; onDestroy restores
        // the saved level.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

        // 5. Cài đặt chế độ âm thanh cho cuộc gọi
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        // Tự động bật loa ngoài
        audioManager.setSpeakerphoneOn(true);

        // 6. Phát âm thanh chờ
        ringtonePlayer = MediaPlayer.create(this, R.raw.calloutgoing);
        ringtonePlayer.setVolume(5.0f, 5.0f);
        ringtonePlayer.setLooping(true);
        ringtonePlayer.seekTo(0);
        ringtonePlayer.start();


        localVideoView = (SurfaceViewRenderer) findViewById(R.id.localView);
        remoteVideoView = (SurfaceViewRenderer) findViewById(R.id.remoteView);
        leftAnimationView = findViewById(R.id.left_lottie);
        rightAnimationView = findViewById(R.id.right_lottie);
        priceText = findViewById(R.id.price);
        statusText = findViewById(R.id.call_status);
        timerText = findViewById(R.id.timer);
        timerTextSecondary = findViewById(R.id.timer_switch);
        pauseIcon = findViewById(R.id.pause_icon);
        pauseButton = findViewById(R.id.pause_btn);
        pauseStatusText = findViewById(R.id.pause_status_text);
        muteIcon = findViewById(R.id.mute_icon);
        controlsPanel = findViewById(R.id.controls);
        restorePanel = findViewById(R.id.restore_ui);

        // The tip is anchored to the pause button and shown on the first "startTimer";
        // hideRunnable dismisses it.
        tipBubble = new GuideBubble.GuideBubbleBuilder(pauseButton)
                .setText(getResources().getString(R.string.surprise_vip))
                .build();
        rightAnimationView.setAnimation(R.raw.talking_animal);
        rightAnimationView.loop(true);
        rightAnimationView.playAnimation();
        leftAnimationView.setAnimation(R.raw.talking_animal);
        leftAnimationView.loop(true);
        leftAnimationView.playAnimation();
        localVideoView.setOnTouchListener(createTouchListener());

        // Tapping the remote video brings the controls back and restarts the five-second
        // auto-hide.
        remoteVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controlsPanel.setVisibility(View.VISIBLE);
                restorePanel.setVisibility(View.GONE);
                hideHandler.removeCallbacks(hideRunnable);
                hideHandler.postDelayed(hideRunnable, 5000);
            }
        });

        // The "offlineprice" extra must be present and numeric, or parseDouble throws and onCreate
        // fails. The value is multiplied by 60, so "0.5" shows as "30.0". "startTimer" later
        // replaces this text with the server's point value.
        double price = Double.parseDouble(getIntent().getStringExtra("offlineprice")) * 60;
        priceText.setText(String.format(getResources().getString(R.string.free_call_price), price + ""));

        streamerId = getIntent().getStringExtra("streamerId");

        // The MQTT service runs for the life of this screen and is stopped in onDestroy; from
        // Android O on it must be started as a foreground service.
        serviceIntent = new Intent(this, MqttService.class);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startService(serviceIntent);
        } else {
            startForegroundService(serviceIntent);
        }

        leftAnimationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With callAnswered set, the call is ended locally with message code 1; otherwise
                // only the server is asked to end it.
                if (callAnswered) {
                    StreamerPostMainActivity.finishRequested = true;
                    StreamersActivity.pendingNoticeCode = 1;
                    endCall();
                } else {
                    network.ServerApi.endVideoCall(getApplicationContext(), streamerId, OfflineVideoCallActivity.this);
                }
            }
        });

        // Same end behaviour as the left animation.
        rightAnimationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callAnswered) {
                    StreamerPostMainActivity.finishRequested = true;
                    StreamersActivity.pendingNoticeCode = 1;
                    endCall();
                } else {
                    network.ServerApi.endVideoCall(getApplicationContext(), streamerId, OfflineVideoCallActivity.this);
                }
            }
        });

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cameraShown is true while local video is visible: tapping while it is true
                // hides the camera and sends MemberStreamPause, otherwise the camera is shown and
                // MemberStreamResume is sent.
                if (cameraShown) {
                    streamViewSession.pauseLocalVideo();
                    cameraShown = false;
                    localVideoView.setVisibility(View.INVISIBLE);
                    pauseIcon.setImageResource(R.drawable.sym_camera);
                    pauseStatusText.setText(getResources().getString(R.string.stop_stream));
                    socket.send("{\"code\": \"MemberStreamPause\"}");
                } else {
                    streamViewSession.resumeLocalVideo();
                    localVideoView.setVisibility(View.VISIBLE);
                    pauseIcon.setImageResource(R.drawable.audt_camera);
                    pauseStatusText.setText(getResources().getString(R.string.start_stream));
                    cameraShown = true;
                    socket.send("{\"code\": \"MemberStreamResume\"}");
                }
            }
        });

        muteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mute only toggles while capture is active. audioEnabled tracks the state so the
                // icon and the mute call stay in step.
                if (localCapture != null && localCapture.isActive()) {
                    if (audioEnabled) {
                        localCapture.muteAudio();
                        muteIcon.setImageResource(R.drawable.not_mic);
                        audioEnabled = false;
                    } else {
                        localCapture.unmuteAudio();
                        muteIcon.setImageResource(R.drawable.reg_mic);
                        audioEnabled = true;
                    }
                }
            }
        });

        // A second activity created while one is registered logs "exist" and leaves the earlier
        // instance in place.
        if (OfflineVideoCallActivity.getInstance() == null) {
            instance = this;
        } else Log.e("OfflineVideoCall", "exist");

        // If startCallFlow is not called within 45 seconds, timeoutRunnable ends the attempt.
        timeoutHandler.postDelayed(timeoutRunnable, 45000);
    }

    @Override
    protected void onDestroy() {
        // Restores the normal audio mode, the saved volumes and the speaker setting changed in
        // onCreate and onStreamReady.
        audioManager.setMode(AudioManager.MODE_NORMAL);

        // Khôi phục âm lượng gốc
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalMusicVolume, AudioManager.FLAG_VIBRATE);
        audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, originalSystemVolume, AudioManager.FLAG_VIBRATE);

        // Tắt loa ngoài (khôi phục mặc định)
        audioManager.setSpeakerphoneOn(false);

        // The tone player is stopped and released here, so onStreamReady must not run after
        // onDestroy.
        ringtonePlayer.stop();
        ringtonePlayer.release();
        timeoutHandler.removeCallbacks(timeoutRunnable);
        instance = null;
        CallReceiver.clearVideoActivity(this);
        // Paired with registerReceiver in onCreate.
        unregisterReceiver(callReceiver);
        stopService(serviceIntent);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Leaving the foreground, including when endCall's finish pauses the activity, runs this
        // branch again.
        super.onPause();
        // Leaving the foreground always ends the call, locally when callAnswered is set and
        // otherwise through the server request.
        if (callAnswered) {
            StreamerPostMainActivity.finishRequested = true;
            StreamersActivity.pendingNoticeCode = 1;
            endCall();
        } else {
            network.ServerApi.endVideoCall(getApplicationContext(), streamerId, OfflineVideoCallActivity.this);
        }
    }
}
