/*
 * Runs a viewer's screen for one live room. It picks mode 7, 8 or 9 from the intent, builds the
 * layout, and opens the room WebSocket, whose listener posts each text frame to the main thread
 * for handleMessage. handleMessage acts on the JSON "code" field. The PuberPortrait message leads
 * to initStreamView, which creates a JanusController for the incoming stream and a ViewerSession
 * for the viewer's own camera and mic, both on one EglBase. Much state sits in static fields (chat
 * list, nick maps, gift timing, orientation flags), so onCreate and onDestroy reset it for the
 * next room. Timers on several Handlers move the watermark, request it again, check bandwidth and
 * finish the screen late, and onDestroy removes their callbacks.
 */
package com.quareno.yesliveclient;

import abak.tr.com.boxedverticalseekbar.BoxedVertical;


import app.adapter.ChatroomHougongAdapter;
import app.adapter.GiftAdapter2;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import network.ServerApi;

import colorpicker.ColorPickerBuilder;

import colors.ColorConverter;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.quareno.yesliveclient.domain.ChatroomHougong;
import com.quareno.yesliveclient.domain.GiftHougong;
import com.quareno.yesliveclient.fragments.DiceGameDialog;
import com.quareno.yesliveclient.fragments.GiftGridDialog;
import com.quareno.yesliveclient.fragments.GiftVideoDialogFragment;
import com.quareno.yesliveclient.fragments.VipDialogFragment;
import com.quareno.yesliveclient.service.MyFirebaseMessagingService;

import app.config.AppConfig;

import game.BoastManager;
import callbacks.CallEventListener;
import helper.WordStatusHelper;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;

import app.receivers.BluetoothReceiver;
import app.receivers.CallReceiver;
import app.receivers.HeadsetReceiver;
import app.receivers.PowerReceiver;
import app.receivers.SpeechListener;
import app.receivers.StateListener;
import app.receivers.VolumeObserver;

import services.StreamService;

import state.CallState;
import janus.SharedState;

import app.stream.JanusController;
import app.stream.ViewerSession;

public class StreamRoomActivityHougong extends AppCompatActivity
        implements CallEventListener, StateListener, BoastManager.BoastCallback {
  /**
   * Assigned in initStreamView and used there to route call audio to a wired headset, a Bluetooth
   * headset or the speaker.
   */
  public static AudioManager audioManager;
  /**
   * Set to the current activity in onCreate. getInstance and getInstanceStatic return it, and the
   * gift dialog and speech recognizer setup reach the room through it.
   */
  private static StreamRoomActivityHougong instance;
  /**
   * Filled by initExtraParams with the whole text of four raw resources, each line ending in a
   * newline.
   */
  public static String rawText1;
  public static String rawText2;
  public static String rawText4;
  public static String rawText3;
  /**
   * Pixel size of the default display. It is set in onCreate and again in initExtraParams, and the
   * drag listener uses it to decide which corner the own preview snaps to.
   */
  public static int screenWidth;
  public static int screenHeight;
  /**
   * Shown by initLayout while the stream connects. It is dismissed by onFirstFrame, or by
   * onDestroy if it is still showing.
   */
  private static ProgressDialog progressDialog;
  /**
   * Orientation and layout flags shared by the switch-camera listener, the full-screen toggle and
   * onConfigurationChanged. initExtraParams and onDestroy put all four back to their start values.
   */
  public static boolean fullScreenMode = true;
  public static boolean portraitFlag = true;
  public static boolean landscapeFlag;
  public static boolean portraitMode = true;
  /**
   * True from the start in mode 7, or after a vipReady message. sendGift only sends a gift while
   * it is true and otherwise shows a notice.
   */
  public static boolean vipReady;
  /**
   * Baseline for checkBandwidth. A zero value in either field means no sample has been recorded
   * yet, so the next sample only stores a baseline.
   */
  public static long lastStatsTimestamp;
  public static long lastBytesReceived;
  /**
   * The same list instance is handed to the chat adapter and appended to by addChatMessage. It is
   * cleared in onCreate and in setupRoomMode so a new room starts empty.
   */
  public static List chatMessages = new ArrayList<>();
  public static Map nickToUuid = new HashMap<>();
  public static Map uuidToNick = new HashMap<>();
  /**
   * Its parity chooses the watermark text: even shows watermarkCode, odd shows watermarkMessage.
   * It is static and never reset here, so the alternation carries on across rooms.
   */
  public static int watermarkTick = 0;
  /**
   * When the first entry's length equals the typed text's length, the text watcher clears the
   * input. sendChat empties the list after each send attempt.
   */
  public static List pendingWords = new ArrayList<>();
  /**
   * One-shot bypass for onPause. When true, the next pause only clears it and keeps the room open.
   * It is set through setSkipNextPauseClose and cleared in onCreate while the device charges over
   * USB.
   */
  private static boolean skipNextPauseClose = false;
  /**
   * Only the first BroadcastNick after onCreate decides whether the room is private. Later ones
   * only refresh the nick maps and the viewer count.
   */
  private static boolean firstNickMessage = true;
  /**
   * True for 10 s after the cast button is tapped, or until onDestroy, so that opening the system
   * cast settings does not close the room in onPause.
   */
  private static boolean castGuard = false;
  /**
   * Guards the ViewerVerify reply so it is sent once even if "ready" arrives again. onCreate and
   * onDestroy reset it to 0.
   */
  private static int verifyCount = 0;
  /**
   * Counts consecutive two-second bandwidth samples with at most 10000 new bytes. At 15 the room
   * is closed.
   */
  private static int freezeCount = 0;
  /**
   * sendGift lets a new gift through only when more than cooldown × 1000 ms have passed since
   * lastGiftTime. Both are zeroed in onCreate, so the first gift always passes the time check.
   */
  public static int lastGiftCooldown = 0;
  public static long lastGiftTime = 0L;
  public static int[] hougongIds = new int[0];
  /**
   * A GiftList reply refreshes the open gift dialog only when both flags are set. The gift button
   * sets giftOpened, and the sysMsg handler sets giftRequested.
   */
  public static boolean giftOpened = false;
  public static boolean giftRequested = false;
  /**
   * In modes 1 and 2 the first GiftList starts a 60 s window with giftTimerActive true, and
   * resetRunnable ends it. onDestroy restores both for the next room.
   */
  public static boolean firstGiftPending = true;
  public static boolean giftTimerActive = false;
  /**
   * Items of the emoji grid. A tap appends the tapped item's text to the chat input.
   */
  static final String[] emojis = {"\ud83d\ude00", "\ud83d\ude03", "\ud83d\ude04", "\ud83d\ude01", "\ud83d\ude06",
          "\ud83d\ude05", "\ud83d\ude02", "\ud83e\udd23", "\ud83d\ude07", "\ud83d\ude09", "\ud83d\ude0a",
          "\ud83d\ude42", "\ud83d\ude43", "\ud83d\ude0b", "\ud83d\ude0c", "\ud83d\ude0d", "\ud83e\udd70",
          "\ud83d\ude18", "\ud83d\ude17", "\ud83d\ude19", "\ud83d\ude1a", "\ud83e\udd2a", "\ud83d\ude1c",
          "\ud83d\ude1d", "\ud83d\ude1b", "\ud83e\udd11", "\ud83d\ude0e", "\ud83e\udd13", "\ud83e\uddd0",
          "\ud83e\udd20", "\ud83e\udd73", "\ud83e\udd17", "\ud83e\udd21", "\ud83d\ude0f", "\ud83d\ude36",
          "\ud83d\ude10", "\ud83d\ude11", "\ud83d\ude12", "\ud83d\ude44", "\ud83e\udd28", "\ud83e\udd14",
          "\ud83e\udd2b", "\ud83e\udd2d", "\ud83e\udd25", "\ud83d\ude33", "\ud83d\ude1e", "\ud83d\ude1f",
          "\ud83d\ude20", "\ud83d\ude21", "\ud83e\udd2c", "\ud83d\ude14", "\ud83d\ude15", "\ud83d\ude41",
          "\ud83d\ude2c", "\ud83e\udd7a", "\ud83d\ude23", "\ud83d\ude16", "\ud83d\ude2b", "\ud83d\ude29",
          "\ud83d\ude24", "\ud83d\ude2e", "\ud83d\ude31", "\ud83d\ude28", "\ud83d\ude30", "\ud83d\ude2f",
          "\ud83d\ude26", "\ud83d\ude27", "\ud83d\ude22", "\ud83d\ude25", "\ud83d\ude2a", "\ud83e\udd24",
          "\ud83d\ude13", "\ud83d\ude2d", "\ud83e\udd29", "\ud83d\ude35", "\ud83e\udd74", "\ud83d\ude32",
          "\ud83e\udd2f", "\ud83e\udd10", "\ud83d\ude37", "\ud83e\udd15", "\ud83e\udd12", "\ud83e\udd2e",
          "\ud83e\udd22", "\ud83e\udd27", "\ud83e\udd75", "\ud83e\udd76", "\ud83d\ude34"};
  /**
   * Holds this activity, set in onCreate. It is used as the Context for TextToSpeech, envelope
   * opening and gift-config loading.
   */
  private static Context appContext = null;
  /**
   * Created once per onCreate. Both SurfaceViewRenderers are initialised on its context in
   * initStreamView.
   */
  public static EglBase eglBase = null;

  private EditText chatInput;
  private RelativeLayout cameraPanel;
  private TextView pointsText;
  private RelativeLayout callButton;
  /**
   * Created by startSpeechRecognition. The read end goes to the recognizer as its audio source,
   * and writeAudio writes into the write end through audioOutput.
   */
  ParcelFileDescriptor[] audioPipe;
  private TextView nickText;
  private RelativeLayout hintPanel;
  OutputStream audioOutput;
  private TextView charCountText;
  private RelativeLayout diceButton;
  /**
   * Built in startSpeechRecognition and posted on mainHandler. onDestroy removes all three.
   */
  public Runnable micStopRunnable;
  private TextView modeText;
  private RelativeLayout castButton;
  public Runnable micStartRunnable;
  private TextView watermarkText;
  public RelativeLayout inputRoot;
  public Runnable micErrorRunnable;
  private TextView viewerCountText;
  private SwitchCompat micSwitch;
  private TextView newMessageHint;
  private SwitchCompat cameraSwitch;
  private TextView askButton;
  private GridView emojiGrid;
  private TextView inviteButton;
  private MediaPlayer player;
  private TextView timeCountText;
  private ImageView sendButton;
  private ImageView giftButton;
  private ImageView leaveButton;
  private ImageView avatarView;
  private ImageView menuButton;
  private ImageView emojiButton;
  private PowerReceiver powerReceiver;
  private ImageView privateButton;
  private CallReceiver callReceiver;
  private ImageView traceIcon;
  private Intent serviceIntent;
  private ImageView soundIcon;
  private BluetoothReceiver bluetoothReceiver;
  private ImageView notifyIcon;
  private VolumeObserver volumeObserver;
  private ImageView micIcon;
  private ImageView cameraIcon;
  private ImageView switchCameraIcon;
  private ImageView coverImage;
  private TextView subtitleView;
  private LinearLayout chatPanel;
  private TextView translatedSubtitleView;
  /**
   * String mode code. enterRoom and setupRoomMode set it, and handleMessage compares it with "1",
   * "2", "4", "6" and "8".
   */
  private String roomMode;
  private LinearLayout inputPanel;
  private TextView subtitleLabel;
  /**
   * Taken from the "streamerId" intent extra. Several places call Integer.parseInt on it, so a
   * non-numeric id makes those steps throw.
   */
  public String streamerId;
  private LinearLayout previewOverlay;
  private TextView translateLabel;
  /**
   * Both come from the WaterMark message. The code is the viewer uuid padded to eight digits.
   */
  public String watermarkMessage;
  private LinearLayout actionPanel;
  private TextView castStatusText;
  public String watermarkCode;
  private LinearLayout timePanel;
  private ImageView translateIcon;
  /**
   * Plays the streamer's video into streamRenderer. It is null until initStreamView runs, which is
   * why muteStream and unmuteStream check for null.
   */
  private JanusController streamController;
  private BoxedVertical toySeekBar;
  private RelativeLayout subtitleButtonView;
  /**
   * Handles the viewer's own camera and mic. It is created in initStreamView and started on the
   * first stream-panel tap.
   */
  private ViewerSession viewerSession;
  public ImageView giftBadge;
  private SurfaceViewRenderer previewRenderer;
  /**
   * Read from intent extras in setupRoomMode, defaulting to 100 when absent.
   */
  public int giftMin;
  private SurfaceViewRenderer streamRenderer;
  public LinearLayout wordPanel;
  private LottieAnimationView diceAnimation;
  private LottieAnimationView envelopeAnimation;
  /**
   * Per-minute prices from the intent. privatePoint is shown in the VIP invite dialog.
   */
  public int multiPoint;
  private String envelopeKey;
  public int privatePoint;
  /**
   * Voice-call and music volumes captured in onCreate before the room changes them.
   */
  public int savedVolume;
  public TextToSpeech textToSpeech;
  public int savedMediaVolume;
  private BoastManager boastManager;
  private RelativeLayout topPanel;
  private Button boastButton;
  private RelativeLayout bottomBar;
  private RelativeLayout fullScreenPanel;
  private RelativeLayout colorButton;
  private RelativeLayout soundPanel;
  private RelativeLayout invitePanel;
  MediaRouter mediaRouter;
  private RelativeLayout micPanel;
  MediaRouter.Callback routeCallback;
  private RelativeLayout streamPanel;
  private ListView chatList;
  private RelativeLayout notifyPanel;
  SpeechRecognizer speechRecognizer;
  private float alpha = 0.0F;
  private boolean joined = false;
  /**
   * privateRoom comes from the server and forces private mode. privateChat is the current send
   * mode and decides whether sendChat sends PrivateTalk or talk.
   */
  private boolean privateRoom = false;
  private boolean privateChat = false;
  private boolean soundOn = true;
  private boolean notifyEnabled = true;
  private boolean cameraOn = false;
  /**
   * True while the top, chat and word panels are shown. The root tap, the menu button and
   * hidePanelRunnable use it to decide which way to animate.
   */
  private boolean panelVisible = true;
  private boolean chatOn = true;
  private boolean giftOn = true;
  /**
   * Set when the viewer confirms the group session.
   */
  private boolean manyActive = false;
  /**
   * Holds the GiftHougong objects of the latest GiftList message. The gift dialog gets this same
   * list.
   */
  private List giftList = new ArrayList<>();
  /**
   * Maps each gift index, as a String, to its animation value. It is refilled from each GiftList.
   */
  public Map giftAnimations = new HashMap<>();
  /**
   * Last colour picked in the colour picker, or -1 before any pick. It is passed to the picker as
   * the initial selection.
   */
  private Integer selectedColor = -1;
  private Boolean roundColorSwatches = Boolean.FALSE;
  /**
   * Despite its name, this is false exactly while the emoji grid replaces the keyboard. The root
   * tap, back key and keyboard callback restore the grid state from it.
   */
  private Boolean chatVisible;
  private Boolean subscribed;
  /**
   * False while a gift video is on screen, so a broadcastGift does not open a second one.
   * onGiftVideoClosed sets it back.
   */
  private Boolean giftVideoEnabled;
  /**
   * Lets only the first startTimer message post the billing-started notice.
   */
  private Boolean billingNoticePending;
  /**
   * Hex colour sent with every chat message. It starts as white, is replaced by a random palette
   * colour in setupRoomMode, and the colour picker can change it.
   */
  private String textColor;
  /**
   * Whether the viewer joins with mic and camera. The VIP invite switches or a manual stream-panel
   * tap set them, and onRoomJoined turns off whichever is false.
   */
  public boolean joinWithMic;
  public boolean joinWithCamera;
  /**
   * True when the vipReady handler clicks the stream panel in code. The stream-panel listener then
   * keeps the joinWith choices instead of forcing both on.
   */
  public boolean panelHidden;
  /**
   * Received frame size as strings from WebRTC stats. Both start at "0", so parsing them before
   * stats arrive compares 0 with 0.
   */
  private String frameHeight;
  private String frameWidth;
  /**
   * Copy of the last sent text. It is put back into the input when the server answers OverCDTime.
   */
  private String lastChatText;
  public boolean rightPanelVisible;
  /**
   * translationOn decides whether any subtitle shows. showOriginal decides which of the two
   * subtitle views shows.
   */
  public boolean translationOn;
  public boolean showOriginal;
  /**
   * Seconds left in the timed toy mode, set by TimeModeInit and counted down by timerRunnable.
   */
  public int countdown;
  public GiftGridDialog giftDialog;
  /**
   * 0 after sendGetWord and 1 after a check or reward request. The getWord reply handler chooses a
   * plain display or a result display from it.
   */
  public int wordCheckState;
  /**
   * True for the 6 s dice animation. startDiceGame refuses a new roll while it is set.
   */
  private boolean gameRunning;
  /**
   * Boast game state. boastActive shows the catch button, boastCaught makes a boast_catch exchange
   * stop after one reply, and boastLinkDown follows the network callbacks.
   */
  public boolean boastActive;
  public boolean boastLinkDown;
  public boolean boastCaught;
  /**
   * The viewer's five dice for the current boast round, each 1–6.
   */
  private int[] boastNumbers;
  Handler timerHandler;
  Runnable timerRunnable;
  Intent speechIntent;
  Handler getWordHandler;
  Runnable getWordRunnable;
  Handler finishHandler;
  Runnable finishRunnable;
  Handler hidePanelHandler;
  Runnable hidePanelRunnable;
  Handler panelHandler;
  Runnable panelHideRunnable;
  Runnable castResetRunnable;
  public Handler watermarkHandler;
  public Runnable watermarkRunnable;
  public Handler watermarkRequestHandler;
  public Runnable watermarkRequestRunnable;
  public Handler exitHandler;
  public Runnable exitRunnable;
  public Handler bandwidthHandler;
  public Runnable bandwidthRunnable;
  public Handler resolutionHandler;
  public Runnable resolutionRunnable;
  Runnable resetRunnable;
  Runnable getWordCheckRunnable;
  public Handler mainHandler;

  /**
   * Sets field defaults and builds every Handler/Runnable pair ahead of time. The no-argument
   * Handler binds to the looper of the constructing thread, the main thread for an activity, so
   * all these runnables run there.
   */
  public StreamRoomActivityHougong() {
    chatVisible = Boolean.TRUE;
    subscribed = Boolean.FALSE;
    giftVideoEnabled = Boolean.TRUE;
    billingNoticePending = Boolean.TRUE;
    textColor = "#FFFFFF";
    joinWithMic = false;
    joinWithCamera = false;
    panelHidden = false;
    frameHeight = "0";
    frameWidth = "0";
    lastChatText = "";
    rightPanelVisible = true;
    translationOn = false;
    showOriginal = true;
    countdown = 0;
    giftDialog = new GiftGridDialog();
    wordCheckState = 0;
    gameRunning = false;
    boastActive = false;
    boastLinkDown = false;
    boastCaught = false;
    boastNumbers = new int[5];
    timerHandler = new Handler();
    // Runs once a second from TimeModeStart, decrementing and showing countdown. For example, 3
    // shows 2, 1, then 0, and on reaching 0 it hides the time panel instead of reposting. It
    // expects a positive start value.
    timerRunnable =
            new Runnable() {
              @Override
              public void run() {
                countdown--;
                timeCountText.setText("" + countdown);
                if (countdown != 0) {
                  timerHandler.postDelayed(timerRunnable, 1000L);
                } else {
                  timePanel.setVisibility(View.GONE);
                }
              }
            };
    // Speech recognition intent. startSpeechRecognition adds its audio-source and silence-length
    // extras later.
    speechIntent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
    getWordHandler = new Handler();
    // Asks ServerApi to refresh the room state with this activity as callback.
    // scheduleRoomStateRefresh posts it and stopRoomStateRefresh cancels it.
    getWordRunnable =
            new Runnable() {
              @Override
              public void run() {
                ServerApi.refreshRoomState(getApplicationContext(), StreamRoomActivityHougong.this);
              }
            };
    finishHandler = new Handler();
    // scheduleFinish posts this with a 10 s delay, and cancelFinish removes it again.
    finishRunnable =
            new Runnable() {
              @Override
              public void run() {
                finish();
              }
            };
    hidePanelHandler = new Handler();
    // Full auto-hide, posted 3 s after setup. It slides the top panel up by its height, the chat
    // panel down by its height plus 500 px and the word panel right by its width over 700 ms, then
    // marks the panels hidden.
    hidePanelRunnable =
            new Runnable() {
              @Override
              public void run() {
                topPanel
                        .animate()
                        .alpha(0.0f)
                        .translationY(-topPanel.getHeight())
                        .setDuration(700L);
                chatPanel.animate().alpha(0.0f).translationY(chatPanel.getHeight() + 500).setDuration(700L);
                wordPanel.animate().alpha(0.0f).translationX(wordPanel.getWidth()).setDuration(700L);
                panelVisible = false;
              }
            };
    panelHandler = new Handler();
    // Partial hide after a short reveal. It moves only the top and word panels and leaves the chat
    // panel and panelVisible unchanged.
    panelHideRunnable =
            new Runnable() {
              @Override
              public void run() {
                topPanel
                        .animate()
                        .alpha(0.0f)
                        .translationY(-topPanel.getHeight())
                        .setDuration(700L);
                wordPanel.animate().alpha(0.0f).translationX(wordPanel.getWidth()).setDuration(700L);
              }
            };
    // Ends the cast grace period started by the cast button, so later pauses close the room again.
    castResetRunnable =
            new Runnable() {
              @Override
              public void run() {
                castGuard = false;
              }
            };
    watermarkHandler = new Handler();
    // Moves the watermark to a random spot every 3 s. The margins come from randomInRange, so the
    // left margin is in [50, displayWidth − 280). For example, a width of 1080 gives nextInt(750)
    // + 50, so 50..799.
    watermarkRunnable = new Runnable() {
      @Override
      public void run() {
        try {
          RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                  RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
          p.leftMargin = randomInRange(50, StreamRoomActivity.displayWidth - 280);
          p.topMargin = randomInRange(50, StreamRoomActivity.displayHeight - watermarkText.getMeasuredHeight());
          watermarkText.setLayoutParams(p);

          // The text alternates between code and message. With watermarkTick 0, 1, 2 the loop shows
          // code, message, code, each for 3 s.
          if (watermarkTick % 2 == 0) {
            watermarkText.setText(watermarkCode);
          } else {
            watermarkText.setText(watermarkMessage);
          }

          // Reposting happens only after the text is set. An exception earlier in the block, such
          // as a non-positive random range, skips the repost, and the loop stays stopped until
          // startWatermarkLoop posts it again.
          watermarkHandler.postDelayed(this, 3000L);
          watermarkTick++;
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    };
    watermarkRequestHandler = new Handler();
    // Asks for the watermark once a minute. The first run comes 10 s after setupRoomMode.
    watermarkRequestRunnable = new Runnable() {
      @Override
      public void run() {
        try {
          // The repost comes before the send, so a failed send still schedules the next request.
          watermarkRequestHandler.postDelayed(this, 60000L);
          AppConfig.getStreamSocket().send("{\"code\": \"getWaterMark\"}");
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    };
    exitHandler = new Handler();
    // Sets connectionState 1 before finishing. The bandwidth and socket-closing paths use 2.
    exitRunnable =
            new Runnable() {
              @Override
              public void run() {
                AppConfig.connectionState = 1;
                finish();
              }
            };
    bandwidthHandler = new Handler();
    // Checks bandwidth every 2 s, starting 5 s after onStreamReady.
    bandwidthRunnable =
            new Runnable() {
              @Override
              public void run() {
                try {
                  checkBandwidth();
                  // The repost comes after checkBandwidth. If that call throws an exception it
                  // does not catch, the checks stop for good.
                  bandwidthHandler.postDelayed(this, 2000L);
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
            };
    resolutionHandler = new Handler();
    // One-shot layout fit, run 1.5 s after onStreamReady.
    resolutionRunnable =
            new Runnable() {
              @Override
              public void run() {
                try {
                  adjustResolution();
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
            };
    // Ends the 60 s gift window that GiftList starts in modes 1 and 2.
    resetRunnable =
            new Runnable() {
              @Override
              public void run() {
                giftTimerActive = false;
              }
            };
    // Posted 60 s after an enabled word status. It asks the server to check the collected words.
    getWordCheckRunnable =
            new Runnable() {
              @Override
              public void run() {
                sendGetWordCheck();
              }
            };
    mainHandler = new Handler();
  }

  /**
   * Posts a local notice first, then shows the non-cancelable invite fragment with this activity
   * attached.
   */
  private void showAskInviteDialog() {
    addChatMessage("\u9080\u8acb\u5df2\u9001\u51fa \u8acb\u7a0d\u5f8c", 100, 0, "", "", "");
    VipDialogFragment fragment = new VipDialogFragment();
    fragment.setCancelable(false);
    fragment.setRoomActivity(this);
    fragment.show(getFragmentManager(), "ask121DialogFragment");
  }

  /**
   * Called by enterRoom after initLayout, so every view field is already bound. It reads the
   * intent extras, attaches all listeners and then applies the look of the chosen mode.
   */
  private void setupRoomMode(int roomModeId) {
    roomMode = "" + roomModeId;
    // Prices, follow state and gift minimum come from the launching intent. Missing extras fall
    // back to 0, false and 100.
    multiPoint = getIntent().getIntExtra("multiPoint", 0);
    privatePoint = getIntent().getIntExtra("privatePoint", 0);
    // The follow icon matches the intent's "trace" flag. showSubscribeDialog later chooses follow
    // or unfollow from subscribed.
    subscribed = getIntent().getBooleanExtra("trace", false);
    giftMin = getIntent().getIntExtra("giftMin", 100);
    if (subscribed) {
      traceIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_following));
    } else {
      traceIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_follow));
    }
    // Room notification sounds follow a stored preference that defaults to on. The notify panel
    // flips and saves it.
    if (getSharedPreferences("yeslive", MODE_PRIVATE).getBoolean("roomNotify", true)) {
      notifyIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_sound_on));
      notifyEnabled = true;
    } else {
      notifyIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_sound_off));
      notifyEnabled = false;
    }
    // Tapping the background opens or closes the panels and the keyboard.
    inputRoot.setOnClickListener(createRootClickListener());
    traceIcon.setOnClickListener(createTraceClickListener());
    pickRandomTextColor();
    previewRenderer.setOnTouchListener(createDragTouchListener());
    // The two switches only show state. The mic and camera listeners flip them so they stay in
    // step with the ViewerSession controller.
    micSwitch.setClickable(false);
    cameraSwitch.setClickable(false);
    streamPanel.setOnClickListener(createStreamClickListener());
    switchCameraIcon.setOnClickListener(createSwitchCameraClickListener());
    cameraIcon.setOnClickListener(createCameraClickListener());
    cameraPanel.setOnClickListener(createCameraClickListener());
    micIcon.setOnClickListener(createMicClickListener());
    micPanel.setOnClickListener(createMicClickListener());
    soundPanel.setOnClickListener(createSoundClickListener());
    notifyPanel.setOnClickListener(createNotifyClickListener());
    invitePanel.setOnClickListener(createInvitePanelClickListener());
    chatList.setDivider(null);
    fullScreenPanel.setOnClickListener(createFullScreenClickListener());
    chatList.setOnScrollListener(createScrollListener());
    chatList.setAdapter(createChatAdapter());
    giftButton.setOnClickListener(createGiftClickListener());
    privateButton.setOnClickListener(createPrivateClickListener());
    emojiButton.setOnClickListener(createEmojiClickListener());
    // Before the first video frame, send only posts a wait notice. onFirstFrame replaces this
    // listener with the real sender.
    sendButton.setOnClickListener(createSendBeforeStreamClickListener());
    chatInput.addTextChangedListener(createTextWatcher());
    chatInput.setOnClickListener(createInputClickListener());
    chatInput.setOnFocusChangeListener(createFocusChangeListener());
    chatInput.setOnEditorActionListener(createEditorActionListener());
    watermarkText.setText(watermarkMessage);
    askButton.setOnClickListener(createAskClickListener());
    inviteButton.setOnClickListener(createInviteClickListener());
    newMessageHint.setOnClickListener(createNewMessageClickListener());
    initColorPicker();
    menuButton.setOnClickListener(createMenuClickListener());
    // Clears the list that was just given to the adapter, so nothing from an earlier room shows.
    chatMessages.clear();
    nickText.setText(getIntent().getStringExtra("nick"));
    Glide.with(this).load(getIntent().getStringExtra("avatar")).into(avatarView);
    Glide.with(this).load(getIntent().getStringExtra("avatar")).into(coverImage);
    leaveButton.setOnClickListener(createLeaveClickListener());
    // The panels hide automatically 3 s after the room opens.
    hidePanelHandler.postDelayed(hidePanelRunnable, 3000L);
    // Keyboard show and hide events arrive in onChanged.
    registerKeyboardListener(this);
    // Mode 7 (private) opens chat and the stream panel at once, hides the invite panel and starts
    // the watermark loop.
    if (roomModeId == 7) {
      chatInput.setVisibility(View.VISIBLE);
      sendButton.setVisibility(View.VISIBLE);
      actionPanel.setVisibility(View.GONE);
      modeText.setText(getResources().getString(R.string.room_mode_private));
      modeText.setBackground(getDrawable(R.drawable.mode_bg_private));
      streamPanel.setVisibility(View.VISIBLE);
      invitePanel.setVisibility(View.GONE);
      startWatermarkLoop();
    }
    // Mode 8 (multi) opens chat and keeps the invite panel.
    if (roomModeId == 8) {
      chatInput.setVisibility(View.VISIBLE);
      sendButton.setVisibility(View.VISIBLE);
      actionPanel.setVisibility(View.GONE);
      modeText.setText(getResources().getString(R.string.room_mode_multi));
      modeText.setBackground(getDrawable(R.drawable.mode_bg_multi));
    }
    // Mode 9 (free) opens chat and hides the invite panel.
    if (roomModeId == 9) {
      chatInput.setVisibility(View.VISIBLE);
      sendButton.setVisibility(View.VISIBLE);
      actionPanel.setVisibility(View.GONE);
      modeText.setText(getResources().getString(R.string.room_mode_free));
      invitePanel.setVisibility(View.GONE);
      modeText.setBackground(getDrawable(R.drawable.mode_bg_free));
    }
    // First watermark request after 10 s. The request runnable then repeats every 60 s.
    watermarkRequestHandler.postDelayed(watermarkRequestRunnable, 10000L);
    setupSubtitleButton();
    callButton.setOnClickListener(createCallClickListener());
    diceButton.setOnClickListener(createDiceClickListener());
    // The dice button stays hidden until a VIP session begins, through a vipReady message or an
    // accepted invite.
    diceButton.setVisibility(View.GONE);
    // Tapping the envelope hides it and opens it through ServerApi with the key from the latest
    // "envelope" message.
    envelopeAnimation.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        envelopeAnimation.setVisibility(View.GONE);
        ServerApi.openEnvelope(getAppContext(), envelopeKey, StreamRoomActivityHougong.this);
      }
    });
    toySeekBar.setOnBoxedPointsChangeListener(new BoxedVertical.OnValuesChangeListener() {
      @Override
      public void onPointsChanged(BoxedVertical boxedVertical, int points) {
        // Each value is forwarded over the toy socket opened by startToySocket.
        Log.e("qqqq", points + ": toy value");
        AppConfig.getToySocket().send("{ \"code\": \"vdata\", \"v\": " + points + " }");
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
          // createOneShot accepts amplitudes 1–255 or -1, so points * 12 is kept in 1..255, for
          // example 10 → 120. Below API 26 the value is sent but there is no vibration.
          VibrationEffect ve = VibrationEffect.createOneShot(1000L, Math.max(1, Math.min(255, points * 12)));
          v.cancel();
          v.vibrate(ve);
        }
      }

      @Override
      public void onStartTrackingTouch(BoxedVertical boxedVertical) {}

      @Override
      public void onStopTrackingTouch(BoxedVertical boxedVertical) {}
    });
    textToSpeech = new TextToSpeech(getAppContext(), new TextToSpeech.OnInitListener() {
      @Override
      public void onInit(int status) {
        // The language is set only when the engine started.
        if (status != TextToSpeech.ERROR) {
          textToSpeech.setLanguage(Locale.CHINESE);
        }
      }
    });
    boastButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        catchBoast();
      }
    });
    // Listens for presentation-display changes on live-video and remote-playback routes. onDestroy
    // removes the callback.
    mediaRouter = MediaRouter.getInstance(getApplicationContext());
    MediaRouteSelector selector = new MediaRouteSelector.Builder()
            .addControlCategory("android.media.intent.category.LIVE_VIDEO")
            .addControlCategory("android.media.intent.category.REMOTE_PLAYBACK")
            .build();
    // Every change of the presentation display flips the window's secure flag through
    // toggleSecureFlag.
    routeCallback = new MediaRouter.Callback() {
      @Override
      public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo route) {
        super.onRoutePresentationDisplayChanged(router, route);
        toggleSecureFlag(StreamRoomActivityHougong.this);
      }
    };
    mediaRouter.addCallback(selector, routeCallback);
  }

  /**
   * Attaches the subtitle listener through the subtitleButton accessor.
   */
  private void setupSubtitleButton() {
    subtitleButton().setOnClickListener(createSubtitleClickListener());
  }

  private RelativeLayout subtitleButton() {
    return subtitleButtonView;
  }

  /**
   * Reads the whole stream line by line and adds "\n" after each line, the last included, so
   * "a\r\nb" becomes "a\nb\n". It uses the platform default charset and always closes the stream.
   * After an IOException it returns only the text read so far.
   */
  public static String readStream(InputStream is) {
    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    StringBuilder allText = new StringBuilder();
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        // The string concatenation builds a temporary string for each line before appending it.
        allText.append(line + "\n");
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        is.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return allText.toString();
  }

  /**
   * Watches layout changes of the content root to tell when the soft keyboard opens or closes, and
   * reports only real changes to the listener.
   */
  private void registerKeyboardListener(StateListener listener) {
    View root = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
    root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      private boolean wasOpened;
      private final int defaultKeyboardHeightDp = 100;
      private final int estimatedKeyboardDp = 48 + defaultKeyboardHeightDp;
      private final Rect rect = new Rect();

      @Override
      public void onGlobalLayout() {
        boolean isShown = true;
        // The threshold is 148 dp in pixels. At density 3 that is 444 px, so a root of 2340 px
        // with 1300 px visible (difference 1040) counts as keyboard shown.
        int estimatedKeyboardHeight =
                (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, estimatedKeyboardDp, root.getResources().getDisplayMetrics());
        root.getWindowVisibleDisplayFrame(rect);
        int height = root.getRootView().getHeight();
        // A hidden part smaller than the threshold, such as navigation bars, counts as no
        // keyboard.
        if (height - (rect.bottom - rect.top) < estimatedKeyboardHeight) {
          isShown = false;
        }
        // wasOpened starts false, so the first report happens when the keyboard first appears.
        if (isShown == wasOpened) {
          Log.i("Keyboard state", "Ignoring global layout change...");
          return;
        }
        wasOpened = isShown;
        listener.onChanged(isShown);
      }
    });
  }

  /**
   * The adapter works on the shared static chatMessages list and is given the streamer id and this
   * activity.
   */
  private ChatroomHougongAdapter createChatAdapter() {
    ChatroomHougongAdapter chatAdapter = new ChatroomHougongAdapter(this, chatMessages);
    chatAdapter.setUserId(streamerId);
    chatAdapter.setActivity(this);
    return chatAdapter;
  }

  /**
   * Opens the dice dialog, then clicks the menu button to toggle the panels.
   */
  private View.OnClickListener createDiceClickListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        DiceGameDialog fragment = new DiceGameDialog();
        fragment.setRoom(StreamRoomActivityHougong.this);
        fragment.setCancelable(false);
        fragment.show(getFragmentManager(), "roomDiceFragment");
        // performClick runs the menu listener, which hides the panels if they were shown.
        menuButton.performClick();
      }
    };
  }

  /**
   * Only IME_ACTION_SEND sends the message. Every other action is logged and ignored.
   */
  private void handleImeAction(int actionId) {
    switch (actionId) {
      case EditorInfo.IME_ACTION_UNSPECIFIED:
        Log.e("BALLACK", "IME_ACTION_UNSPECIFIED");
        break;
      case EditorInfo.IME_ACTION_NONE:
        Log.e("BALLACK", "IME_ACTION_NONE");
        break;
      case EditorInfo.IME_ACTION_GO:
        Log.e("BALLACK", "IME_ACTION_GO");
        break;
      case EditorInfo.IME_ACTION_SEARCH:
        Log.e("BALLACK", "IME_ACTION_SEARCH");
        break;
      case EditorInfo.IME_ACTION_SEND:
        sendChat();
        break;
      case EditorInfo.IME_ACTION_NEXT:
        Log.e("BALLACK", "IME_ACTION_NEXT");
        break;
      case EditorInfo.IME_ACTION_DONE:
        Log.e("BALLACK", "IME_ACTION_DONE");
        break;
      case EditorInfo.IME_ACTION_PREVIOUS:
        Log.e("BALLACK", "IME_ACTION_PREVIOUS");
        break;
      default:
        break;
    }
  }

  /**
   * Opens the group-session confirm dialog.
   */
  private View.OnClickListener createAskClickListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showActiveManyDialog();
      }
    };
  }

  /**
   * Runs on the main thread once the streamer's portrait message arrives. Both renderers must be
   * initialised with eglBase before JanusController and ViewerSession use them.
   */
  private void initStreamView() {
    // Shows the points balance already known to ServerApi.
    pointsText.setText("" + ServerApi.point);
    if (cameraOn) {
      previewRenderer.setVisibility(View.VISIBLE);
      previewOverlay.setVisibility(View.VISIBLE);
    } else {
      previewRenderer.setVisibility(View.INVISIBLE);
      previewOverlay.setVisibility(View.GONE);
    }
    streamRenderer.setVisibility(View.VISIBLE);
    // Renderer init must come before either controller draws into them. Only the stream renderer
    // reports the first frame.
    previewRenderer.init(eglBase.getEglBaseContext(), null);
    // The first rendered frame of the streamer's video calls onFirstFrame, which ends the loading
    // state.
    streamRenderer.init(eglBase.getEglBaseContext(), new RendererCommon.RendererEvents() {
      @Override
      public void onFirstFrameRendered() {
        onFirstFrame();
      }

      @Override
      public void onFrameResolutionChanged(int width, int height, int rotation) {}
    });
    // The stream controller starts and resumes at once. The room socket then gets watchStream
    // through onPluginAttached.
    streamController = new JanusController(streamRenderer);
    streamController.start(this, true, true, true, this);
    streamController.resume();
    // Call audio routing is decided once, when the stream view starts. Later headset changes are
    // not re-checked here.
    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    Log.e("gggg1234555555", audioManager.isWiredHeadsetOn() + "  " + isBluetoothHeadsetConnected());
    // Audio routing: a wired headset turns the speaker off. Otherwise a connected Bluetooth
    // headset turns the speaker off and starts SCO, and without one the speaker stays on.
    if (audioManager.isWiredHeadsetOn()) {
      audioManager.setMode(AudioManager.MODE_NORMAL);
      audioManager.setSpeakerphoneOn(false);
    } else {
      audioManager.setMode(AudioManager.MODE_NORMAL);
      audioManager.setSpeakerphoneOn(true);
      if (isBluetoothHeadsetConnected()) {
        audioManager.setSpeakerphoneOn(false);
        audioManager.startBluetoothSco();
      } else {
        audioManager.setSpeakerphoneOn(true);
      }
    }
    // The same renderers are shared with JanusController.
    viewerSession = new ViewerSession(previewRenderer, streamRenderer);
    viewerSession.init(this, true, true, true, this);
  }

  /**
   * Removes any pending run first, so repeated calls keep a single watermark loop. The first move
   * comes after 1 s.
   */
  private void startWatermarkLoop() {
    watermarkHandler.removeCallbacks(watermarkRunnable);
    watermarkHandler.postDelayed(watermarkRunnable, 1000L);
  }

  /**
   * Tapping the input restores the keyboard, closes the emoji grid and resets the emoji icon.
   */
  private View.OnClickListener createInputClickListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        emojiButton.setImageDrawable(getDrawable(R.drawable.emoji));
        chatVisible = Boolean.TRUE;
        showKeyboard();
        emojiGrid.setVisibility(View.GONE);
      }
    };
  }

  /**
   * Opens the room socket with ServerApi.cookie as cookie header. The socket is stored in
   * AppConfig, and the rest of the code sends on it from there.
   */
  private void startWebSocket(String mode) {
    Log.e("startWsChat", StreamersActivity.processUrl + "  " + AppConfig.liveRoomSocketUrl);
    // The same cookie value is also sent as the token in ViewerVerify.
    Request request = new Request.Builder().addHeader("cookie", ServerApi.cookie).url(AppConfig.liveRoomSocketUrl).build();
    ChatWebSocketListener listener = new ChatWebSocketListener();
    listener.setMode(mode);
    OkHttpClient client = new OkHttpClient();
    // ChatWebSocketListener posts incoming frames to the main thread and finishes the activity
    // when the server closes the socket.
    AppConfig.setStreamSocket(client.newWebSocket(request, listener));
    client.dispatcher().executorService().shutdown();
  }

  /**
   * The toy socket is stored in AppConfig. The toy seek bar and TimeModeStart send on it.
   */
  private void startToySocket(String url) {
    // The toy socket request carries no cookie header, unlike the room socket.
    Request request = new Request.Builder().url(url).build();
    ToyWebSocketListener listener = new ToyWebSocketListener();
    OkHttpClient client = new OkHttpClient();
    AppConfig.setToySocket(client.newWebSocket(request, listener));
    client.dispatcher().executorService().shutdown();
  }

  /**
   * Returns true for every action, so the editor consumes even the actions that handleImeAction
   * ignores.
   */
  private TextView.OnEditorActionListener createEditorActionListener() {
    return new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        handleImeAction(actionId);
        // Consuming the event keeps the IME from running its default action as well.
        return true;
      }
    };
  }

  /**
   * Both gaining and losing focus call showKeyboard.
   */
  private View.OnFocusChangeListener createFocusChangeListener() {
    return new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        showKeyboard();
      }
    };
  }

  /**
   * Only stops reposting. The watermark text stays where it last moved.
   */
  private void stopWatermarkLoop() {
    watermarkHandler.removeCallbacks(watermarkRunnable);
  }

  /**
   * Starts a call to the streamer through ServerApi, then toggles the panels.
   */
  private View.OnClickListener createCallClickListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ServerApi.startCall(getApplicationContext(), streamerId, StreamRoomActivityHougong.this);
        menuButton.performClick();
      }
    };
  }

  private View.OnClickListener createLeaveClickListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showLeaveDialog();
      }
    };
  }

  /**
   * Flips the mic and tells the server to pause or resume the member stream. The preview and its
   * overlay hide and show with the mic.
   */
  private View.OnClickListener createMicClickListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (micSwitch.isChecked()) {
          micSwitch.setChecked(false);
          viewerSession.getController().disableMic();
          previewOverlay.setVisibility(View.INVISIBLE);
          previewRenderer.setVisibility(View.INVISIBLE);
          // The room server learns of the pause through this message as well as through the media
          // change.
          AppConfig.getStreamSocket().send("{\"code\": \"MemberStreamPause\"}");
        } else {
          micSwitch.setChecked(true);
          viewerSession.getController().enableMic();
          previewOverlay.setVisibility(View.VISIBLE);
          previewRenderer.setVisibility(View.VISIBLE);
          AppConfig.getStreamSocket().send("{\"code\": \"MemberStreamResume\"}");
        }
      }
    };
  }

  /**
   * The switch state lives in this listener. The first tap clears fullScreenMode, landscapeFlag
   * and portraitFlag, and the next tap sets fullScreenMode and portraitFlag back but leaves
   * landscapeFlag false. onConfigurationChanged reads these flags.
   */
  private View.OnClickListener createSwitchCameraClickListener() {
    return new View.OnClickListener() {
      boolean toggled = true;

      @Override
      public void onClick(View v) {
        if (toggled) {
          toggled = false;
          fullScreenMode = false;
          landscapeFlag = false;
          portraitFlag = false;
          switchCameraIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_camera_back));
          switchCameraIcon.setForegroundTintList(getResources().getColorStateList(R.color.icon_tint));
        } else {
          toggled = true;
          fullScreenMode = true;
          portraitFlag = true;
          switchCameraIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_camera_front));
          switchCameraIcon.setForegroundTintList(getResources().getColorStateList(R.color.icon_tint));
        }
        // The camera is switched on every tap, whatever the flags say.
        viewerSession.getController().switchCamera();
      }
    };
  }

  /**
   * Returns the activity stored by onCreate, or null before that.
   */
  public static Context getAppContext() {
    return appContext;
  }

  /**
   * Flips the camera switch, its icon and the session's camera together.
   */
  private View.OnClickListener createCameraClickListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (cameraSwitch.isChecked()) {
          cameraSwitch.setChecked(false);
          cameraIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_camera_off));
          viewerSession.getController().disableCamera();
        } else {
          cameraSwitch.setChecked(true);
          viewerSession.getController().enableCamera();
          cameraIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_camera_on));
        }
      }
    };
  }

  /**
   * Returns the most recently created room activity.
   */
  public static StreamRoomActivityHougong getInstance() {
    return instance;
  }

  /**
   * Stream panel with three states: the first tap starts the ViewerSession on the room socket and
   * shows the own preview and controls, then taps alternate between pausing and resuming mic and
   * camera together.
   */
  private View.OnClickListener createStreamClickListener() {
    return new View.OnClickListener() {
      boolean firstClick = true;
      boolean streaming = true;

      @Override
      public void onClick(View v) {
        // A manual tap (panelHidden false) means join with both devices. When vipReady clicks this
        // panel in code, panelHidden is true and the invite choices stay.
        if (!panelHidden) {
          joinWithMic = true;
          joinWithCamera = true;
        }
        menuButton.performClick();
        // Starting the session on the room socket leads to the room_join messages handled in
        // handleMessage.
        if (firstClick) {
          cameraOn = true;
          viewerSession.start(AppConfig.getStreamSocket());
          previewRenderer.setVisibility(View.VISIBLE);
          previewOverlay.setVisibility(View.VISIBLE);
          micPanel.setVisibility(View.VISIBLE);
          cameraPanel.setVisibility(View.VISIBLE);
          firstClick = false;
          streamPanel.setVisibility(View.GONE);
        } else if (streaming) {
          viewerSession.getController().disableMic();
          viewerSession.getController().disableCamera();
          AppConfig.getStreamSocket().send("{\"code\": \"MemberStreamPause\"}");
          previewRenderer.setVisibility(View.INVISIBLE);
          previewOverlay.setVisibility(View.INVISIBLE);
          streaming = false;
        } else {
          viewerSession.getController().enableMic();
          viewerSession.getController().enableCamera();
          previewRenderer.setVisibility(View.VISIBLE);
          previewOverlay.setVisibility(View.VISIBLE);
          AppConfig.getStreamSocket().send("{\"code\": \"MemberStreamResume\"}");
          streaming = true;
        }
      }
    };
  }

  /**
   * With panels shown, the tap hides them through the menu button. With panels hidden, it shows
   * top and word panels for 1.5 s only.
   */
  private View.OnClickListener createRootClickListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (panelVisible) {
          menuButton.performClick();
        } else {
          topPanel.animate().alpha(1.0F).translationY(0.0F).setDuration(700L);
          wordPanel.animate().alpha(1.0F).translationX(0.0F).setDuration(700L);
          // This delay hides only the top and word panels, so the chat panel stays as it was.
          panelHandler.postDelayed(panelHideRunnable, 1500L);
        }
        // If the emoji grid is open, the first tap closes the grid and input panel. Otherwise it
        // only hides the keyboard.
        if (!chatVisible) {
          chatVisible = Boolean.TRUE;
          emojiGrid.setVisibility(View.GONE);
          inputPanel.setVisibility(View.GONE);
          emojiButton.setImageDrawable(getDrawable(R.drawable.emoji));
        } else {
          hideKeyboard();
        }
      }
    };
  }

  /**
   * Each tap builds a new dialog on the current gift list. giftOpened lets a later GiftList reply
   * refresh it.
   */
  private View.OnClickListener createGiftClickListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Marks the dialog open and resets the adapter's toy-gift flag before the grid is filled.
        giftOpened = true;
        GiftAdapter2.toyGiftListed = false;
        giftDialog = new GiftGridDialog();
        giftDialog.setGifts(giftList);
        giftDialog.setRoom(getInstanceStatic());
        giftDialog.setCancelable(true);
        giftDialog.show(getFragmentManager(), "roomGiftFragment");
      }
    };
  }

  /**
   * In a private room every tap keeps private mode and posts a notice. Otherwise taps alternate
   * between private and public chat.
   */
  private View.OnClickListener createPrivateClickListener() {
    return new View.OnClickListener() {
      boolean toggled = true;

      @Override
      public void onClick(View v) {
        // privateRoom comes from the first BroadcastNick and can't be turned off here.
        if (privateRoom) {
          privateButton.setImageDrawable(getDrawable(R.drawable.ic_private_on));
          chatInput.setBackground(getDrawable(R.drawable.input_bg_private));
          addChatMessage(getResources().getString(R.string.private_room_notice), 100, 0, "", "", "");
        } else if (toggled) {
          privateButton.setImageDrawable(getDrawable(R.drawable.ic_private_on));
          chatInput.setBackground(getDrawable(R.drawable.input_bg_private));
          toggled = false;
          privateChat = true;
        } else {
          privateButton.setImageDrawable(getDrawable(R.drawable.ic_private_off));
          chatInput.setBackground(getDrawable(R.drawable.input_bg_public));
          privateChat = false;
          toggled = true;
        }
      }
    };
  }

  /**
   * Package-visible twin of getInstance, used to give the gift dialog its room.
   */
  static StreamRoomActivityHougong getInstanceStatic() {
    return instance;
  }

  /**
   * Starts the 10 s cast grace period that keeps onPause from closing the room.
   */
  private View.OnClickListener createCastClickListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        castGuard = true;
        // Without any headset, cast settings open at once. With a wired or Bluetooth headset, a
        // warning dialog comes first.
        if (!isBluetoothHeadsetConnected() && !HeadsetReceiver.getHeadsetConnected()) {
          try {
            startActivity(new Intent("android.settings.CAST_SETTINGS"));
          } catch (Exception e) {
            Log.e("qqqqq", "Device not supported");
          }
        } else {
          showCastDialog();
        }
        // Removing before posting makes the 10 s count from the latest tap.
        mainHandler.removeCallbacks(castResetRunnable);
        mainHandler.postDelayed(castResetRunnable, 10000L);
      }
    };
  }

  /**
   * Used by initStreamView for audio routing and by the cast button to choose the warning path.
   */
  public static boolean isBluetoothHeadsetConnected() {
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    // A missing or disabled adapter counts as not connected.
    return bluetoothAdapter != null
            && bluetoothAdapter.isEnabled()
            && bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
  }

  /**
   * Opens the follow or unfollow confirmation.
   */
  private View.OnClickListener createTraceClickListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showSubscribeDialog();
      }
    };
  }

  /**
   * A result of 0 shows the empty-envelope text. Any other value is put into the points text, so
   * 50 gives envelope_points with "50".
   */
  private void showEnvelopeDialog(int result) {
    String message = result == 0
            ? getResources().getString(R.string.envelope_empty)
            : String.format(getResources().getString(R.string.envelope_points), "" + result);
    Dialog envelopeDialog = new Dialog(this, R.style.CustomDialog);
    envelopeDialog.setContentView(R.layout.dialog_room_confirm);
    ((TextView) envelopeDialog.findViewById(R.id.dialog_message)).setText(Html.fromHtml(message));
    Button okButton = envelopeDialog.findViewById(R.id.dialog_ok_button);
    envelopeDialog.findViewById(R.id.dialog_cancel_button).setVisibility(View.GONE);
    okButton.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                envelopeDialog.cancel();
              }
            });
    envelopeDialog.show();
  }

  /**
   * Warns before opening cast settings, because a headset is connected. Cancel leaves the settings
   * closed.
   */
  private void showCastDialog() {
    String message = getResources().getString(R.string.cast_headset_warning);
    Dialog dialog = new Dialog(this, R.style.CustomDialog);
    dialog.setContentView(R.layout.dialog_room_confirm);
    ((TextView) dialog.findViewById(R.id.dialog_message)).setText(Html.fromHtml(message));
    Button okButton = dialog.findViewById(R.id.dialog_ok_button);
    Button cancelButton = dialog.findViewById(R.id.dialog_cancel_button);
    okButton.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                try {
                  startActivity(new Intent("android.settings.CAST_SETTINGS"));
                } catch (Exception e) {
                  Log.e("qqqqq", "Device not supported");
                }
                dialog.cancel();
              }
            });
    cancelButton.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                dialog.cancel();
              }
            });
    dialog.show();
  }

  /**
   * Temporary send handler until the stream shows: it posts a notice and closes the emoji and
   * keyboard without sending anything.
   */
  private View.OnClickListener createSendBeforeStreamClickListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        addChatMessage(getResources().getString(R.string.chat_wait_for_stream), 100, 0, "", "", "");
        emojiButton.setImageDrawable(getDrawable(R.drawable.emoji));
        chatVisible = Boolean.TRUE;
        emojiGrid.setVisibility(View.GONE);
        hideKeyboard();
        chatList.setVisibility(View.VISIBLE);
      }
    };
  }

  /**
   * Loads the raw texts, the streamer id and the screen size, and resets the orientation flags and
   * the bandwidth baseline before the layout is built.
   */
  private synchronized void initExtraParams() {
    rawText1 = readStream(getResources().openRawResource(R.raw.room_text_1));
    rawText2 = readStream(getResources().openRawResource(R.raw.room_text_2));
    rawText3 = readStream(getResources().openRawResource(R.raw.room_text_3));
    rawText4 = readStream(getResources().openRawResource(R.raw.room_text_4));
    streamerId = getIntent().getStringExtra("streamerId");
    DisplayMetrics displayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    screenWidth = displayMetrics.widthPixels;
    screenHeight = displayMetrics.heightPixels;
    // Zero values make the first bandwidth sample a baseline only.
    lastStatsTimestamp = 0L;
    lastBytesReceived = 0;
    fullScreenMode = true;
    portraitFlag = true;
    landscapeFlag = false;
    portraitMode = true;
  }

  /**
   * Real send handler, installed by onFirstFrame.
   */
  private View.OnClickListener createSendClickListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        sendChat();
      }
    };
  }

  /**
   * Starts a looping ring and a 500 ms vibration every second, the first one after 1 s. The
   * handler and runnable go to the invite dialog so accept, reject or timeout can stop them.
   */
  private void startVipVibration(WebSocket socket, JSONObject json) {
    player = MediaPlayer.create(getApplicationContext(), R.raw.vip_invite_ring);
    player.setLooping(true);
    player.start();
    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    // A handler on the main looper, so the vibration loop keeps running whichever thread called
    // this.
    Handler vibrationHandler = new Handler(Looper.getMainLooper());
    Runnable vibrationRunnable = new Runnable() {
      @Override
      public void run() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          vibrator.vibrate(VibrationEffect.createOneShot(500L, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
          vibrator.vibrate(500L);
        }
        vibrationHandler.postDelayed(this, 1000L);
      }
    };
    vibrationHandler.postDelayed(vibrationRunnable, 1000L);
    // player may be replaced later, so the dialog keeps its own reference to this ringtone.
    showVipInviteDialog(vibrationHandler, vibrationRunnable, socket, json);
  }

  /**
   * The toggled flag is local to this listener. The first tap makes the stream view nearly full
   * screen, and the next restores the layout picked by fullScreenMode.
   */
  private View.OnClickListener createFullScreenClickListener() {
    return new View.OnClickListener() {
      boolean toggled = true;

      @Override
      public void onClick(View v) {
        if (toggled) {
          Display display = getWindowManager().getDefaultDisplay();
          Point size = new Point();
          display.getSize(size);
          int width = size.x;
          // The near-full-screen view leaves 100 px of the display height free. On 1080×2340 that
          // is 1080×2240.
          int height = size.y - 100;
          RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
          params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
          params.setMargins(0, 0, 0, 0);
          streamRenderer.setLayoutParams(params);
          toggled = false;
        } else {
          Display display = getWindowManager().getDefaultDisplay();
          Point size = new Point();
          display.getSize(size);
          int width = size.x;
          int height = size.y;
          RelativeLayout.LayoutParams params;
          // Restoring: with fullScreenMode the view is full width and 40 % of the height, so
          // 1080×2340 gives 1080×936. Otherwise it is (height × 0.7) by width, 1638×1080.
          if (fullScreenMode) {
            params = new RelativeLayout.LayoutParams(width, (int) (height * 0.4));
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            params.setMargins(0, 0, 0, 0);
            streamRenderer.setLayoutParams(params);
          } else {
            // The same setLayoutParams call after the branch applies either layout.
            params = new RelativeLayout.LayoutParams((int) (height * 0.7), width);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            params.setMargins(0, 0, 0, 0);
          }
          streamRenderer.setLayoutParams(params);
          toggled = true;
        }
      }
    };
  }

  /**
   * Asks whether to claim the word reward. Confirming sends the reward request and posts a local
   * notice. Cancelling only closes.
   */
  private void showRewardDialog() {
    Dialog dialog = new Dialog(this, R.style.CustomDialog);
    dialog.setContentView(R.layout.dialog_word_reward);
    ((TextView) dialog.findViewById(R.id.dialog_message))
            .setText(Html.fromHtml("\u60a8\u5df2\u5b8c\u6210\u96c6\u5b57\uff0c\u662f\u5426\u9818\u53d6\u734e\u52f5?"));
    Button button = dialog.findViewById(R.id.dialog_ok_button);
    Button noButton = dialog.findViewById(R.id.dialog_cancel_button);
    button.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                sendGetWordReward();
                addChatMessage("\u734e\u52f5\u5df2\u6536\u5230!", 100, 0, "", "", "");
                dialog.cancel();
              }
            });
    noButton.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                dialog.cancel();
              }
            });
    dialog.show();
  }

  /**
   * Opens the emoji grid in place of the keyboard, or goes back to the keyboard. The chat panel
   * slides away either way.
   */
  private View.OnClickListener createEmojiClickListener() {
    return new View.OnClickListener() {
      // The window manager is fetched once, when the listener is created.
      WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

      @Override
      public void onClick(View v) {
        chatPanel.animate().alpha(0.0F).translationY(chatPanel.getHeight() + 500).setDuration(700L);
        panelVisible = false;
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // The grid opens when it is closed (chatVisible true), and its adapter and click handler
        // are rebuilt on each open.
        if (chatVisible) {
          chatVisible = Boolean.FALSE;
          // Each grid cell is a TextView, so a tap appends that view's text and moves the cursor
          // to the end.
          ArrayAdapter adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.emoji_list_item, emojis);
          emojiGrid.setOnItemClickListener(
                  new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView parent, View view, int position, long id) {
                      chatInput.setText(chatInput.getText().toString() + ((TextView) view).getText());
                      chatInput.setSelection(chatInput.getText().length());
                    }
                  });
          emojiGrid.setAdapter(adapter);
          hideKeyboard();
          emojiGrid.setVisibility(View.VISIBLE);
          inputPanel.setVisibility(View.VISIBLE);
          emojiButton.setImageDrawable(getDrawable(R.drawable.keyboard));
        } else {
          emojiButton.setImageDrawable(getDrawable(R.drawable.emoji));
          chatVisible = Boolean.TRUE;
          showKeyboard();
          emojiGrid.setVisibility(View.GONE);
        }
      }
    };
  }

  /**
   * Toggles all three panels. Showing them also cancels any pending partial hide, so they stay up.
   */
  private View.OnClickListener createMenuClickListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (panelVisible) {
          chatPanel.animate().alpha(0.0F).translationY(chatPanel.getHeight() + 500).setDuration(700L);
          topPanel.animate().alpha(0.0F).translationY(-topPanel.getHeight()).setDuration(700L);
          wordPanel.animate().alpha(0.0F).translationX(wordPanel.getWidth()).setDuration(700L);
          panelVisible = false;
        } else {
          // Removing the partial hide keeps an earlier short reveal from hiding the panels just
          // shown.
          panelHandler.removeCallbacks(panelHideRunnable);
          chatPanel.animate().alpha(1.0F).translationY(0.0F).setDuration(700L);
          topPanel.animate().alpha(1.0F).translationY(0.0F).setDuration(700L);
          wordPanel.animate().alpha(1.0F).translationX(0.0F).setDuration(700L);
          panelVisible = true;
        }
      }
    };
  }

  /**
   * Flips the room notification preference and saves it at once. BroadcastTalk and PrivateTalk
   * read notifyEnabled before playing the sound.
   */
  private View.OnClickListener createNotifyClickListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (notifyEnabled) {
          notifyIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_sound_off));
          menuButton.performClick();
          notifyEnabled = false;
          // commit writes synchronously, so the value is stored before the menu closes.
          getSharedPreferences("yeslive", MODE_PRIVATE).edit().putBoolean("roomNotify", false).commit();
        } else {
          notifyIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_sound_on));
          notifyEnabled = true;
          getSharedPreferences("yeslive", MODE_PRIVATE).edit().putBoolean("roomNotify", true).commit();
          menuButton.performClick();
        }
      }
    };
  }

  /**
   * Sets up the room for mode "7", "8" or "9": raw texts and metrics first, then views, listeners,
   * and last the socket. Any other mode builds nothing, and a null mode throws at equals.
   */
  private void enterRoom(String mode) {
    roomMode = mode;
    // Only mode 7 starts with vipReady set. The other modes wait for the server's vipReady
    // message.
    if (mode.equals("7")) {
      vipReady = true;
      initExtraParams();
      initLayout();
      setupRoomMode(7);
      startWebSocket("7");
    }
    if (mode.equals("8")) {
      vipReady = false;
      initExtraParams();
      initLayout();
      setupRoomMode(8);
      startWebSocket("8");
    }
    if (mode.equals("9")) {
      vipReady = false;
      initExtraParams();
      initLayout();
      setupRoomMode(9);
      startWebSocket("9");
    }
  }

  /**
   * Confirming switches the room to the multi-viewer session and stops the pending refresh and
   * delayed finish.
   */
  private void showActiveManyDialog() {
    Dialog dialog = new Dialog(this, R.style.CustomDialog);
    dialog.setCancelable(false);
    dialog.setContentView(R.layout.dialog_room_confirm);
    ((TextView) dialog.findViewById(R.id.dialog_message)).setText(getResources().getString(R.string.group_session_confirm));
    Button okButton = dialog.findViewById(R.id.dialog_ok_button);
    Button cancelButton = dialog.findViewById(R.id.dialog_cancel_button);
    okButton.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // The server is told first, then the local UI turns into the multi look.
                AppConfig.getStreamSocket().send("{\"code\": \"activeMany\"}");
                manyActive = true;
                coverImage.setVisibility(View.GONE);
                addChatMessage(getResources().getString(R.string.group_session_started), 100, 0, "", "", "");
                invitePanel.setVisibility(View.VISIBLE);
                modeText.setText(getResources().getString(R.string.room_mode_multi));
                modeText.setBackground(getDrawable(R.drawable.mode_bg_multi));
                chatInput.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.VISIBLE);
                actionPanel.setVisibility(View.GONE);
                // Hiding the badge and cancelling the refresh and finish timers match what the
                // vipReady handler does in mode 8.
                hideGiftBadge();
                stopRoomStateRefresh();
                cancelFinish();
                dialog.cancel();
              }
            });
    cancelButton.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                dialog.cancel();
              }
            });
    dialog.show();
  }

  /**
   * Sends the invite notice and dialog, then toggles the panels.
   */
  private View.OnClickListener createInvitePanelClickListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showAskInviteDialog();
        menuButton.performClick();
      }
    };
  }

  /**
   * Mutes or unmutes the incoming stream, swaps the icon and toggles the panels.
   */
  private View.OnClickListener createSoundClickListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (soundOn) {
          muteStream();
          soundIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_sound_off));
          menuButton.performClick();
          soundOn = false;
        } else {
          unmuteStream();
          soundIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_sound_on));
          soundOn = true;
          menuButton.performClick();
        }
      }
    };
  }

  /**
   * Same invite dialog as the invite panel, without the panel toggle.
   */
  private View.OnClickListener createInviteClickListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showAskInviteDialog();
      }
    };
  }

  /**
   * Inflates the room layout and binds every view field. setupRoomMode, initStreamView and the
   * handlers rely on these fields.
   */
  private void initLayout() {
    setContentView(R.layout.activity_stream_room_hougong);
    // applyLanguage runs after inflation, so it affects strings read later rather than text
    // already in the layout.
    applyLanguage();
    inputRoot = (RelativeLayout) findViewById(R.id.room_root);
    giftButton = (ImageView) findViewById(R.id.room_gift_button);
    newMessageHint = (TextView) findViewById(R.id.room_new_message_hint);
    chatList = (ListView) findViewById(R.id.room_chat_list);
    previewRenderer = (SurfaceViewRenderer) findViewById(R.id.room_own_preview);
    streamRenderer = (SurfaceViewRenderer) findViewById(R.id.room_stream_view);
    previewOverlay = (LinearLayout) findViewById(R.id.room_own_overlay);
    colorButton = (RelativeLayout) findViewById(R.id.room_color_panel);
    fullScreenPanel = (RelativeLayout) findViewById(R.id.room_fullscreen_panel);
    soundPanel = (RelativeLayout) findViewById(R.id.room_sound_panel);
    notifyPanel = (RelativeLayout) findViewById(R.id.room_notify_panel);
    invitePanel = (RelativeLayout) findViewById(R.id.room_invite_panel);
    streamPanel = (RelativeLayout) findViewById(R.id.room_stream_panel);
    micIcon = (ImageView) findViewById(R.id.room_mic_icon);
    cameraIcon = (ImageView) findViewById(R.id.room_camera_icon);
    switchCameraIcon = (ImageView) findViewById(R.id.room_switch_camera_icon);
    micPanel = (RelativeLayout) findViewById(R.id.room_mic_panel);
    micSwitch = (SwitchCompat) findViewById(R.id.room_mic_switch);
    cameraPanel = (RelativeLayout) findViewById(R.id.room_camera_panel);
    cameraSwitch = (SwitchCompat) findViewById(R.id.room_camera_switch);
    soundIcon = (ImageView) findViewById(R.id.room_sound_icon);
    notifyIcon = (ImageView) findViewById(R.id.room_notify_icon);
    privateButton = (ImageView) findViewById(R.id.room_private_button);
    chatPanel = (LinearLayout) findViewById(R.id.room_chat_panel);
    menuButton = (ImageView) findViewById(R.id.room_menu_button);
    pointsText = (TextView) findViewById(R.id.room_points_text);
    sendButton = (ImageView) findViewById(R.id.room_send_button);
    chatInput = (EditText) findViewById(R.id.room_chat_input);
    modeText = (TextView) findViewById(R.id.room_mode_text);
    charCountText = (TextView) findViewById(R.id.room_char_count);
    emojiButton = (ImageView) findViewById(R.id.room_emoji_button);
    inputPanel = (LinearLayout) findViewById(R.id.room_input_panel);
    leaveButton = (ImageView) findViewById(R.id.room_leave_button);
    watermarkText = (TextView) findViewById(R.id.room_watermark);
    viewerCountText = (TextView) findViewById(R.id.room_viewer_count);
    avatarView = (ImageView) findViewById(R.id.room_avatar);
    nickText = (TextView) findViewById(R.id.room_nick);
    traceIcon = (ImageView) findViewById(R.id.room_trace_icon);
    emojiGrid = (GridView) findViewById(R.id.room_emoji_grid);
    topPanel = (RelativeLayout) findViewById(R.id.room_top_panel);
    bottomBar = (RelativeLayout) findViewById(R.id.room_bottom_bar);
    actionPanel = (LinearLayout) findViewById(R.id.room_action_panel);
    askButton = (TextView) findViewById(R.id.room_ask_button);
    inviteButton = (TextView) findViewById(R.id.room_invite_button);
    coverImage = (ImageView) findViewById(R.id.room_cover);
    // The progress dialog shows until the first video frame arrives.
    progressDialog = new ProgressDialog(this);
    progressDialog.setTitle(R.string.please_wait);
    progressDialog.setMessage(getResources().getString(R.string.connecting_stream));
    progressDialog.setCanceledOnTouchOutside(false);
    progressDialog.show();
    subtitleView = (TextView) findViewById(R.id.room_subtitle);
    translatedSubtitleView = (TextView) findViewById(R.id.room_subtitle_translated);
    translateLabel = (TextView) findViewById(R.id.room_translate_label);
    // The click area is the icon's parent view, and each tap toggles translation (mode 1).
    translateIcon = (ImageView) findViewById(R.id.room_translate_icon);
    ((View) translateIcon.getParent()).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleTranslation(1);
      }
    });
    castStatusText = (TextView) findViewById(R.id.room_cast_status);
    castButton = (RelativeLayout) findViewById(R.id.room_cast_panel);
    diceButton = (RelativeLayout) findViewById(R.id.room_dice_panel);
    // The cast listener is attached here, unlike most listeners, which setupRoomMode attaches.
    castButton.setOnClickListener(createCastClickListener());
    callButton = (RelativeLayout) findViewById(R.id.room_call_panel);
    subtitleButtonView = (RelativeLayout) findViewById(R.id.room_subtitle_panel);
    subtitleLabel = (TextView) findViewById(R.id.room_subtitle_label);
    hintPanel = (RelativeLayout) findViewById(R.id.room_hint_panel);
    toySeekBar = (BoxedVertical) findViewById(R.id.room_toy_slider);
    timePanel = (LinearLayout) findViewById(R.id.room_time_panel);
    timeCountText = (TextView) findViewById(R.id.room_time_count);
    giftBadge = (ImageView) findViewById(R.id.room_gift_badge);
    diceAnimation = (LottieAnimationView) findViewById(R.id.room_dice_animation);
    envelopeAnimation = (LottieAnimationView) findViewById(R.id.room_envelope_animation);
    boastButton = (Button) findViewById(R.id.room_boast_button);
    wordPanel = (LinearLayout) findViewById(R.id.room_word_panel);
  }

  /**
   * Lets other code keep the room open across the next pause only.
   */
  public static void setSkipNextPauseClose(boolean skip) {
    skipNextPauseClose = skip;
  }

  /**
   * Hides the new-message hint once the last row is visible.
   */
  private AbsListView.OnScrollListener createScrollListener() {
    return new AbsListView.OnScrollListener() {
      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // For example, first row 10 with 5 visible rows of 15 reaches the end (15 ≥ 15), so the
        // hint goes away.
        if (visibleItemCount + firstVisibleItem >= totalItemCount) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              newMessageHint.setVisibility(View.GONE);
            }
          });
        }
      }

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {}
    };
  }

  /**
   * Tapping the hint jumps to the newest message.
   */
  private View.OnClickListener createNewMessageClickListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        scrollToBottom((ChatroomHougongAdapter) chatList.getAdapter());
      }
    };
  }

  /**
   * Picks one colour at random from the chat palette and keeps it as hex for outgoing messages.
   */
  private void pickRandomTextColor() {
    Random r = new Random();
    int[] colors = getResources().getIntArray(R.array.chat_colors);
    // nextInt(length) throws on an empty palette, so the array must have at least one colour.
    textColor = ColorConverter.Companion.toHex(colors[r.nextInt(colors.length)]);
  }

  /**
   * Switches which subtitle is preferred. A view shows only when translation is on: original with
   * showOriginal, translated otherwise. With translation off both stay hidden, and the hint panel
   * follows showOriginal.
   */
  private View.OnClickListener createSubtitleClickListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (showOriginal) {
          hintPanel.setVisibility(View.GONE);
          subtitleLabel.setText(getResources().getString(R.string.subtitle_translated));
          showOriginal = false;
          if (translationOn) {
            subtitleView.setVisibility(View.GONE);
            translatedSubtitleView.setVisibility(View.VISIBLE);
          } else {
            subtitleView.setVisibility(View.GONE);
            translatedSubtitleView.setVisibility(View.GONE);
          }
        } else {
          hintPanel.setVisibility(View.VISIBLE);
          subtitleLabel.setText(getResources().getString(R.string.subtitle_original));
          showOriginal = true;
          if (translationOn) {
            subtitleView.setVisibility(View.VISIBLE);
            translatedSubtitleView.setVisibility(View.GONE);
          } else {
            subtitleView.setVisibility(View.GONE);
            translatedSubtitleView.setVisibility(View.GONE);
          }
        }
        menuButton.performClick();
      }
    };
  }

  /**
   * Returns a value in [min, max − 1]. For example (1, 7) gives 1..6. max must exceed min, or
   * Random.nextInt throws IllegalArgumentException.
   */
  private int randomInRange(int min, int max) {
    return new Random().nextInt(max - min) + min;
  }

  /**
   * Applies the stored language to the resources only when a language has been saved. "cn", "en"
   * and "tw" map to locales, and any other value leaves the locale alone.
   */
  private void applyLanguage() {
    Resources resources = getResources();
    DisplayMetrics displayMetrics = resources.getDisplayMetrics();
    Configuration configuration = resources.getConfiguration();
    String language = getSharedPreferences("yeslive", MODE_PRIVATE).getString("language", "tw");
    // Because of this check, the "tw" default of getString never changes the locale by itself.
    if (getSharedPreferences("yeslive", MODE_PRIVATE).contains("language")) {
      if (language.equals("cn")) {
        configuration.locale = Locale.CHINA;
      } else if (language.equals("en")) {
        configuration.locale = Locale.ENGLISH;
      } else if (language.equals("tw")) {
        configuration.locale = Locale.TAIWAN;
      }
      resources.updateConfiguration(configuration, displayMetrics);
    }
  }

  /**
   * Selects the last row. Posting waits until the list has taken the new items.
   */
  private void scrollToBottom(final ChatroomHougongAdapter adapter) {
    chatList.post(
            new Runnable() {
              @Override
              public void run() {
                // With an empty adapter this selects −1.
                chatList.setSelection(adapter.getCount() - 1);
              }
            });
  }

  /**
   * Builds a talk or PrivateTalk JSON from the input and sends it on the room socket. Any
   * exception is logged, and the input and pendingWords are cleared whatever happened.
   */
  private void sendChat() {
    JSONObject object = new JSONObject();
    try {
      // Private mode always targets the streamer, whose id is parsed as an integer.
      if (privateChat) {
        object.put("msg", chatInput.getText().toString());
        object.put("code", "PrivateTalk");
        object.put("target_uuid", Integer.parseInt(streamerId));
        object.put("color", textColor);
      } else {
        object.put("msg", chatInput.getText().toString());
        object.put("code", "talk");
        object.put("color", textColor);
        // Public @mention, for example "@Amy hi": name is "Amy". If Amy is a known viewer,
        // target_uuid is her uuid with role "1" and msg becomes "hi". If Amy is the streamer's
        // nick, the target is the streamer with role "0".
        if (chatInput.getText().toString().charAt(0) == '@') {
          // "@Amy" without a space keeps the text unchanged, because the "@Amy " replace finds
          // nothing. An empty input or a bare "@" throws here, and the catch drops the message.
          String name = chatInput.getText().toString().split(" ")[0].split("@")[1];
          // When the name is both a viewer nick and the streamer's nick, the streamer check runs
          // second and wins.
          if (nickToUuid.containsKey(name)) {
            object.put("target_uuid", nickToUuid.get(name));
            object.put("target_role", "1");
            object.put("msg", chatInput.getText().toString().replace("@" + name + " ", ""));
          }
          // The name is compared with the nick shown in the top panel, which comes from the
          // intent.
          if (name.equals(nickText.getText())) {
            object.put("target_uuid", streamerId);
            object.put("target_role", "0");
            object.put("msg", chatInput.getText().toString().replace("@" + name + " ", ""));
          }
        }
      }
      // A null socket means the room isn't connected, and a local notice is posted instead.
      if (AppConfig.getStreamSocket() != null) {
        // Only spaces are removed for the emptiness check, so tabs or newlines alone still count
        // as text.
        if (object.getString("msg").replaceAll(" ", "").length() > 0) {
          lastChatText = chatInput.getText().toString();
          AppConfig.getStreamSocket().send(object.toString());
          emojiButton.setImageDrawable(getDrawable(R.drawable.emoji));
          chatVisible = Boolean.TRUE;
          emojiGrid.setVisibility(View.GONE);
          hideKeyboard();
          chatList.setVisibility(View.VISIBLE);
        } else {
          addChatMessage("\u8a0a\u606f\u662f\u7a7a\u767d\u7684", 100, 0, "", "", "");
        }
      } else {
        addChatMessage(getResources().getString(R.string.chat_not_connected), 100, 0, "", "", "");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // These run after success, the empty notice or an exception alike.
    pendingWords.clear();
    chatInput.setText("");
  }

  /**
   * Sets the voice-call volume from a level and divisor. For example, 10 with divisor 5 gives 2.
   * Level 0 mutes the stream and uses 1 instead. The icon changes on the UI thread, so this can be
   * called from another thread.
   */
  public void setCallVolume(int volume, int divisor) {
    AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    if (volume == 0) {
      muteStream();
      // Volume 1 is used rather than 0 while the stream itself is muted.
      manager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, AudioManager.FLAG_VIBRATE);
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          soundIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_sound_off));
        }
      });
      soundOn = false;
    } else {
      unmuteStream();
      // Integer division truncates, so 9 with divisor 5 gives 1.
      manager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume / divisor, AudioManager.FLAG_VIBRATE);
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          soundIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_sound_on));
        }
      });
      soundOn = true;
    }
  }

  /**
   * Adds one 30 dp tile to the word panel. The weight of 1 makes tiles share the width, and the
   * left margin is 4 px.
   */
  public void addWordView(boolean correct, String word) {
    TextView view = new TextView(this);
    view.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
    // TypedValue.COMPLEX_UNIT_DIP makes the size follow screen density.
    view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30.0F);
    view.setText(word);
    view.setGravity(Gravity.CENTER);
    view.setPadding(18, 6, 18, 6);
    view.setBackgroundResource(R.drawable.word_tile_bg);
    // Collected characters are yellow, and missing ones are grey.
    if (correct) {
      view.setTextColor(Color.parseColor("#FFFF00"));
    } else {
      view.setTextColor(getResources().getColor(R.color.text_gray));
    }
    ViewGroup.MarginLayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
    lp.setMargins(4, 0, 0, 0);
    view.setLayoutParams(lp);
    wordPanel.addView(view);
  }

  /**
   * Plays the envelope sound once, vibrates 500 ms, posts a notice and places the envelope
   * animation at a random spot.
   */
  public void showEnvelope() {
    player = MediaPlayer.create(getApplicationContext(), R.raw.envelope_sound);
    player.setLooping(false);
    player.start();
    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          vibrator.vibrate(VibrationEffect.createOneShot(500L, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
          vibrator.vibrate(500L);
        }
      }
    });
    addChatMessage(getResources().getString(R.string.envelope_arrived), 100, 0, "", "", "");
    // xRatio is 0.1–0.6 and yRatio is 0.2–0.4 of the display size. A width of 1080 with xRatio 0.3
    // puts the envelope at x = 324.
    double xRatio = randomInRange(1, 7) / 10.0;
    double yRatio = randomInRange(2, 5) / 10.0;
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        envelopeAnimation.setVisibility(View.VISIBLE);
        envelopeAnimation.setTranslationX((float) (StreamRoomActivity.displayWidth * xRatio));
        envelopeAnimation.setTranslationY((float) (StreamRoomActivity.displayHeight * yRatio));
      }
    });
  }

  /**
   * Shows the VIP invite with mic and camera switches. Accept, reject or the 30 s timeout each
   * release the ring, stop the vibration and send a vipResponse answer, 1 for accept and 0
   * otherwise.
   */
  public Dialog showVipInviteDialog(Handler vibrationHandler, Runnable vibrationRunnable, WebSocket socket, JSONObject json) {
    Dialog dialog = new Dialog(this, R.style.CustomDialog);
    dialog.setCancelable(false);
    // The ringtone started by startVipVibration; a chat sound may replace player meanwhile.
    MediaPlayer ringtone = player;
    // The timeout handler is created on the calling thread, which needs a looper. Accept and
    // reject remove the pending timeout.
    Handler timeoutHandler = new Handler();
    Runnable timeoutRunnable = new Runnable() {
      @Override
      public void run() {
        ringtone.release();
        vibrationHandler.removeCallbacks(vibrationRunnable);
        socket.send("{\"code\":\"vipResponse\",\"ans\":0}");
        dialog.dismiss();
        showVipTimeoutDialog();
      }
    };
    dialog.setContentView(R.layout.dialog_vip_invite);
    TextView priceText = (TextView) dialog.findViewById(R.id.vip_invite_price);
    SwitchCompat micCompat = (SwitchCompat) dialog.findViewById(R.id.room_mic_switch);
    SwitchCompat cameraCompat = (SwitchCompat) dialog.findViewById(R.id.room_camera_switch);
    try {
      // Shows the per-minute private price.
      priceText.setText(privatePoint + "/\u5206\u9418");
    } catch (Exception e) {}
    Button acceptButton = dialog.findViewById(R.id.vip_invite_accept);
    Button rejectButton = dialog.findViewById(R.id.vip_invite_reject);
    acceptButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        addChatMessage("\u63a5\u53d7\u4e3b\u64ad\u9080\u8acb\u4e00\u5c0d\u4e00", 100, 0, "", "", "");
        ringtone.release();
        vibrationHandler.removeCallbacks(vibrationRunnable);
        // These choices decide later, in the vipReady handler and onRoomJoined, which devices
        // start.
        joinWithCamera = cameraCompat.isChecked();
        joinWithMic = micCompat.isChecked();
        diceButton.setVisibility(View.VISIBLE);
        socket.send("{\"code\":\"vipResponse\",\"ans\":1}");
        timeoutHandler.removeCallbacks(timeoutRunnable);
        dialog.dismiss();
      }
    });
    rejectButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        addChatMessage("\u62d2\u7d55\u4e3b\u64ad\u9080\u8acb\u4e00\u5c0d\u4e00", 100, 0, "", "", "");
        ringtone.release();
        vibrationHandler.removeCallbacks(vibrationRunnable);
        socket.send("{\"code\":\"vipResponse\",\"ans\":0}");
        timeoutHandler.removeCallbacks(timeoutRunnable);
        dialog.dismiss();
      }
    });
    dialog.show();
    // The 30 s timeout starts only after the dialog is shown.
    timeoutHandler.postDelayed(timeoutRunnable, 30000L);
    return dialog;
  }

  /**
   * Parses the envelope-opening reply. Only status 1 opens the points dialog, and bad JSON is
   * logged.
   */
  public void displayEnvelopeResult(String message) {
    try {
      JSONObject jsonObject = new JSONObject(message);
      if (jsonObject.getInt("status") == 1) {
        showEnvelopeDialog(jsonObject.getInt("points"));
      }
    } catch (Exception e) {
      Log.e("qqqq", "displayEnvelopeResult parse error");
    }
  }

  /**
   * Shows the input panel and forces the soft keyboard with toggleSoftInput, which also hides a
   * keyboard that is already open.
   */
  public void showKeyboard() {
    chatList.animate().alpha(1.0F).setDuration(700L);
    emojiGrid.setVisibility(View.GONE);
    inputPanel.setVisibility(View.VISIBLE);
    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
            .toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
  }

  /**
   * Handles the word status reply. Status 1 with enabled 1 schedules a check after 60 s and draws
   * one tile per character of "words". A disabled event hides the panel.
   */
  public void displayGetWord(String message) {
    try {
      JSONObject getWordObject = new JSONObject(message);
      if (getWordObject.getInt("status") == 1) {
        if (getWordObject.getInt("enabled") == 1) {
          // Removing before posting leaves a single pending check even if status replies repeat.
          mainHandler.removeCallbacks(getWordCheckRunnable);
          mainHandler.postDelayed(getWordCheckRunnable, 60000L);
          wordPanel.setVisibility(View.VISIBLE);
          String codeWord = getWordObject.getString("mbword");
          String keyword = getWordObject.getString("words");
          // For example, mbword "AXC" with words "ABC" gives A yellow, B grey, C yellow. An mbword
          // shorter than words throws, so only the tiles built before that remain.
          for (int i = 0; i < keyword.length(); i++) {
            addWordView(
                    Character.toString(codeWord.charAt(i)).equals(Character.toString(keyword.charAt(i))),
                    Character.toString(keyword.charAt(i)));
          }
        } else {
          wordPanel.setVisibility(View.GONE);
        }
      }
    } catch (Exception e) {
      Log.e("qqqq", "displayGetWord json parse error");
    }
  }

  public void showGiftBadge() {
    giftBadge.setVisibility(View.VISIBLE);
  }

  /**
   * Sets wordCheckState to 1 so the getWord reply takes the result branch. The socket must be
   * open.
   */
  public void sendGetWordCheck() {
    wordCheckState = 1;
    AppConfig.getStreamSocket().send("{ \"code\":\"getWord\", \"wordCheck\": 1, \"addCheck\": 0 }");
  }

  /**
   * Tells the viewer the invite expired. OK also adds the same text to the chat.
   */
  public Dialog showVipTimeoutDialog() {
    Dialog dialog = new Dialog(this, R.style.CustomDialog);
    dialog.setCancelable(false);
    dialog.setContentView(R.layout.dialog_room_confirm);
    ((TextView) dialog.findViewById(R.id.dialog_message)).setText(getResources().getString(R.string.vip_invite_timeout));
    Button okButton = dialog.findViewById(R.id.dialog_ok_button);
    dialog.findViewById(R.id.dialog_cancel_button).setVisibility(View.GONE);
    okButton.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                addChatMessage(getResources().getString(R.string.vip_invite_timeout), 100, 0, "", "", "");
                dialog.dismiss();
              }
            });
    dialog.show();
    return dialog;
  }

  /**
   * Blocks further gift videos until onGiftVideoClosed, then shows the video for the given index.
   */
  public void showGiftVideo(String giftIndex) {
    giftVideoEnabled = Boolean.FALSE;
    GiftVideoDialogFragment fragment = new GiftVideoDialogFragment();
    fragment.setCancelable(false);
    fragment.setGiftId(giftIndex);
    fragment.setRoom(this);
    fragment.show(getFragmentManager(), "giftVideoFragment");
  }

  /**
   * Like sendGetWordCheck, but addCheck 1 claims the reward as well.
   */
  public void sendGetWordReward() {
    wordCheckState = 1;
    AppConfig.getStreamSocket().send("{ \"code\":\"getWord\", \"wordCheck\": 1, \"addCheck\": 1 }");
  }

  /**
   * Lets the own preview be dragged. On release it snaps to the top-left or top-right corner,
   * or back to its laid-out place.
   */
  public View.OnTouchListener createDragTouchListener() {
    return new View.OnTouchListener() {
      float dX;
      float dY;
      float currentX;
      float currentY;

      @Override
      public boolean onTouch(View view, MotionEvent event) {
        // DOWN stores the offset, MOVE follows the finger, and UP snaps to a place. Each of these
        // three returns true.
        int action = event.getAction();
        // Actions other than DOWN, UP and MOVE are not consumed.
        if (action != MotionEvent.ACTION_DOWN) {
          if (action != MotionEvent.ACTION_UP) {
            if (action != MotionEvent.ACTION_MOVE) {
              return false;
            }
            // The view follows the finger using the DOWN offset, with no animation. The overlay
            // hides while dragging.
            view.animate().x(event.getRawX() + dX).y(event.getRawY() + dY).setDuration(0L).start();
            previewOverlay.setVisibility(View.GONE);
            currentX = event.getRawX() + dX;
            currentY = event.getRawY() + dY;
          } else {
            // The overlay comes back on release and is placed under the snapped preview.
            previewOverlay.setVisibility(View.VISIBLE);
            // The snap uses the view's centre against the screen centre. On a 1080×2340 screen, a
            // 300×440 view at (100, 200) has centre (250, 420), top-left, so it moves to (30, 60)
            // and the overlay to y = height + 60.
            if (currentX + view.getMeasuredWidth() / 2 < screenWidth / 2
                    && currentY + view.getMeasuredHeight() / 2 < screenHeight / 2) {
              // top left corner
              view.animate().x(30.0F).y(60.0F).setDuration(0L).start();
              previewOverlay.animate().x(30.0F).y(view.getHeight() + 60).setDuration(0L).start();
            } else if (currentX + view.getMeasuredWidth() / 2 > screenWidth / 2
                    && currentY + view.getMeasuredHeight() / 2 < screenHeight / 2) {
              // top right corner
              view.animate().x(screenWidth - view.getMeasuredWidth() - 30).y(60.0F).setDuration(0L).start();
              previewOverlay.animate()
                      .x(screenWidth - view.getMeasuredWidth() - 30)
                      .y(view.getHeight() + 60)
                      .setDuration(0L)
                      .start();
            } else {
              // In the lower half the translation goes back to 0, which returns the preview to its
              // laid-out place.
              view.animate().translationX(0.0F).translationY(0.0F).setDuration(0L);
              previewOverlay.animate().translationX(0.0F).translationY(0.0F).setDuration(0L);
            }
          }
        } else {
          // The offset between view and finger keeps the view from jumping to the touch point when
          // dragging starts.
          dX = view.getX() - event.getRawX();
          dY = view.getY() - event.getRawY();
        }
        return true;
      }
    };
  }

  /**
   * Mode 1 toggles translation. Any other mode forces it off. Turning it on shows the original or
   * translated view according to showOriginal.
   */
  public void toggleTranslation(int mode) {
    if (mode == 1) {
      if (translationOn) {
        translateLabel.setText(getResources().getString(R.string.translation_off));
        translateIcon.setImageResource(R.drawable.ic_translate_off);
        subtitleView.setVisibility(View.GONE);
        translatedSubtitleView.setVisibility(View.GONE);
        translationOn = false;
      } else {
        translateLabel.setText(getResources().getString(R.string.translation_on));
        translateIcon.setImageResource(R.drawable.ic_translate_on);
        subtitleView.setVisibility(View.VISIBLE);
        translationOn = true;
        if (showOriginal) {
          subtitleView.setVisibility(View.VISIBLE);
          translatedSubtitleView.setVisibility(View.GONE);
        } else {
          subtitleView.setVisibility(View.GONE);
          translatedSubtitleView.setVisibility(View.VISIBLE);
        }
      }
    } else {
      translateLabel.setText(getResources().getString(R.string.translation_off));
      subtitleView.setVisibility(View.GONE);
      translatedSubtitleView.setVisibility(View.GONE);
      translateIcon.setImageResource(R.drawable.ic_translate_off);
      translationOn = false;
    }
  }

  /**
   * Keeps the "n/400" counter current and clears the input when its length equals the first
   * pending word's length.
   */
  public TextWatcher createTextWatcher() {
    return new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // For example, with pendingWords ["abc"], typing a third character clears the text. The
        // nested callback for "" has length 0 and stops there.
        if (s.length() > 0
                && pendingWords.size() > 0
                && ((String) pendingWords.get(0)).length() == s.length()) {
          chatInput.setText("");
          pendingWords.clear();
        }
        // Runs after the clear too, so the counter then shows "0/400".
        charCountText.setText(s.length() + "/400");
      }

      @Override
      public void afterTextChanged(Editable s) {}

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    };
  }

  /**
   * Cancels a pending room-state refresh.
   */
  public void stopRoomStateRefresh() {
    getWordHandler.removeCallbacks(getWordRunnable);
  }

  public void cancelFinish() {
    finishHandler.removeCallbacks(finishRunnable);
  }

  /**
   * Posts a refresh after delay ms. Repeated calls without stopRoomStateRefresh queue more than
   * one.
   */
  public void scheduleRoomStateRefresh(int delay) {
    getWordHandler.postDelayed(getWordRunnable, delay);
  }

  /**
   * Finishes the activity in 10 s unless cancelFinish runs first.
   */
  public void scheduleFinish() {
    finishHandler.postDelayed(finishRunnable, 10000L);
  }

  /**
   * Flips FLAG_SECURE and updates the cast label to match.
   */
  public void toggleSecureFlag(Activity activity) {
    WindowManager.LayoutParams params = activity.getWindow().getAttributes();
    int flags = params.flags;
    int newFlags;
    // Clears FLAG_SECURE when it is set and sets it when it is clear. Each presentation-display
    // change calls this, so two changes get back to the start.
    if ((flags & WindowManager.LayoutParams.FLAG_SECURE) == WindowManager.LayoutParams.FLAG_SECURE) {
      newFlags = flags & ~WindowManager.LayoutParams.FLAG_SECURE;
      // The label is posted to the UI thread because the caller's thread isn't fixed.
      runOnUiThread(
              new Runnable() {
                @Override
                public void run() {
                  castStatusText.setText(R.string.cast_allowed);
                }
              });
    } else {
      newFlags = flags | WindowManager.LayoutParams.FLAG_SECURE;
      runOnUiThread(
              new Runnable() {
                @Override
                public void run() {
                  castStatusText.setText(R.string.cast_blocked);
                }
              });
    }
    params.flags = newFlags;
    activity.getWindow().setAttributes(params);
  }

  /**
   * Asks the server for a dice roll unless the 6 s animation of an earlier roll is still playing.
   */
  public void startDiceGame() {
    if (gameRunning) {
      addChatMessage(getResources().getString(R.string.dice_rolling), 100, 0, "", "", "");
    } else {
      AppConfig.getStreamSocket().send("{\"code\": \"game\", \"kind\": \"dice\"}");
    }
  }

  /**
   * Everything runs through mainHandler, since SpeechRecognizer must be created and used on the
   * main thread.
   */
  public void startSpeechRecognition() {
    mainHandler.post(
            new Runnable() {
              @Override
              public void run() {
                // The recognizer uses the application context of the current room instance.
                speechRecognizer =
                        SpeechRecognizer.createSpeechRecognizer(getInstance().getApplicationContext());
                try {
                  // The recognizer reads audio from the pipe's read end. writeAudio feeds the
                  // write end through audioOutput.
                  audioPipe = ParcelFileDescriptor.createPipe();
                  audioOutput = new FileOutputStream(audioPipe[1].getFileDescriptor());
                  // Both silence limits are 500 ms and are passed as strings.
                  speechIntent.putExtra("android.speech.extra.AUDIO_SOURCE", audioPipe[0]);
                  speechIntent.putExtra(
                          "android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", "500");
                  speechIntent.putExtra(
                          "android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", "500");
                  // Stopping clears AppConfig.isReady first, so an error that follows does not
                  // restart listening through micErrorRunnable.
                  micStopRunnable =
                          new Runnable() {
                            @Override
                            public void run() {
                              AppConfig.isReady = false;
                              speechRecognizer.stopListening();
                              Log.e("qqqqq", "stopListening");
                            }
                          };
                  micStartRunnable =
                          new Runnable() {
                            @Override
                            public void run() {
                              speechRecognizer.startListening(speechIntent);
                              Log.e("qqqqq", "startListening");
                            }
                          };
                  // After an error, listening restarts only while AppConfig.isReady is false.
                  micErrorRunnable =
                          new Runnable() {
                            @Override
                            public void run() {
                              Log.e("qqqqq", "=========> onError isStart: " + AppConfig.isReady);
                              if (!AppConfig.isReady) {
                                Log.e("qqqqq", "=========> start in onError");
                                speechRecognizer.startListening(speechIntent);
                              }
                            }
                          };
                  speechRecognizer.setRecognitionListener(new SpeechListener(StreamRoomActivityHougong.this));
                  // Listening starts 1 s after the recognizer is created.
                  mainHandler.postDelayed(micStartRunnable, 1000L);
                } catch (IOException e) {
                  Log.e("qqqq", "create pipe error");
                }
              }
            });
  }

  /**
   * Starts a boast round unless one is active: tells the peer, shows the catch button, rolls five
   * dice and posts them.
   */
  public void startBoast() {
    if (!boastActive) {
      boastCaught = false;
      addChatMessage(getResources().getString(R.string.boast_started), 100, 0, "", "", "");
      boastManager.sendMessage("{\"code\": \"boast_init\"}");
      runOnUiThread(
              new Runnable() {
                @Override
                public void run() {
                  boastActive = true;
                  boastButton.setVisibility(View.VISIBLE);
                }
              });
      String points = getResources().getString(R.string.boast_my_dice);
      // Each die is nextInt(6) + 1, so 1–6, and the line reads like "<label>,3,1,6,2,2".
      for (int i = 0; i < 5; i++) {
        int randNumber = new Random().nextInt(6) + 1;
        boastNumbers[i] = randNumber;
        points = points + "," + randNumber;
      }
      addChatMessage(points, 101, 0, "", "", "");
    }
  }

  /**
   * Ends the round on this side and sends this viewer's uid with its dice to the peer.
   */
  public void catchBoast() {
    boastButton.setVisibility(View.GONE);
    boastActive = false;
    Log.e(
            "WebRtcClient boast catch",
            "{\"code\": \"boast_catch\", \"catcher\": \"" + ServerApi.uid + "\", \"myNumber\": "
                    + Arrays.toString(boastNumbers) + "}");
    // Arrays.toString gives "[3, 1, 6, 2, 2]", which the peer reads back as a JSON array.
    boastManager.sendMessage(
            "{\"code\": \"boast_catch\", \"catcher\": \"" + ServerApi.uid + "\", \"myNumber\": "
                    + Arrays.toString(boastNumbers) + "}");
  }

  /**
   * Reads WebRTC stats for the first video track and works out bytes received since the last
   * sample. Fifteen low samples in a row close the room.
   */
  public void checkBandwidth() {
    try {
      // The stats reports are turned into JSON through Gson, then each "ssrc" report's
      // "bytesReceived" value is read.
      streamController.getHandle().getConnection().getStats(new StatsObserver() {
        @Override
        public void onComplete(StatsReport[] reports) {
          Gson gson = new Gson();
          try {
            JSONArray array = new JSONArray(gson.toJson(reports));
            for (int i = 0; i < array.length(); i++) {
              // Only "ssrc" reports carry the per-stream counters used here.
              if (array.getJSONObject(i).getString("type").equals("ssrc")) {
                JSONArray values = array.getJSONObject(i).getJSONArray("values");
                for (int j = 0; j < values.length(); j++) {
                  if (values.getJSONObject(j).getString("name").equals("bytesReceived")) {
                    String value = values.getJSONObject(j).getString("value");
                    long timestamp = array.getJSONObject(i).getLong("timestamp");
                    // The first sample only records the baseline, because lastStatsTimestamp is 0.
                    // Later samples compare against the previous one.
                    if (lastStatsTimestamp != 0L && lastBytesReceived != 0) {
                      // For example, a previous count of 500000 and a new one of 508000 give delta
                      // 8000.
                      long delta = Long.parseLong(value) - lastBytesReceived;
                      lastStatsTimestamp = timestamp;
                      lastBytesReceived = Long.parseLong(value);
                      // More than 10000 new bytes resets the low-sample streak.
                      if (delta > 10000) {
                        freezeCount = 0;
                      }
                      if (delta <= 10000) {
                        freezeCount = freezeCount + 1;
                        // 15 low samples, about 30 s at 2 s each, record a message and state 2 and
                        // finish. The first low sample posts a poor-network notice.
                        if (freezeCount == 15) {
                          freezeCount = 0;
                          AppConfig.lastMessage = "\u756b\u9762\u767c\u751f\u554f\u984c\uff0c\u8acb\u6aa2\u67e5\u7db2\u8def";
                          AppConfig.connectionState = 2;
                          finish();
                        }
                        if (freezeCount == 1) {
                          addChatMessage("\u7db2\u8def\u72c0\u6cc1\u4e0d\u4f73", 100, 0, "", "", "");
                        }
                        return;
                      }
                      if (delta <= 0) {
                        AppConfig.lastMessage = "\u756b\u9762\u767c\u751f\u554f\u984c\uff0c\u8acb\u6aa2\u67e5\u7db2\u8def";
                        AppConfig.connectionState = 2;
                        finish();
                        return;
                      }
                    } else {
                      lastStatsTimestamp = timestamp;
                      lastBytesReceived = Long.parseLong(value);
                    }
                  }
                }
              }
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }, JanusController.mediaStream.videoTracks.get(0));
    } catch (IndexOutOfBoundsException e) {
      // No video track makes get(0) throw. The room socket then closes, and its onClosing finishes
      // the activity.
      AppConfig.getStreamSocket().close(1000, "\u756b\u9762\u767c\u751f\u554f\u984c");
    }
  }

  /**
   * Reads the received frame size from stats once and fits the stream view by clicking the
   * full-screen panel in code.
   */
  public void adjustResolution() {
    try {
      streamController.getHandle().getConnection().getStats(new StatsObserver() {
        @Override
        public void onComplete(StatsReport[] reports) {
          Gson gson = new Gson();
          try {
            JSONArray array = new JSONArray(gson.toJson(reports));
            for (int i = 0; i < array.length(); i++) {
              if (array.getJSONObject(i).getString("type").equals("ssrc")) {
                JSONArray values = array.getJSONObject(i).getJSONArray("values");
                for (int j = 0; j < values.length(); j++) {
                  // These stats names give the received frame height and width as strings.
                  if (values.getJSONObject(j).getString("name").equals("googFrameHeightReceived")) {
                    frameHeight = values.getJSONObject(j).getString("value");
                  }
                  if (values.getJSONObject(j).getString("name").equals("googFrameWidthReceived")) {
                    frameWidth = values.getJSONObject(j).getString("value");
                  }
                }
              }
            }
            // The clicks have to run on the UI thread, but the stats callback does not.
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                // For a portrait frame, one click leaves the full-screen toggle in
                // near-full-screen. From the listener's start state, two clicks for a landscape or
                // square frame go to near-full and back, ending on the restore layout.
                if (Integer.parseInt(frameHeight) > Integer.parseInt(frameWidth)) {
                  fullScreenPanel.performClick();
                } else {
                  fullScreenPanel.performClick();
                  fullScreenPanel.performClick();
                }
                addChatMessage("\u81ea\u52d5\u8abf\u6574\u756b\u9762", 100, 0, "", "", "");
              }
            });
          } catch (Exception e) {}
        }
      }, JanusController.mediaStream.videoTracks.get(0));
    } catch (Exception e) {
      // Any failure to get the stats closes the room socket.
      AppConfig.getStreamSocket().close(1000, "\u756b\u9762\u767c\u751f\u554f\u984c");
    }
  }

  /**
   * Runs on the main thread for each room-socket text frame and acts on "code". A missing key or
   * bad number throws, and the catch logs it and drops the rest of that message.
   */
  public void handleMessage(WebSocket webSocket, String text) {
    try {
      JSONObject json = new JSONObject(text);
      if (json.getString("code").equals("ready")) {
        // The first "ready" answers with ViewerVerify: portrait status, numeric room id, session
        // token and connect info.
        if (verifyCount == 0) {
          verifyCount = 1;
          // The room id goes into the JSON unquoted, so it must be numeric.
          webSocket.send("{\"code\":\"ViewerVerify\",\"PortraitStatus\":1,\"room\":" + streamerId + ",\"token\":\""
                  + ServerApi.cookie + "\", \"langConvert\": 0, \"connect\":\"" + session.RoomSession.connectInfo + "\" }");
        }
      } else if (json.getString("code").equals("PuberPortrait")) {
        // Posted even though this is already the main thread, so the stream view starts after this
        // message is fully handled.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            initStreamView();
          }
        });
        // Mode "6" asks for words, posts a notice, shows dice and connects the boast manager.
        // Modes "1" and "2" ask for words and welcome. Mode "8" only welcomes.
        if (roomMode.equals("6")) {
          sendGetWord();
          addChatMessage(getResources().getString(R.string.vip_session_started), 100, 0, "", "", "");
          diceButton.setVisibility(View.VISIBLE);
          boastManager = new BoastManager(this, AppConfig.myUuid, Integer.parseInt(streamerId));
          boastManager.connect(this);
        } else if (!roomMode.equals("1") && !roomMode.equals("2")) {
          if (roomMode.equals("8")) {
            addChatMessage(getResources().getString(R.string.room_welcome), 100, 0, "", "", "");
          }
        } else {
          sendGetWord();
          addChatMessage(getResources().getString(R.string.room_welcome), 100, 0, "", "", "");
        }
        // The word tiles clear now, and any getWord reply draws them again later.
        wordPanel.removeAllViews();
      } else if (json.getString("code").equals("broadcastGift")) {
        // A gift video plays only if none is showing. An empty video path plays the "other" video.
        if (giftVideoEnabled) {
          String animation = WordStatusHelper.getGiftVideoPath(WordStatusHelper.loadGiftConfig(getAppContext()), json.getString("giftIndex"));
          // A null path throws here, and the catch skips the chat line too.
          Objects.requireNonNull(animation);
          if (!animation.isEmpty()) {
            showGiftVideo(json.getString("giftIndex"));
          } else {
            showGiftVideo("other");
          }
        }
        addChatMessage(String.format(getResources().getString(R.string.gift_broadcast), json.getString("nick"),
                json.getString("GiftName"), json.getString("point")), 100, 0, "", "", "");
      } else if (json.getString("code").equals("PuberLeave")) {
        // The streamer left, so the socket closes, and onClosing then finishes the activity.
        AppConfig.getStreamSocket().close(1000, "\u4e3b\u64ad\u96e2\u958b\u804a\u5929\u5ba4");
      } else if (json.getString("code").equals("create_room_ok")) {
        // Server-side room setup follows two steps: create_room_ok triggers the join request, and
        // room_joined_ok sends MemberStreamReady.
        joinRoom();
      } else if (json.getString("code").equals("room_joined_ok")) {
        // onRoomJoined then switches off the devices the viewer did not choose.
        onRoomJoined();
        joined = true;
        addChatMessage(getResources().getString(R.string.room_stage_joined), 100, 0, "", "", "");
      } else if (json.getString("code").equals("vipReady")) {
        // The private session begins. Mode 8 switches to chat and cancels its pending refresh and
        // finish first.
        vipReady = true;
        if (roomMode.equals("8")) {
          chatInput.setVisibility(View.VISIBLE);
          sendButton.setVisibility(View.VISIBLE);
          actionPanel.setVisibility(View.GONE);
          hideGiftBadge();
          stopRoomStateRefresh();
          cancelFinish();
        }
        // A fresh BoastManager is connected for each vipReady.
        boastManager = new BoastManager(this, AppConfig.myUuid, Integer.parseInt(streamerId));
        boastManager.connect(this);
        diceButton.setVisibility(View.VISIBLE);
        addChatMessage(getResources().getString(R.string.vip_session_started), 100, 0, "", "", "");
        // Stopping first keeps a single watermark loop.
        stopWatermarkLoop();
        startWatermarkLoop();
        invitePanel.setVisibility(View.GONE);
        modeText.setText(getResources().getString(R.string.room_mode_private));
        modeText.setBackground(getDrawable(R.drawable.mode_bg_private));
        // With neither device chosen, the stream panel waits for a manual tap. Otherwise it is
        // clicked in code with panelHidden set, so joinWithMic and joinWithCamera stay as chosen.
        if (!joinWithMic && !joinWithCamera) {
          panelHidden = false;
          streamPanel.setVisibility(View.VISIBLE);
        } else {
          panelHidden = true;
          streamPanel.setVisibility(View.GONE);
          streamPanel.performClick();
        }
        // The top and word panels show for 1.5 s, then the partial hide runs.
        topPanel.animate().alpha(1.0F).translationY(0.0F).setDuration(700L);
        wordPanel.animate().alpha(1.0F).translationX(0.0F).setDuration(700L);
        panelHandler.removeCallbacks(panelHideRunnable);
        panelHandler.postDelayed(panelHideRunnable, 1500L);
      } else if (json.getString("code").equals("GiftList")) {
        // The list is replaced, not merged, and the gift dialog holds the same list object.
        giftList.clear();
        JSONArray gifts = json.getJSONArray("gift");
        giftList.addAll(GiftHougong.parse(gifts));
        // Only the first list in modes 1 or 2 starts the 60 s gift window.
        if ((roomMode.equals("1") || roomMode.equals("2")) && firstGiftPending) {
          firstGiftPending = false;
          giftTimerActive = true;
          mainHandler.postDelayed(resetRunnable, 60000L);
        }
        for (int i = 0; i < giftList.size(); i++) {
          // giftAnimations maps the gift index as a string to its animation.
          giftAnimations.put("" + ((GiftHougong) giftList.get(i)).getIndex(), ((GiftHougong) giftList.get(i)).getAnimation());
        }
        // The open dialog refreshes only after a list this code asked for.
        if (giftRequested && giftOpened) {
          giftRequested = false;
          giftDialog.refreshGifts(giftList);
        }
      } else if (json.getString("code").equals("BroadcastTalk")) {
        // The chat sound and vibration run only with notifications on, and only for messages to
        // this viewer or to everyone (target −1).
        if (notifyEnabled && json.getInt("target_uuid") == AppConfig.myUuid) {
          player = MediaPlayer.create(getApplicationContext(), R.raw.chat_sound);
          player.setLooping(false);
          player.start();
          Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(500L, VibrationEffect.DEFAULT_AMPLITUDE));
              } else {
                v.vibrate(500L);
              }
            }
          });
        } else if (notifyEnabled && json.getInt("target_uuid") == -1) {
          // Messages to everyone (target −1) get the same sound and vibration as direct ones.
          player = MediaPlayer.create(getApplicationContext(), R.raw.chat_sound);
          player.setLooping(false);
          player.start();
          Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(500L, VibrationEffect.DEFAULT_AMPLITUDE));
              } else {
                v.vibrate(500L);
              }
            }
          });
        }
        // Colour, message and nick are HTML-escaped before they go into font tags, so characters
        // such as < or & in user text show as text and not as markup.
        String htmlColor = TextUtils.htmlEncode(json.getString("color"));
        String htmlMsg = TextUtils.htmlEncode(json.getString("msg"));
        String htmlNick = TextUtils.htmlEncode(json.getString("nick"));
        // A public message gets a prefix by sender: streamer, this viewer, or the sender's nick.
        if (json.getString("target_uuid").equals("-1")) {
          addChatMessage(Integer.parseInt(streamerId) == json.getInt("uuid")
                  ? "<font color=\"#eba4af\">\u4e3b\u64ad</font><font color=\""
                  + htmlColor + "\">: " + htmlMsg + "</font>"
                  : AppConfig.myUuid == json.getInt("uuid")
                  ? "<font color=\"#ffffff\">\u6211</font><font color=\""
                  + htmlColor + "\">: " + htmlMsg + "</font>"
                  : "<font color=\"#adc1f7\">" + htmlNick
                  + " </font><font color=\"" + htmlColor + "\">: " + htmlMsg
                  + "</font>", json.getInt("role"), json.getInt("uuid"), json.getString("nick"), textColor,
                  json.getString("msg"));
        } else if (streamerId.equals(json.getString("target_uuid"))) {
          // A message to the streamer: this viewer speaking, or another viewer speaking.
          if (json.getInt("uuid") == AppConfig.myUuid) {
            addChatMessage("<font color=\"#ffffff\">\u6211 </font>" + String.format(getResources()
                    .getString(R.string.talk_to), "<font color=\"#eba4af\">\u4e3b\u64ad</font>")
                    + "\u8aaa<font color=\"" + htmlColor + "\">: " + htmlMsg
                    + "</font>", json.getInt("role"), json.getInt("uuid"), json.getString("nick"),
                    textColor, json.getString("msg"));
          } else {
            String target = String.format(getResources().getString(R.string.talk_to),
                    "<font color=\"#eba4af\">\u4e3b\u64ad</font>");
            addChatMessage("<font color=\"#adc1f7\">" + htmlNick + " </font>" + target
                    + "\u8aaa<font color=\"" + htmlColor + "\">: " + htmlMsg
                    + "</font>", json.getInt("role"), json.getInt("uuid"), json.getString("nick"),
                    textColor, json.getString("msg"));
          }
        } else if (json.getInt("target_uuid") == AppConfig.myUuid) {
          // A message to this viewer can only come from the streamer here.
          addChatMessage("<font color=\"#eba4af\">\u4e3b\u64ad </font>" + String.format(getResources()
                  .getString(R.string.talk_to), "<font color=\"#ffffff\">\u6211</font>") + "\u8aaa<font color=\""
                  + htmlColor + "\">: " + htmlMsg + "</font>",
                  json.getInt("role"), json.getInt("uuid"), json.getString("nick"), textColor,
                  json.getString("msg"));
        } else {
          // The remaining case, the streamer to another viewer. The name comes from uuidToNick,
          // and an unknown uuid turns into the text "null".
          addChatMessage("<font color=\"#eba4af\">\u4e3b\u64ad </font>" + String.format(getResources()
                  .getString(R.string.talk_to),
                  "<font color=\"#adc1f7\">"
                  + TextUtils.htmlEncode(String.valueOf(uuidToNick.get(Integer.valueOf(json.getInt("target_uuid")))))
                  + "</font>") + "\u8aaa<font color=\"" + htmlColor + "\">: "
                  + htmlMsg + "</font>", json.getInt("role"), json.getInt("uuid"),
                  json.getString("nick"), textColor, json.getString("msg"));
        }
      } else if (json.getString("code").equals("broadcastaddPuber")) {
        // Another guest joined the stage.
        addChatMessage(json.getString("viewer_nick") + " " + getResources().getString(R.string.room_guest_joined), 100, 0, "", "", "");
      } else if (json.getString("code").equals("startTimer")) {
        // Only the first startTimer posts the billing notice, and each one updates the points
        // balance.
        if (billingNoticePending) {
          billingNoticePending = Boolean.FALSE;
          addChatMessage("\u958b\u59cb\u8a08\u8cbb", 100, 0, "", "", "");
        }
        pointsText.setText("" + json.getInt("point"));
      } else if (json.getString("code").equals("vipResponse")) {
        // The streamer invited this viewer. The ring and invite dialog start with the same socket
        // and JSON.
        startVipVibration(webSocket, json);
        addChatMessage(getResources().getString(R.string.vip_invite_received), 100, 0, "", "", "");
      } else if (json.getString("code").equals("WaterMark")) {
        Log.e("gggg1234", "WaterMark" + json.getString("msg"));
        watermarkMessage = json.getString("msg");
        // DecimalFormat pads to eight digits, so uuid 1234 gives "00001234".
        watermarkCode = new DecimalFormat("00000000").format(json.getInt("uuid"));
        // The watermark carries this viewer's uuid, which the chat compares with senders and targets.
        AppConfig.myUuid = json.getInt("uuid");
      } else if (json.getString("code").equals("BroadcastNick")) {
        // The first BroadcastNick fixes private or public mode. Private rooms force private chat.
        if (firstNickMessage) {
          firstNickMessage = false;
          if (json.getInt("room_private") == 1) {
            privateRoom = true;
            privateChat = true;
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                privateButton.setImageDrawable(getDrawable(R.drawable.ic_private_on));
                chatInput.setBackground(getDrawable(R.drawable.input_bg_private));
              }
            });
          } else {
            privateRoom = false;
            privateChat = false;
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                privateButton.setImageDrawable(getDrawable(R.drawable.ic_private_off));
                chatInput.setBackground(getDrawable(R.drawable.input_bg_public));
              }
            });
          }
        }
        // Both nick maps are rebuilt from scratch. With duplicate nicks, the later entry wins in
        // nickToUuid.
        JSONArray list = json.getJSONArray("list");
        nickToUuid.clear();
        uuidToNick.clear();
        for (int i = 0; i < list.length(); i++) {
          nickToUuid.put(list.getJSONObject(i).getString("nick"), list.getJSONObject(i).getInt("uuid"));
          uuidToNick.put(list.getJSONObject(i).getInt("uuid"), list.getJSONObject(i).getString("nick"));
        }
        if (!privateRoom) {
          addChatMessage(json.getString("nick") + " " + getResources().getString(R.string.room_viewer_joined), 100,
                  json.getInt("uuid"), json.getString("nick"), "", "");
        }
        // A plain substring check on the whole JSON: if this viewer's uid appears nowhere, an
        // error notice is posted.
        if (!json.toString().contains(ServerApi.uid)) {
          addChatMessage("\u9023\u7dda\u767c\u751f\u932f\u8aa4", 100, 0, "", "", "");
        }
        // The viewer count is the length of the list.
        int count = json.getJSONArray("list").length();
        viewerCountText.setText("" + count);
      } else if (json.getString("code").equals("refreshViewerList")) {
        int count = json.getJSONArray("list").length();
        viewerCountText.setText("" + count);
      } else if (json.getString("code").equals("WaitVIP")) {
        addChatMessage(getResources().getString(R.string.vip_request_waiting), 100, 0, "", "", "");
      } else if (json.getString("code").equals("RejectVIP")) {
        addChatMessage(getResources().getString(R.string.vip_request_rejected), 100, 0, "", "", "");
      } else if (json.getString("code").equals("PrivateTalk")) {
        // Private messages play the sound only when someone else sent them.
        if (notifyEnabled && json.getInt("uuid") != AppConfig.myUuid) {
          player = MediaPlayer.create(getApplicationContext(), R.raw.chat_sound);
          player.setLooping(false);
          player.start();
          Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(500L, VibrationEffect.DEFAULT_AMPLITUDE));
              } else {
                v.vibrate(500L);
              }
            }
          });
        }
        String htmlColor = TextUtils.htmlEncode(json.getString("color"));
        String htmlMsg = TextUtils.htmlEncode(json.getString("msg"));
        // A streamer sender reads "streamer to me". Any other sender is shown as this viewer
        // speaking to the streamer.
        if (json.getInt("uuid") == Integer.parseInt(streamerId)) {
          addChatMessage("<font color=\"#eba4af\"> \u4e3b\u64ad </font> "
                  + getResources().getString(R.string.private_talk_to)
                  + "<font color=\"#ffffff\"> \u6211</font>: <font color=\"" + htmlColor
                  + "\"> " + htmlMsg + "</font>", json.getInt("role"),
                  json.getInt("uuid"), json.getString("nick"), json.getString("color"),
                  json.getString("msg"));
        } else {
          addChatMessage("<font color=\"#ffffff\"> \u6211 </font>" + getResources().getString(R.string.private_talk_to)
                  + "<font color=\"#eba4af\"> \u4e3b\u64ad</font>: <font color=\"" + htmlColor
                  + "\"> " + htmlMsg + "</font>", json.getInt("role"),
                  json.getInt("uuid"), json.getString("nick"), json.getString("color"),
                  json.getString("msg"));
        }
      } else if (json.getString("code").equals("OverCDTime")) {
        // The server refused because of the chat cooldown, so the last text goes back into the
        // input with the cursor at its end.
        chatInput.setText(lastChatText);
        chatInput.setSelection(chatInput.getText().length());
        addChatMessage(getResources().getString(R.string.chat_too_fast), 100, 0, "", "", "");
      } else if (json.getString("code").equals("ToyNotReady")) {
        addChatMessage(json.getString("msg"), 100, 0, "", "", "");
      } else if (json.getString("code").equals("subtitle")) {
        // Both subtitle views get the same transcript. The subtitle and translation toggles decide
        // which one shows.
        subtitleView.setText(json.getString("transcript"));
        translatedSubtitleView.setText(json.getString("transcript"));
      } else if (json.getString("code").equals("TimeModeInit")) {
        // The timed toy mode begins. The countdown runs only after the toy socket sends
        // TimeModeStart.
        countdown = json.getInt("time");
        timeCountText.setText("" + countdown);
        // For example, room 42 and uuid 7 give toyPlusSocketUrl + "/?room=42&uuid=7".
        startToySocket(AppConfig.toyPlusSocketUrl + "/?room=" + streamerId + "&uuid=" + json.getInt("uuid"));
        timePanel.setVisibility(View.VISIBLE);
      } else if (json.getString("code").equals("sysMsg")) {
        // A system message with a fixed marker text triggers a new gift-list request and ends the
        // gift window. Such messages show in chat only in mode "4", and all other system messages
        // always show.
        if (json.getString("msg").contains("\u85cd\u82bd")) {
          AppConfig.getStreamSocket().send("{\"code\": \"GiftList\"}");
          giftRequested = true;
          mainHandler.removeCallbacks(resetRunnable);
          giftTimerActive = false;
          // The request is flagged so the reply refreshes the open gift dialog.
          if (roomMode.equals("4")) {
            addChatMessage(json.getString("msg"), 100, 0, "", "", "");
          }
        } else {
          addChatMessage(json.getString("msg"), 100, 0, "", "", "");
        }
      } else if (json.getString("code").equals("game")) {
        // Shows the dice animation for 6 s, then posts the result as "nick,3,5" (type 101) and
        // allows rolling again.
        gameRunning = true;
        diceAnimation.setVisibility(View.VISIBLE);
        addChatMessage(json.getString("nick") + " " + getResources().getString(R.string.dice_rolling), 100, 0, "", "", "");
        String message = "" + json.getString("nick");
        for (int i = 0; i < json.getJSONArray("point").length(); i++) {
          message = message + "," + json.getJSONArray("point").getInt(i);
        }
        String finalMessage = message;
        // new Handler() here binds to the main looper, because handleMessage runs there.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            diceAnimation.setVisibility(View.GONE);
            addChatMessage(finalMessage, 101, 0, "", "", "");
            gameRunning = false;
          }
        }, 6000L);
      } else if (json.getString("code").equals("roomNotice")) {
        // Notices from role 0 or marked as tests are ignored.
        if (json.getInt("role") != 0 && json.getInt("isTest") == 0) {
          String noticeText = json.getString("text");
          addChatMessage(getResources().getString(R.string.room_notice_prefix) + " " + noticeText, 102, 0, "", "", "");
        }
      } else if (json.getString("code").equals("envelope")) {
        // The key is stored before the role check, so the envelope button later opens the newest
        // key.
        envelopeKey = json.getString("key");
        // Envelopes with role 0 are not shown.
        if (json.getInt("role") == 0) {
          return;
        }
        // Test envelopes show only when the stored account equals one fixed value. Other envelopes
        // always show.
        if (json.getInt("isTest") == 1) {
          if (getSharedPreferences("yeslive", MODE_PRIVATE).getString("account", "").equals("qa-user@accounts.example")) {
            showEnvelope();
          }
        } else {
          showEnvelope();
        }
      } else if (json.getString("code").equals("sticker")) {
        // The sticker name goes in as the message with type 103.
        addChatMessage(json.getString("sticker_name"), 103, 0, "", "", "");
      } else if (json.getString("code").equals("resetWord")) {
        wordPanel.removeAllViews();
        // Clears the tiles and asks again, in modes "6", "1" and "2" only.
        if (roomMode.equals("6") || roomMode.equals("1") || roomMode.equals("2")) {
          sendGetWord();
        }
      } else if (json.getString("code").equals("getWord")) {
        wordPanel.removeAllViews();
        // The reply to a plain query is drawn as status. A reply to a check or reward request
        // shows the result.
        if (wordCheckState == 0) {
          displayGetWord(text);
        } else if (json.getInt("result") == 1) {
          // Result 1: all words collected. The tiles are drawn, a notice is posted, and the reward
          // dialog opens when addpoints is 0, meaning the reward has not been claimed yet.
          String codeWord = json.getString("mbword");
          String keyword = json.getString("words");
          for (int i = 0; i < keyword.length(); i++) {
            addWordView(Character.toString(codeWord.charAt(i)).equals(Character.toString(keyword.charAt(i))),
                    Character.toString(keyword.charAt(i)));
          }
          addChatMessage("\u606d\u559c\u60a8\u5df2\u5b8c\u6210\u9650\u6642\u96c6\u5b57\u6d3b\u52d5", 100, 0, "", "", "");
          if (json.getInt("addpoints") == 0) {
            showRewardDialog();
          }
        } else {
          // Otherwise the tiles are drawn and a notice names the character just gained from
          // "mlword".
          String beforeCodeWord = json.getString("mlword");
          String codeWord = json.getString("mbword");
          String keyword = json.getString("words");
          for (int i = 0; i < keyword.length(); i++) {
            addWordView(Character.toString(codeWord.charAt(i)).equals(Character.toString(keyword.charAt(i))),
                    Character.toString(keyword.charAt(i)));
          }
          addChatMessage("\u9650\u6642\u96c6\u5b57\u6d3b\u52d5!\u60a8\u7372\u5f97\u300c" + beforeCodeWord + "\u300d", 100, 0, "",
                  "", "");
        }
      }
    } catch (Exception e) {
      Log.e("ggggqq", e.toString());
    }
  }

  /**
   * Starts the bandwidth checks after 5 s, then every 2 s, and one layout fit after 1.5 s.
   */
  @Override
  public void onStreamReady() {
    bandwidthHandler.postDelayed(bandwidthRunnable, 5000L);
    resolutionHandler.postDelayed(resolutionRunnable, 1500L);
  }

  /**
   * Writes recogniser audio into the pipe on the main thread. Data is dropped until
   * startSpeechRecognition has made audioOutput.
   */
  public void writeAudio(byte[] data) {
    mainHandler.post(
            new Runnable() {
              @Override
              public void run() {
                try {
                  OutputStream stream = audioOutput;
                  // A failed write is logged and that chunk is lost.
                  if (stream != null) {
                    stream.write(data, 0, data.length);
                  }
                } catch (IOException e) {
                  Log.e("qqqqq", "write data error");
                }
              }
            });
  }

  /**
   * Closing with code 1000 makes onClosing finish the activity.
   */
  public void leaveRoom() {
    AppConfig.getStreamSocket().close(1000, "\u96e2\u958b\u804a\u5929\u5ba4");
  }

  /**
   * Handles boast messages from the peer over the data channel. Bad JSON is logged and ignored.
   */
  @Override
  public void onDataChannelMessage(String message) {
    try {
      JSONObject json = new JSONObject(message);
      Log.e("WebRtcClient dcm", json.toString());
      // The peer started a round, so this side rolls its own five dice and shows the catch button.
      if (json.getString("code").equals("boast_init")) {
        boastCaught = false;
        runOnUiThread(
                new Runnable() {
                  @Override
                  public void run() {
                    addChatMessage(getResources().getString(R.string.boast_started), 100, 0, "", "", "");
                    String points = getResources().getString(R.string.boast_my_dice);
                    for (int i = 0; i < 5; i++) {
                      int randNumber = new Random().nextInt(6) + 1;
                      boastNumbers[i] = randNumber;
                      points = points + "," + randNumber;
                    }
                    boastActive = true;
                    boastButton.setVisibility(View.VISIBLE);
                    addChatMessage(points, 101, 0, "", "", "");
                  }
                });
      } else if (json.getString("code").equals("boast_catch")) {
        // Each side answers the first boast_catch it gets and drops the next one. A catch then
        // gets one reply from each side: A catches, B replies, A replies, and B drops it and
        // resets.
        if (boastCaught) {
          boastCaught = false;
          return;
        }
        boastCaught = true;
        addChatMessage(String.format(getResources().getString(R.string.boast_called_by), json.getString("catcher")), 100, 0, "", "", "");
        String points = getResources().getString(R.string.boast_my_dice);
        for (int i = 0; i < 5; i++) {
          points = points + "," + boastNumbers[i];
        }
        addChatMessage(points, 101, 0, "", "", "");
        String otherPoints = getResources().getString(R.string.boast_their_dice);
        // The peer's dice are read from its "myNumber" array, and exactly five are expected.
        JSONArray jsonArray = json.getJSONArray("myNumber");
        for (int i = 0; i < 5; i++) {
          otherPoints = otherPoints + "," + jsonArray.getInt(i);
        }
        addChatMessage(otherPoints, 101, 0, "", "", "");
        runOnUiThread(
                new Runnable() {
                  @Override
                  public void run() {
                    boastActive = false;
                    boastButton.setVisibility(View.GONE);
                  }
                });
        Log.e("WebRtcClient boast catch",
                "{\"code\": \"boast_catch\", \"catcher\": \"" + json.getString("catcher")
                        + "\", \"myNumber\": " + Arrays.toString(boastNumbers) + "}");
        // Sends this side's dice back with the original catcher.
        boastManager.sendMessage("{\"code\": \"boast_catch\", \"catcher\": \"" + json.getString("catcher") + "\", \"myNumber\": "
                + Arrays.toString(boastNumbers) + "}");
        addChatMessage(getResources().getString(R.string.boast_numbers_sent), 100, 0, "", "", "");
      }
    } catch (JSONException e) {
      Log.e("gggg", "data channel json parse fail");
    }
  }

  /**
   * Hides the gift badge.
   */
  public void hideGiftBadge() {
    giftBadge.setVisibility(View.GONE);
  }

  /**
   * Hides the soft keyboard, drops the input panel unless the emoji grid uses it, and scrolls chat
   * to the end.
   */
  public void hideKeyboard() {
    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
            .hideSoftInputFromWindow(chatInput.getWindowToken(), 0);
    // While the emoji grid is open (chatVisible false), the input panel stays for it.
    if (chatVisible && inputPanel.getVisibility() == View.VISIBLE) {
      inputPanel.setVisibility(View.GONE);
    }
    scrollToBottom((ChatroomHougongAdapter) chatList.getAdapter());
  }

  /**
   * Applies a follow result: 0 means unfollowed, anything else followed. A notice is posted and
   * the top panel shows for 1.5 s.
   */
  public void onTraceResult(int result) {
    if (result == 0) {
      subscribed = Boolean.FALSE;
      addChatMessage("\u53d6\u6d88\u95dc\u6ce8\u4e3b\u64ad", 100, 0, "", "", "");
    } else {
      subscribed = Boolean.TRUE;
      addChatMessage("\u95dc\u6ce8\u4e3b\u64ad", 100, 0, "", "", "");
    }
    // The top panel shows briefly so the updated follow icon can be seen.
    topPanel.animate().alpha(1.0F).translationY(0.0F).setDuration(700L);
    panelHandler.removeCallbacks(panelHideRunnable);
    panelHandler.postDelayed(panelHideRunnable, 1500L);
  }

  @Override
  public void onStreamStopped() {}

  /**
   * Asks the server to join the media room. create_room_ok triggers it.
   */
  public void joinRoom() {
    AppConfig.getStreamSocket().send("{\"code\":\"room_join\"}");
  }

  /**
   * Tells the server the member stream is ready, then flips off the devices the viewer did not
   * choose.
   */
  public void onRoomJoined() {
    Log.e("gggg123", "ready");
    AppConfig.getStreamSocket().send("{\"code\":\"MemberStreamReady\"}");
    runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                // performClick runs the toggle listeners, so each unchosen device flips once from
                // its current state.
                if (!joinWithCamera) {
                  cameraPanel.performClick();
                }
                if (!joinWithMic) {
                  micPanel.performClick();
                }
              }
            });
  }

  /**
   * Keyboard callback from registerKeyboardListener. On open, the chat panel slides away and the
   * list hides. On close, the list shows again unless the emoji grid is open.
   */
  @Override
  public void onChanged(boolean visible) {
    // When the keyboard closes with the emoji grid open, the chat list stays hidden.
    if (!visible) {
      if (!chatVisible) {
        chatList.setVisibility(View.INVISIBLE);
      } else {
        chatList.setVisibility(View.VISIBLE);
        hideKeyboard();
      }
    } else {
      // The chat panel slides down by its height plus 500 px, the same offset as the other hides.
      chatPanel.animate().alpha(0.0F).translationY(chatPanel.getHeight() + 500).setDuration(700L);
      chatList.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Marks the boast link down on the UI thread.
   */
  @Override
  public void onNetworkDegraded(int state) {
    runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                boastLinkDown = true;
              }
            });
  }

  /**
   * Clears the link-down flag and connects a fresh BoastManager, replacing the old one without
   * releasing it here.
   */
  @Override
  public void onNetworkRecovered() {
    runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                boastLinkDown = false;
              }
            });
    // Needs AppConfig.myUuid from the WaterMark message and a numeric streamerId.
    boastManager = new BoastManager(this, AppConfig.myUuid, Integer.parseInt(streamerId));
    boastManager.connect(this);
  }

  /**
   * Reports the joined publisher id to the room server.
   */
  @Override
  public void sendRoomJoined(long publisherId) {
    AppConfig.getStreamSocket().send("{\"code\":\"room_joined\",\"publisher_id\":" + publisherId + "}");
  }

  /**
   * Confirms leaving the room.
   */
  public void showLeaveDialog() {
    Dialog dialog = new Dialog(this, R.style.CustomDialog);
    dialog.setCancelable(false);
    dialog.setContentView(R.layout.dialog_room_confirm);
    ((TextView) dialog.findViewById(R.id.dialog_message)).setText(getResources().getString(R.string.leave_room_confirm));
    Button okButton = dialog.findViewById(R.id.dialog_ok_button);
    Button cancelButton = dialog.findViewById(R.id.dialog_cancel_button);
    okButton.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // If the room socket URL lacks a fixed host marker, the screen just finishes.
                // Otherwise the server is asked to stop the member stream and the socket closes,
                // and onClosing finishes the activity.
                if (!AppConfig.liveRoomSocketUrl.contains("streamhost.example")) {
                  finish();
                } else {
                  AppConfig.getStreamSocket().send("{\"code\":\"stopMemberStream\",\"RoomName\":2}");
                  AppConfig.getStreamSocket().close(1000, "\u96e2\u958b\u804a\u5929\u5ba4");
                }
              }
            });
    cancelButton.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                dialog.cancel();
              }
            });
    dialog.show();
  }

  /**
   * Asks to follow or unfollow according to subscribed. ServerApi.updateTrace then gets 0 for
   * unfollow or 1 for follow.
   */
  public void showSubscribeDialog() {
    Dialog dialog = new Dialog(this, R.style.CustomDialog);
    dialog.setCancelable(false);
    dialog.setContentView(R.layout.dialog_room_confirm);
    TextView text = (TextView) dialog.findViewById(R.id.dialog_message);
    if (subscribed) {
      text.setText("\u53d6\u6d88\u95dc\u6ce8\u4e3b\u64ad\u55ce");
    } else {
      text.setText("\u95dc\u6ce8\u4e3b\u64ad\u55ce");
    }
    Button okButton = dialog.findViewById(R.id.dialog_ok_button);
    Button cancelButton = dialog.findViewById(R.id.dialog_cancel_button);
    okButton.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // The follow icon and this activity go with the request, so the result can come
                // back through onTraceResult.
                if (subscribed) {
                  ServerApi.updateTrace(getApplicationContext(), Integer.parseInt(streamerId), 0, traceIcon,
                          StreamRoomActivityHougong.this);
                } else {
                  ServerApi.updateTrace(getApplicationContext(), Integer.parseInt(streamerId), 1, traceIcon,
                          StreamRoomActivityHougong.this);
                }
                dialog.cancel();
              }
            });
    cancelButton.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                dialog.cancel();
              }
            });
    dialog.show();
  }

  /**
   * Sends a gift after confirmation, but only in a VIP session and outside the cooldown.
   */
  public void sendGift(GiftHougong gift, int cooldown, GiftGridDialog gridDialog) {
    if (vipReady) {
      // For example, cooldown 5 with the last gift 3 s ago gives 3000 > 5000 false, so the grid
      // closes and a cooldown notice is posted.
      if (new Date().getTime() - lastGiftTime > cooldown * 1000) {
        Dialog dialog = new Dialog(this, R.style.CustomDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_room_confirm);
        ((TextView) dialog.findViewById(R.id.dialog_message))
                .setText(String.format(getResources().getString(R.string.gift_send_confirm), gift.getLabel(), "" + gift.getPoints()));
        Button okButton = dialog.findViewById(R.id.dialog_ok_button);
        Button cancelButton = dialog.findViewById(R.id.dialog_cancel_button);
        okButton.setOnClickListener(
                new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    AppConfig.getStreamSocket().send("{\"code\":\"SendGift\",\"giftIndex\":" + gift.getIndex() + ", \"count\": 1}");
                    gridDialog.dismiss();
                    // The cooldown is stored in lastGiftCooldown. The timestamp updates only on
                    // confirmation.
                    lastGiftCooldown = cooldown;
                    lastGiftTime = new Date().getTime();
                    dialog.dismiss();
                  }
                });
        cancelButton.setOnClickListener(
                new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    dialog.dismiss();
                  }
                });
        dialog.show();
      } else {
        // Inside the cooldown no dialog opens.
        gridDialog.dismiss();
        addChatMessage(getResources().getString(R.string.gift_cooldown), 100, 0, "", "", "");
      }
    } else {
      // Outside a VIP session an info dialog replaces the gift.
      Dialog dialog = new Dialog(this, R.style.CustomDialog);
      dialog.setCancelable(false);
      dialog.setContentView(R.layout.dialog_room_confirm);
      ((TextView) dialog.findViewById(R.id.dialog_message)).setText(getResources().getString(R.string.gift_needs_vip));
      Button okButton = dialog.findViewById(R.id.dialog_ok_button);
      dialog.findViewById(R.id.dialog_cancel_button).setVisibility(View.GONE);
      okButton.setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  dialog.dismiss();
                }
              });
      dialog.show();
    }
  }

  /**
   * Back first closes the emoji grid if it is open. Otherwise it asks to leave.
   */
  @Override
  public void onBackPressed() {
    // chatVisible false means the emoji grid is open.
    if (!chatVisible) {
      emojiGrid.setVisibility(View.GONE);
      inputPanel.setVisibility(View.GONE);
      emojiButton.setImageDrawable(getDrawable(R.drawable.emoji));
      chatVisible = Boolean.TRUE;
      chatList.setVisibility(View.VISIBLE);
      return;
    }
    showLeaveDialog();
  }

  /**
   * Rebuilds both renderer layouts for the new orientation.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    Log.e("gggg1234", "onConfigurationChanged");
    int orientation = newConfig.orientation;
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      portraitMode = true;
      landscapeFlag = false;
      // Portrait frames get the near-full-screen stream view. Other frames get a 4:3 view below.
      if (Integer.parseInt(frameHeight) > Integer.parseInt(frameWidth)) {
        // The draggable own preview is 150×220 dp at the bottom right, with 16 dp and 8 dp
        // margins.
        previewRenderer.setOnTouchListener(createDragTouchListener());
        previewRenderer.requestLayout();
        RelativeLayout.LayoutParams previewParams = new RelativeLayout.LayoutParams(dpToPx(150), dpToPx(220));
        previewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        previewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        previewParams.setMargins(0, 0, dpToPx(16), dpToPx(8));
        previewRenderer.setLayoutParams(previewParams);
        fullScreenMode = true;
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // For example, 1080×2340 gives a 1080×2240 stream view.
        int height = size.y - 100;
        RelativeLayout.LayoutParams streamParams = new RelativeLayout.LayoutParams(width, height);
        streamParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        streamParams.setMargins(0, 0, 0, 0);
        streamRenderer.setLayoutParams(streamParams);
      } else {
        previewRenderer.setOnTouchListener(createDragTouchListener());
        previewRenderer.requestLayout();
        RelativeLayout.LayoutParams previewParams = new RelativeLayout.LayoutParams(dpToPx(150), dpToPx(220));
        previewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        previewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        previewParams.setMargins(0, 0, dpToPx(16), dpToPx(8));
        previewRenderer.setLayoutParams(previewParams);
        // For non-portrait frames, fullScreenMode follows portraitFlag, which the switch-camera
        // listener changes.
        if (portraitFlag) {
          fullScreenMode = true;
        } else {
          fullScreenMode = false;
        }
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // A 4:3 box: width 1080 gives 810 px of height. Frame sizes still "0" compare equal and
        // come here too.
        RelativeLayout.LayoutParams streamParams = new RelativeLayout.LayoutParams(width, (int) (width * 0.75));
        streamParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        streamParams.setMargins(0, 0, 0, 0);
        streamRenderer.setLayoutParams(streamParams);
      }
    } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      portraitMode = false;
      // Dragging is off in landscape, and the preview turns to 220×150 dp.
      previewRenderer.setOnTouchListener(null);
      previewRenderer.requestLayout();
      RelativeLayout.LayoutParams previewParams = new RelativeLayout.LayoutParams(dpToPx(220), dpToPx(150));
      previewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
      previewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
      previewParams.setMargins(0, 0, dpToPx(16), dpToPx(8));
      previewRenderer.setLayoutParams(previewParams);
      // landscapeFlag is set only when portraitFlag was set, and fullScreenMode is cleared either
      // way.
      if (portraitFlag) {
        fullScreenMode = false;
        landscapeFlag = true;
      } else {
        fullScreenMode = false;
        landscapeFlag = false;
      }
      streamRenderer.requestLayout();
      // The stream layout for landscape is applied through the full-screen panel's toggle.
      fullScreenPanel.performClick();
    }
    // Every orientation change posts the auto-adjust notice.
    addChatMessage("\u81ea\u52d5\u8abf\u6574\u756b\u9762", 100, 0, "", "", "");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Networking prefers IPv4, set before any socket is opened.
    System.setProperty("java.net.preferIPv6Addresses", "false");
    System.setProperty("java.net.preferIPv4Stack", "true");
    super.onCreate(savedInstanceState);
    // FLAG_SECURE blocks screenshots and showing the window on non-secure displays.
    // toggleSecureFlag flips it later.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    // onDestroy restores both volumes.
    savedVolume = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
    savedMediaVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    // appContext and eglBase must exist before enterRoom, because TextToSpeech and the renderers
    // use them.
    appContext = this;
    // A new EGL context for each room. Both renderers share it.
    eglBase = EglBase.create();
    lastGiftCooldown = 0;
    lastGiftTime = 0L;
    // Static hooks give the messaging service and the call receiver this activity. onDestroy
    // clears them.
    MyFirebaseMessagingService.streamRoomActivity = this;
    DisplayMetrics displayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    screenWidth = displayMetrics.widthPixels;
    screenHeight = displayMetrics.heightPixels;
    // Per-room statics reset so a new room verifies again and reads the first nick list again.
    verifyCount = 0;
    instance = this;
    chatMessages.clear();
    firstNickMessage = true;
    // All three receivers are registered here and unregistered in onDestroy.
    powerReceiver = new PowerReceiver();
    CallReceiver.activity = this;
    callReceiver = new CallReceiver();
    serviceIntent = new Intent(this, StreamService.class);
    bluetoothReceiver = new BluetoothReceiver();
    // Bluetooth connect, disconnect and adapter-state broadcasts go to bluetoothReceiver.
    IntentFilter btFilter = new IntentFilter();
    btFilter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
    btFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
    btFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
    registerReceiver(bluetoothReceiver, btFilter);
    IntentFilter powerFilter = new IntentFilter();
    powerFilter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
    powerFilter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
    registerReceiver(powerReceiver, powerFilter);
    IntentFilter filter = new IntentFilter();
    filter.addAction("android.intent.action.PHONE_STATE");
    registerReceiver(callReceiver, filter);
    // The service runs for the life of the room, and onDestroy stops it.
    startService(serviceIntent);
    // A sticky broadcast read with a null receiver.
    Intent intent = registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
    int status = intent.getIntExtra("status", -1);
    boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
            || status == BatteryManager.BATTERY_STATUS_FULL;
    boolean usbCharge = intent.getIntExtra("plugged", -1) == BatteryManager.BATTERY_PLUGGED_USB;
    // Charging over USB clears skipNextPauseClose, so the next pause closes the room.
    if (isCharging && usbCharge) {
      skipNextPauseClose = false;
    }
    // ServerApi is initialised before enterRoom opens the socket.
    ServerApi.init(this);
    // The "mode" extra picks the room type, and it must be present.
    enterRoom(getIntent().getStringExtra("mode"));
  }

  @Override
  protected void onDestroy() {
    // Teardown order: restore audio, reset statics, close the socket, unregister receivers, stop
    // WebRTC, cancel timers, then release renderers.
    stopWatermarkLoop();
    AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    // Puts back the volumes saved in onCreate and sets the audio mode to ringtone.
    manager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, savedVolume, AudioManager.FLAG_VIBRATE);
    manager.setStreamVolume(AudioManager.STREAM_MUSIC, savedMediaVolume, AudioManager.FLAG_VIBRATE);
    // MODE_RINGTONE replaces the MODE_NORMAL set in initStreamView.
    manager.setMode(AudioManager.MODE_RINGTONE);
    MyFirebaseMessagingService.streamRoomActivity = null;
    // The static layout flags go back to defaults for the next room.
    fullScreenMode = true;
    portraitFlag = true;
    landscapeFlag = false;
    portraitMode = true;
    // A cast guard still set means onPause kept the room open: it is cleared and the room closed.
    if (castGuard) {
      castGuard = false;
      AppConfig.getStreamSocket().close(1000, "\u96e2\u958b\u804a\u5929\u5ba4");
    }
    // The global socket reference is cleared after the possible close above.
    AppConfig.setStreamSocket(null);
    // Every receiver registered in onCreate is unregistered here.
    unregisterReceiver(powerReceiver);
    unregisterReceiver(callReceiver);
    CallReceiver.activity = null;
    unregisterReceiver(bluetoothReceiver);
    stopService(serviceIntent);
    verifyCount = 0;
    // The stream controller stops first, then its peer connection closes and is detached.
    if (streamController != null && streamController.isActive()) {
      streamController.stop();
    }
    if (streamController != null && streamController.getHandle() != null
            && streamController.getHandle().getConnection() != null) {
      streamController.getHandle().getConnection().close();
      streamController.getHandle().setConnection(null);
    }
    // The viewer session releases its controller, closes, drops the pending stop callback and
    // detaches its peer connection.
    if (viewerSession != null && viewerSession.getController() != null) {
      viewerSession.getController().release();
      viewerSession.close();
      viewerSession.getController().handler.removeCallbacks(viewerSession.getController().stopRunnable);
      viewerSession.getController().setPeerConnection(null);
    }
    // The gift window state goes back to its start for the next room.
    firstGiftPending = true;
    giftTimerActive = false;
    mainHandler.removeCallbacks(resetRunnable);
    watermarkHandler.removeCallbacks(watermarkRunnable);
    watermarkRequestHandler.removeCallbacks(watermarkRequestRunnable);
    bandwidthHandler.removeCallbacks(bandwidthRunnable);
    timerHandler.removeCallbacks(timerRunnable);
    mainHandler.removeCallbacks(getWordCheckRunnable);
    mainHandler.removeCallbacks(castResetRunnable);
    stopRoomStateRefresh();
    cancelFinish();
    // The handle and session ids reset to 0, so sendWatchStream can't reuse them.
    CallState.handleId = 0L;
    CallState.sessionId = 0L;
    SharedState.current = null;
    // The volume observer exists only once onFirstFrame has registered it.
    if (volumeObserver != null) {
      getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
    }
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    // Renderers are released after their controllers are done with them.
    previewRenderer.release();
    streamRenderer.release();
    streamController = null;
    viewerSession = null;
    joined = false;
    // The boast manager exists only after a VIP session or a network recovery.
    if (boastManager != null) {
      boastManager.release();
    }
    // Removes the route callback that toggles the secure flag.
    mediaRouter.removeCallback(routeCallback);
    mainHandler.removeCallbacks(micStopRunnable);
    mainHandler.removeCallbacks(micStartRunnable);
    mainHandler.removeCallbacks(micErrorRunnable);
    super.onDestroy();
  }

  /**
   * Leaving the screen closes the room unless skipNextPauseClose was set or a cast tap happened within the
   * last 10 s.
   */
  @Override
  protected void onPause() {
    super.onPause();
    Log.e("onReceive", "" + skipNextPauseClose);
    // The bypass flag is checked first. If it is clear, the room closes unless the cast grace
    // period is running.
    if (!skipNextPauseClose) {
      if (!castGuard) {
        AppConfig.getStreamSocket().close(1000, "\u96e2\u958b\u804a\u5929\u5ba4");
      }
    } else {
      // The bypass holds for one pause only.
      skipNextPauseClose = false;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * The viewing handle is attached: the server is asked to play the streamer's stream on it.
   */
  @Override
  public void onPluginAttached() {
    sendWatchStream();
  }

  /**
   * Asks the server to play the stream on the current handle and session ids from CallState.
   */
  @Override
  public void sendWatchStream() {
    AppConfig.getStreamSocket().send("{\"code\":\"watchStream\",\"handle\":" + CallState.handleId + ",\"session\":"
            + CallState.sessionId + "}");
  }

  /**
   * Does nothing until initStreamView has created the stream controller.
   */
  public void muteStream() {
    if (streamController != null) {
      streamController.muteAudio();
    }
  }

  /**
   * Adds a chat row on the UI thread, so any thread may call it. Types used here: 100 for local
   * notices, 101 for dice lists, 102 for room notices, 103 for stickers.
   */
  public void addChatMessage(String message, int type, int uuid, String nick, String color, String text) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The input goes to the adapter on each add.
        ChatroomHougongAdapter adapter = (ChatroomHougongAdapter) chatList.getAdapter();
        adapter.setInput(chatInput);
        Date date = new Date();
        // Each row is stamped with the current time in milliseconds.
        chatMessages.add(new ChatroomHougong(message, date.getTime(), type, nick, uuid, color, text));
        adapter.setItems(chatMessages);
        // The list auto-scrolls only when the viewer is within the last three rows. With 20 rows,
        // a last visible position of 17 or more scrolls, and 10 shows the new-message hint.
        if (chatList.getLastVisiblePosition() >= chatList.getAdapter().getCount() - 3) {
          scrollToBottom((ChatroomHougongAdapter) chatList.getAdapter());
        } else {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              newMessageHint.setVisibility(View.VISIBLE);
            }
          });
        }
      }
    });
  }

  /**
   * Uses the system display density and truncates. For example, 150 dp at density 2.75 gives 412.
   */
  public int dpToPx(int dp) {
    return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
  }

  /**
   * Sets wordCheckState to 0 so the reply is drawn as plain status.
   */
  public void sendGetWord() {
    wordCheckState = 0;
    AppConfig.getStreamSocket().send("{ \"code\":\"getWord\", \"wordCheck\": 0, \"addCheck\": 0 }");
  }

  /**
   * Runs once the first stream frame is drawn: hides the cover, reports StreamReady, ends the
   * loading dialog and enables real sending.
   */
  public void onFirstFrame() {
    coverImage.setVisibility(View.GONE);
    // The server learns here that the viewer actually sees video.
    AppConfig.getStreamSocket().send("{ \"code\":\"StreamReady\"}");
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    // Replaces the wait-notice listener from setupRoomMode.
    sendButton.setOnClickListener(createSendClickListener());
    // After 1 s it starts watching system settings for volume changes and applies the starting
    // sound state.
    new Handler(getMainLooper()).postDelayed(new Runnable() {
      @Override
      public void run() {
        volumeObserver = new VolumeObserver(getApplicationContext(), new Handler());
        getApplicationContext().getContentResolver()
                .registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
        // Media volume 0 at entry mutes the stream and sets voice-call volume 1. Otherwise
        // voice-call volume is a fifth of the media volume, so 15 gives 3, and the stream is
        // unmuted.
        if (savedMediaVolume == 0) {
          muteStream();
          soundIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_sound_off));
          menuButton.performClick();
          soundOn = false;
          ((AudioManager) getSystemService(Context.AUDIO_SERVICE))
                  .setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, AudioManager.FLAG_VIBRATE);
        } else {
          ((AudioManager) getSystemService(Context.AUDIO_SERVICE))
                  .setStreamVolume(AudioManager.STREAM_VOICE_CALL, savedMediaVolume / 5, AudioManager.FLAG_VIBRATE);
          unmuteStream();
          soundIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_sound_on));
          soundOn = true;
          menuButton.performClick();
        }
      }
    }, 1000L);
  }

  /**
   * Does nothing until initStreamView has created the stream controller.
   */
  public void unmuteStream() {
    if (streamController != null) {
      streamController.unmuteAudio();
    }
  }

  /**
   * Closes the gift video and allows the next one.
   */
  public void onGiftVideoClosed(GiftVideoDialogFragment fragment) {
    fragment.dismiss();
    giftVideoEnabled = Boolean.TRUE;
  }

  /**
   * Connects the colour panel to a picker over the chat palette. The chosen colour becomes
   * textColor for later messages.
   */
  public void initColorPicker() {
    ColorPickerBuilder picker = new ColorPickerBuilder();
    int[] colors = getResources().getIntArray(R.array.chat_colors);
    // A Kotlin Function1 callback: invoke unboxes the Number and returns Unit.INSTANCE as Kotlin
    // expects.
    Function1 callback = new Function1() {
      public final void onColorSelected(int color) {
        textColor = ColorConverter.Companion.toHex(color);
        selectedColor = color;
      }

      @Override
      public Object invoke(Object value) {
        onColorSelected(((Number) value).intValue());
        return Unit.INSTANCE;
      }
    };
    colorButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The picker uses 8 columns, the palette colours, the last selection and square swatches.
        picker.setColumns(8);
        picker.create(colors, selectedColor, roundColorSwatches, callback).show(getSupportFragmentManager());
      }
    });
  }

  /**
   * Listener for the toy socket. It logs lifecycle events and acts only on TimeModeStart.
   */
  private final class ToyWebSocketListener extends WebSocketListener {
    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
      Log.e("qqqq", "toy ws onClosing");
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
      Log.e("qqqq", "toy ws onFailure");
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {}

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
      Log.e("qqqq", "toy ws open");
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
      try {
        Log.e("qqqq", "toy ws " + text);
        // TimeModeStart starts the countdown and sends a first strength value of 5 to the toy.
        if (new JSONObject(text).getString("code").equals("TimeModeStart")) {
          // Posting to timerHandler moves the countdown from the socket thread to the main looper.
          timerHandler.post(timerRunnable);
          AppConfig.getToySocket().send("{ \"code\": \"vdata\", \"v\": 5 }");
        }
      } catch (Exception e) {}
    }
  }

  /**
   * Room socket listener. Text frames go to handleMessage on the main thread, and a server close
   * ends the activity.
   */
  private final class ChatWebSocketListener extends WebSocketListener {
    String mode;

    public void setMode(String mode) {
      this.mode = mode;
    }

    /**
     * The close reason is saved with state 2 before the activity finishes.
     */
    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
      Log.e("gggg12434", "onClosing" + reason);
      AppConfig.connectionState = 2;
      AppConfig.lastMessage = reason;
      finish();
    }

    /**
     * A failure is only logged and does not finish the activity.
     */
    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
      Log.e("gggg12434", "onfailure");
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {}

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
      Log.e("gggg1234", "onopen");
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
      Log.e("gggg1234", text);
      // OkHttp delivers frames on its own thread, so each one is posted to the main looper before
      // handleMessage touches views.
      new Handler(getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          handleMessage(webSocket, text);
        }
      });
    }
  }
}
