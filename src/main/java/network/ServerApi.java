/*
 * Wraps the app's HTTP calls, most of them GETs to StreamersActivity.processUrl where a "code"
 * query parameter picks the server operation, plus a few to the update file, an IP lookup service,
 * the envelope endpoint, the pay URL and the captcha image. Each method builds a Volley request,
 * usually adds the session cookie as a "cookie" header, and queues it on one shared static queue.
 * The response listener parses the JSON and writes the result straight into the adapter, view,
 * activity or fragment it was given, or into static fields here and on other classes. Session data
 * such as cookie, token, nick and point lives in static fields: the login calls write it and
 * nearly every other call reads it. Several calls chain on success: streamer list to favourites,
 * mission count to complaint count, call availability (58) to ringing (54), payment check (43) to
 * the charge page. Most error listeners are empty, so a network failure usually leaves the screen
 * as it was.
 */
package network;

import app.adapter.ChargeAdapter;
import app.adapter.ComplaintAdapter;
import app.adapter.ComplaintDetailAdapter;
import app.adapter.GiftAdapter;
import app.adapter.ImageListAdapter;
import app.adapter.MessageDetailAdapter;
import app.adapter.MessageListAdapter;
import app.adapter.MissionAdapter;
import app.adapter.PostAdapter;
import app.adapter.PostGalleryAdapter;
import app.adapter.PurchaseRecordAdapter;
import app.adapter.StreamerAdapter;
import app.config.AppConfig;

import badge.BadgeHelper;

import state.CallState;

import qrcode.QrEncoder;

import session.RoomSession;

import socket.SocketConfig;

import support.AppHttpStack;
import support.ChatCallbacks;
import support.LoginCallback;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ashokvarma.bottomnavigation.TextBadgeItem;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.quareno.yesliveclient.Login1Activity;
import com.quareno.yesliveclient.PermisssionRequestActivity;
import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.StreamRoomActivity;
import com.quareno.yesliveclient.StreamRoomActivityHougong;
import com.quareno.yesliveclient.StreamerPostMainActivity;
import com.quareno.yesliveclient.StreamersActivity;
import com.quareno.yesliveclient.domain.Complaint;
import com.quareno.yesliveclient.domain.ComplaintDetail;
import com.quareno.yesliveclient.domain.GiftObj;
import com.quareno.yesliveclient.domain.Message;
import com.quareno.yesliveclient.domain.MessageDetail;
import com.quareno.yesliveclient.domain.Mission;
import com.quareno.yesliveclient.domain.PostArticle;
import com.quareno.yesliveclient.domain.PurchaseRecord;
import com.quareno.yesliveclient.domain.Streamer;
import com.quareno.yesliveclient.domain.StreamerPostGallery;
import com.quareno.yesliveclient.fragments.AccountFormDialog;
import com.quareno.yesliveclient.fragments.ChargeActivity;
import com.quareno.yesliveclient.fragments.ChargePhoneFragment;
import com.quareno.yesliveclient.fragments.ChargeWebActivity;
import com.quareno.yesliveclient.fragments.ExoVideoPlayerActivity;
import com.quareno.yesliveclient.fragments.LoginDialogFragment;
import com.quareno.yesliveclient.fragments.MessageDetailActivity;
import com.quareno.yesliveclient.fragments.MessageDetailImageFragment;
import com.quareno.yesliveclient.fragments.ModifyUserActivity;
import com.quareno.yesliveclient.fragments.OfflinePhoneCallActivity;
import com.quareno.yesliveclient.fragments.OfflineVideoCallActivity;
import com.quareno.yesliveclient.fragments.PasswordResetFragment;
import com.quareno.yesliveclient.fragments.PhoneLoginFragment;
import com.quareno.yesliveclient.fragments.PostImageDialogFragment;
import com.quareno.yesliveclient.fragments.PurchasePointActivity;
import com.quareno.yesliveclient.fragments.PurchasedPhotoActivity;
import com.quareno.yesliveclient.fragments.StreamerPostGridFragment;
import com.quareno.yesliveclient.fragments.StreamerPostListFragment;
import com.quareno.yesliveclient.fragments.StreamerProfileFragment;
import com.quareno.yesliveclient.fragments.StreamerProfileFragment2;
import com.quareno.yesliveclient.service.MyFirebaseMessagingService;

import de.hdodenhof.circleimageview.CircleImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * All members are static, and the class is abstract, so it cannot be instantiated directly. Every
 * method returns at once after queuing its request, except fetchStreamerInfo. Results arrive later
 * in the listeners, which Volley runs on the main thread.
 */
public abstract class ServerApi {
    /**
     * Compared for exact equality with the "ver" value of the update file by the three checkUpdate
     * methods, so any difference counts as an update, whether the server's number is higher or
     * lower. Also appended to the User-agent header as " #appVersion:" followed by this number.
     */
    public static long appVersion = 2025052701L;

    /**
     * Fetched without a cookie by the three update checks. The file must hold "remark", "ver" and
     * "file". "remark" is read first, so a file without it ends the check before the version is
     * compared.
     */
    public static String updateFileUrl = "https://appfile.example/client_android.json";
    /**
     * Queried by checkStreamerOnlineStatus. The plain-text body is only searched for an operator
     * name, which selects the ICE server list.
     */
    public static String ipInfoUrl = "https://ipinfo.io/org";
    /**
     * Target of openEnvelope, which sends the envelope key as the only query parameter.
     */
    public static String envelopeUrl = "https://app-host.example/envelope.php";

    /**
     * Raw "isPhoneVerify" text from the last code 3, code 10 or password-login answer. Empty until
     * one of these succeeds.
     */
    public static String phoneVerify = "";
    /**
     * Sent as the "cookie" header on most requests, in the form "PHPSESSID=<token>; path=/". The
     * two login methods set it. refreshPoints and fetchPoints rebuild it from the saved token when
     * it is empty. Until then, requests go out with an empty cookie value.
     */
    public static String cookie = "";
    /**
     * Session id. loadMyPage and loadMyName overwrite it from the server but do not rebuild cookie
     * from it, so cookie changes only through login or through the empty-cookie recovery.
     */
    public static String token = "";
    /**
     * Raw code 17 body, stored unparsed by loadPurchasedPic and refreshPurchasedPic.
     */
    public static String purchasedPicData = "";
    public static String nick = "";
    /**
     * Point balance as text. fetchPoints and the access-token login store it with two decimals and
     * a dot. Password login, loadMyPage and loadMyName store the server's string unchanged.
     */
    public static String point = "0";
    /**
     * Background URL with "#" and the current time in milliseconds appended, and the same holds
     * for headPic. Each load therefore gives Glide a new string. The part after "#" is a URL
     * fragment, so HTTP clients do not send it to the server.
     */
    public static String theme = "";
    public static String headPic = "";
    /**
     * Sent as "token" on every code 54 ring request. registerDevice also passes it on as the FCM
     * token of its follow-up call. Nothing in this class assigns it.
     */
    public static String callToken = "";
    /**
     * Raw Set-Cookie value captured from the captcha response by loadCaptchaWithCookie. The
     * password login, reset and registration calls send it instead of cookie, so the captcha must
     * be loaded before them.
     */
    public static String captchaCookie = "";
    /**
     * Refreshed from the "http.agent" system property inside several getHeaders methods and in the
     * captcha response parser. loginWithPassword only reads it, so it holds whatever one of those
     * earlier requests stored, and stays empty if none ran.
     */
    public static String userAgent = "";
    /**
     * Caller account id read by loadMyName and startCall. loadMyPage takes its own uid parameter,
     * which hides this field inside that method.
     */
    public static String uid = "";
    /**
     * Copied from the code 10 answer by fetchPoints, as is inRoomSound.
     */
    public static String giftSound = "";
    public static String inRoomSound = "";
    /**
     * Own account id from code 3. loadMyPage also saves it to preferences under "myId".
     */
    public static String myId = "";
    /**
     * Set only by loginWithAccessToken, after a successful answer.
     */
    public static String lastLoginType = "";
    /**
     * Counts consecutive HTTP 500 answers to fetchPoints that arrive while an activity is passed.
     * Any successful fetchPoints answer resets it to 0.
     */
    public static int expiredRetryCount = 0;

    /**
     * Shared Volley queue, used by every method except uploadImage. Each method creates it on
     * first use if init has not run yet, so any method can be the first call. After that the same
     * queue is reused for the whole process.
     */
    public static RequestQueue requestQueue;

    /**
     * Creates the queue with the app's own HTTP stack. Calling it again does nothing. Callers may
     * skip it, because every method repeats the same null check.
     */
    public static void init(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
    }

    /**
     * Claims a mission with code 62 and the mission id. When "status" is "1" it plays the Lottie
     * animation and reloads the whole list through fetchMissionList, so the adapter shows the
     * server's new mission state. Any other status, a parse error or a network failure leaves the
     * screen unchanged.
     */
    public static void completeMission(final Context context, Mission mission, final MissionAdapter adapter, final LottieAnimationView animationView) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;

        // Uri.Builder percent-encodes the mission id. The methods that concatenate values into the
        // URL do not encode them.
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon()
                .appendQueryParameter("code", "62").appendQueryParameter("id", mission.getId());
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject json = new JSONObject(response);
                            // Compared as text. Android's JSONObject.getString turns a numeric 1
                            // into "1", so either form from the server counts as success.
                            if (json.getString("status").equals("1")) {
                                animationView.playAnimation();
                                // The reload is a separate code 61 request. The animation starts
                                // first, so it plays while the list is still being fetched.
                                fetchMissionList(context, adapter);
                            }

                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Loads code 61 and flattens it into one list: every "neverDoMission" entry first, parsed with
     * parseNeverJson, then every "doingMission" entry, parsed with parseDoingJson. Both arrays
     * must be present. If either is missing or any entry fails to parse, the adapter is not
     * updated at all, because setMissions runs only after both loops.
     */
    public static void fetchMissionList(Context context, final MissionAdapter adapter) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;

        Uri.Builder uriBuilder = Uri.parse(url).buildUpon()
                .appendQueryParameter("code", "61");
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("gggg1234", "requestMissionList 61");
                        try {
                            JSONObject json = new JSONObject(response);
                            JSONArray neverDoArray = json.getJSONArray("neverDoMission");
                            JSONArray doingArray = json.getJSONArray("doingMission");
                            List<Mission> missionList = new ArrayList<>();
                            // Server order is kept inside each group. Example: two never-done and
                            // three doing missions give a five-item list with the never-done pair
                            // at positions 0 and 1.
                            for (int i = 0; i < neverDoArray.length(); i++) {
                                Mission mission = Mission.parseNeverJson(neverDoArray.getJSONObject(i));
                                missionList.add(mission);
                            }
                            for (int i = 0; i < doingArray.length(); i++) {
                                Mission mission = Mission.parseDoingJson(doingArray.getJSONObject(i));
                                missionList.add(mission);
                            }
                            adapter.setMissions(missionList);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Startup gate, run from the permission screen. A matching version opens Login1Activity after
     * 1.5 seconds and finishes the permission screen. A different version passes the file name to
     * showSessionExpiredDialog instead. A failed request or a malformed file does nothing, so the
     * user stays on the permission screen.
     */
    public static void checkUpdateForPermission(final Context context, final PermisssionRequestActivity activity) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = updateFileUrl;

        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // The remark is stored under "upgradeText" before the version check,
                            // so it is saved even when no update is needed. commit() writes
                            // synchronously on the calling main thread.
                            context.getSharedPreferences("yeslive", Context.MODE_PRIVATE).edit().putString("upgradeText", json.getString("remark")).commit();

                            if (json.getLong("ver") == appVersion) {
                                final Intent i = new Intent(context, Login1Activity.class);
                                // Needed because the start goes through a plain Context, which may
                                // not be an Activity.
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // new Handler() uses the looper of the current thread. Volley runs
                                // this listener on the main thread, so the delayed start also runs
                                // there, 1500 ms later.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        context.startActivity(i);
                                        activity.finish();
                                    }
                                }, 1500);
                            } else {
                                final String filename = json.getString("file");
                                activity.showSessionExpiredDialog(filename);
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        requestQueue.add(stringRequest);
    }

    /**
     * Update check for the main list screen. Only a version mismatch acts: it shows
     * showRestartDialog with the "file" value. A matching version only stores the remark.
     */
    public static void checkUpdateForStreamers(final Context context, final StreamersActivity activity) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = updateFileUrl;

        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            context.getSharedPreferences("yeslive", Context.MODE_PRIVATE).edit().putString("upgradeText", json.getString("remark")).commit();

                            if (json.getLong("ver") != appVersion) {
                                final String filename = json.getString("file");
                                activity.showRestartDialog(filename);
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        requestQueue.add(stringRequest);
    }

    /**
     * Login-screen update check: any version difference calls showUpdateDialog with "file". Like
     * the other two checks, it sends no cookie, because the request does not override getHeaders.
     */
    public static void checkUpdateForLogin(final Context context, final Login1Activity activity) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = updateFileUrl;

        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            context.getSharedPreferences("yeslive", Context.MODE_PRIVATE).edit().putString("upgradeText", json.getString("remark")).commit();

                            if (json.getLong("ver") != appVersion) {
                                activity.showUpdateDialog(json.getString("file"));
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        requestQueue.add(stringRequest);
    }

    /**
     * Fetches the streamer profile (code 44, or 4401 for high ids) only for its two call prices,
     * which the list screen receives as doubles. Example: "call_point_a_only":"1.5" becomes
     * setOnlineCallPrice(1.5). A non-numeric puberId throws from parseInt before anything is
     * queued, and the exception reaches the caller.
     */
    public static void loadStreamerCallPoints(Context context, String puberId, final StreamersActivity activity) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = "";
        // Ids above 10000 use the 4401 variant of the info call
        if (Integer.parseInt(puberId) > 10000) {
            // puberId is concatenated without encoding. It has just passed parseInt, so it is a
            // plain integer string.
            url = StreamersActivity.processUrl + "?code=4401" + "&puber_id=" + puberId;
        } else {
            url = StreamersActivity.processUrl + "?code=44" + "&puber_id=" + puberId;
        }
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("gggg1234", "requestStreamerPersonalInfoForMainPage 44");
                        try {
                            JSONObject json = new JSONObject(response);
                            // Both prices are parsed before either is applied only in this order:
                            // a bad audio-video value still leaves the audio-only price set,
                            // because the setter before it has already run.
                            activity.setOnlineCallPrice(Double.parseDouble(json.getString("call_point_a_only")));
                            activity.setOfflineCallPrice(Double.parseDouble(json.getString("call_point_av")));
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Same profile call for the post screen. It also points the two shared socket URLs at the
     * streamer's "Media_Host_URL", then gives the screen the two minute values and the parsed
     * Streamer.
     */
    public static void updateStreamerMediaHost(Context context, String puberId, final StreamerPostMainActivity activity) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = "";
        if (Integer.parseInt(puberId) > 10000) {
            url = StreamersActivity.processUrl + "?code=4401" + "&puber_id=" + puberId;
        } else {
            url = StreamersActivity.processUrl + "?code=44" + "&puber_id=" + puberId;
        }
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("gggg1234", "requestStreamerPersonalInfoForMainPage 44" + response);
                        try {
                            JSONObject json = new JSONObject(response);
                            if (!json.getString("Media_Host_URL").equals("null")) {
                                StreamersActivity.proxySocketUrl = "wss://" + json.getString("Media_Host_URL") + "/proxy";
                                StreamersActivity.liveRoomSocketUrl = "wss://" + json.getString("Media_Host_URL") + "/liveroom";
                            }
                            Log.e("gggg1234", StreamersActivity.proxySocketUrl);
                            Log.e("gggg1234", StreamersActivity.liveRoomSocketUrl);
                            // The audio-only price feeds setFreeMinutes and the audio-video price
                            // feeds setPaidMinutes. A non-numeric value throws here and also skips
                            // bindStreamer.
                            activity.setFreeMinutes(Double.parseDouble(json.getString("call_point_a_only")));
                            activity.setPaidMinutes(Double.parseDouble(json.getString("call_point_av")));
                            activity.bindStreamer(Streamer.parseJsonObjFrom44(json));
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Runs after a successful purchase. It reloads the purchased list (code 17) into
     * purchasedPicData, restarts the profile fragment's load task if there is a fragment, and
     * marks the dialog page at position as paid. That page is pointed at payPicUrl plus filename,
     * and video playback starts when its "ext" is "1".
     */
    public static void refreshPurchasedPic(final Context context, final StreamerProfileFragment2 fragment, final View view,
                                           final PostImageDialogFragment dialog, final int position, final String filename) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;


        Uri.Builder uriBuilder = Uri.parse(url + "?").buildUpon().appendQueryParameter("code", "17");
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("gggg1234", "reGetPurchasedPic 17");
                        // Stored before the fragment task starts and before the dialog is touched,
                        // so it is kept even if the dialog update below fails.
                        purchasedPicData = response;
                        if (fragment != null) {
                            fragment.createLoadTask().execute(view);
                        }
                        // Post items keep the media either nested under "src" or directly on the item
                        try {
                            // First shape: the media item holds an object under "src" with "file",
                            // "isPay" and "ext". A null dialog, an out-of-range position or a
                            // string "src" throws here, and this block is skipped silently.
                            JSONObject jsonObj = (JSONObject) dialog.pagerAdapter.media.get(position);
                            jsonObj.getJSONObject("src").put("file", StreamersActivity.payPicUrl + filename);
                            jsonObj.getJSONObject("src").put("isPay", "1");
                            dialog.pagerAdapter.notifyDataSetChanged();
                            if (jsonObj.getJSONObject("src").getString("ext").equals("1")) {
                                playVideo(context, StreamersActivity.payPicUrl + filename);
                            }
                        } catch (Exception err) {
                        }
                        // Second shape: "src" is the URL itself, and "isPay" and "ext" sit on the
                        // item. This block runs after the first whatever happened there, with its
                        // own silent catch.
                        try {
                            JSONObject jsonObj = (JSONObject) dialog.pagerAdapter.media.get(position);
                            jsonObj.put("src", StreamersActivity.payPicUrl + filename);
                            jsonObj.put("isPay", "1");
                            dialog.pagerAdapter.notifyDataSetChanged();
                            if (jsonObj.getString("ext").equals("1")) {
                                playVideo(context, StreamersActivity.payPicUrl + filename);
                            }
                        } catch (Exception err) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Reads the unread message total (code 10 "TotalUnreadSMS") and mirrors it on the launcher
     * badge for whichever of service and activity is non-null, capped at 99. Example: "150" gives
     * 99, "7" gives 7, and "0" or a negative number clears the badge. The value must be an integer
     * string, or parseInt throws into the catch.
     */
    public static void getAppbadgeValue(final Context context, final MyFirebaseMessagingService service, final MessageDetailActivity activity) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;


        Uri.Builder uriBuilder = Uri.parse(url + "?").buildUpon().appendQueryParameter("code", "10");
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.e("gggg1234", "getAppbadgeValue 10");
                            JSONObject json = new JSONObject(response);
                            String unreadMessages = json.getString("TotalUnreadSMS");
                            // Handled separately for each target, so a push-service caller and a
                            // chat-screen caller can share this method. Passing both updates the
                            // badge twice with the same count.
                            if (service != null) {
                                if (Integer.parseInt(unreadMessages) > 99) {
                                    BadgeHelper.removeCount(service);
                                    BadgeHelper.applyCount(service, 99);
                                } else if (Integer.parseInt(unreadMessages) > 0) {
                                    BadgeHelper.removeCount(service);
                                    BadgeHelper.applyCount(service, Integer.parseInt(unreadMessages));
                                } else {
                                    BadgeHelper.removeCount(service);
                                }
                            }

                            if (activity != null) {
                                if (Integer.parseInt(unreadMessages) > 99) {
                                    BadgeHelper.removeCount(activity);
                                    BadgeHelper.applyCount(activity, 99);
                                } else if (Integer.parseInt(unreadMessages) > 0) {
                                    BadgeHelper.removeCount(activity);
                                    BadgeHelper.applyCount(activity, Integer.parseInt(unreadMessages));
                                } else {
                                    BadgeHelper.removeCount(activity);
                                }
                            }
                        } catch (Exception err) {
                            // A parse failure clears the badge only through service. The
                            // activity's badge is left as it was.
                            BadgeHelper.removeCount(service);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Loads the purchase options for a region (code 51) and gives the adapter the raw JSON objects
     * in server order. The body must be a top-level JSON array. An object body or a non-object
     * element leaves the adapter untouched, since setItems runs after the loop.
     */
    public static void fetchRegionList(final Context context, final ChargeAdapter adapter, String region) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;

        Uri.Builder uriBuilder = Uri.parse(url).buildUpon()
                .appendQueryParameter("code", "51")
                .appendQueryParameter("region", region);
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.e("qqqq", response);
                            JSONArray json = new JSONArray(response);

                            List<JSONObject> objList = new ArrayList<>();
                            for (int i = 0; i < json.length(); i++) {
                                objList.add(json.getJSONObject(i));
                            }
                            adapter.setItems(objList);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Sets or clears a relation flag with a streamer (code 48). Level "0" is the mute flag and
     * level "1" the block flag. Active "1" sets the flag and "0" clears it. The chat screen's icon
     * and label change only after the server answers status "1", so the screen never shows a state
     * the server refused. Any other level changes no view.
     */
    public static void updateLevelStatus(final Context context, final String puberId, final String level, final String active,
                                         final MessageDetailActivity activity) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;
        // All three values are concatenated unencoded, so they must already be URL-safe.
        final String serverUrl = url + "?code=48&puber_id=" + puberId + "&level=" + level + "&active=" + active;
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.getString("status").equals("1")) {
                                // change ui
                                if (level.equals("0")) {
                                    // Example: level "1" with active "1" shows the block icon and
                                    // the blocked label. Active "0" hides the icon again with
                                    // INVISIBLE, which keeps its layout space.
                                    if (active.equals("0")) {
                                        activity.muteIcon.setVisibility(View.INVISIBLE);
                                        activity.muteText.setText(context.getResources().getString(R.string.message_mute));
                                    } else {
                                        activity.muteIcon.setVisibility(View.VISIBLE);
                                        activity.muteText.setText(context.getResources().getString(R.string.message_muted));
                                    }
                                }
                                if (level.equals("1")) {
                                    if (active.equals("0")) {
                                        activity.blockIcon.setVisibility(View.INVISIBLE);
                                        activity.blockText.setText(context.getResources().getString(R.string.message_block));
                                    } else {
                                        activity.blockIcon.setVisibility(View.VISIBLE);
                                        activity.blockText.setText(context.getResources().getString(R.string.message_blocked));
                                    }
                                }
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Asks code 58 whether the target can be called now. A "stauts" of "1" starts the offline call
     * with the given mode and streamer. Any other value shows the info dialog. A body without
     * "stauts", or one that is not JSON, does neither and fails silently.
     */
    public static void checkCallStatusForStreamers(final Context context, final String targetId, final StreamersActivity activity,
                                                   final String audioOnly, final Streamer streamer) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;

        Uri.Builder uriBuilder = Uri.parse(url).buildUpon()
                .appendQueryParameter("code", "58").appendQueryParameter("target_id", targetId);
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // Every code 58 check reads the field spelled "stauts", while the code
                            // 54 ring answer is read from "status".
                            if (json.getString("stauts").equals("1")) {
                                activity.startOfflineCall(audioOnly, streamer, targetId);
                            } else {
                                activity.showInfoDialog();
                            }
                        } catch (Exception err) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Chat-screen version of the code 58 check: success calls startCall(audioOnly), and any other
     * value calls showCallUnavailable. The target id is percent-encoded by Uri.Builder.
     */
    public static void checkCallStatusForMessage(final Context context, final String targetId, final ImageView audioButton, final ImageView videoButton,
                                                 final MessageDetailActivity activity, final String audioOnly) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;

        Uri.Builder uriBuilder = Uri.parse(url).buildUpon()
                .appendQueryParameter("code", "58").appendQueryParameter("target_id", targetId);
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.getString("stauts").equals("1")) {
                                activity.startCall(audioOnly);
                            } else {
                                activity.showCallUnavailable();
                            }
                        } catch (Exception err) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Post-screen version of the code 58 check: success calls sendStreamerInfo(audioOnly), and
     * failure calls showNoticeDialog.
     */
    public static void checkCallStatusForPost(final Context context, final String targetId, final StreamerPostMainActivity activity,
                                              final String audioOnly) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;

        Uri.Builder uriBuilder = Uri.parse(url).buildUpon()
                .appendQueryParameter("code", "58").appendQueryParameter("target_id", targetId);
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.getString("stauts").equals("1")) {
                                activity.sendStreamerInfo(audioOnly);
                            } else {
                                activity.showNoticeDialog();
                            }
                        } catch (Exception err) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Shows the current point balance (code 10 "point") in pointView exactly as the server sends
     * it, without the two-decimal formatting that fetchPoints applies.
     */
    public static void refreshPoints(final Context context, final TextView pointView) {
        // An empty cookie is rebuilt from the token saved in preferences under "token", and that
        // saved value also replaces the in-memory token. The check runs before the request is
        // built, so this call already carries the rebuilt cookie.
        if (cookie.length() == 0) {
            Log.e("apierr", "cookie has been cleaned");
            SharedPreferences preferences = context.getSharedPreferences("yeslive", Context.MODE_PRIVATE);
            token = preferences.getString("token", "");
            cookie = "PHPSESSID=" + token + "; path=/";
        }
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;


        Uri.Builder uriBuilder = Uri.parse(url + "?").buildUpon().appendQueryParameter("code", "10");
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("gggg1234", "updatePoint 10");
                        try {
                            JSONObject json = new JSONObject(response);
                            String point = json.getString("point");
                            pointView.setText(point);
                        } catch (Exception err) {
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }


    /**
     * Registers the device with code 46 ("device" is always "1"). Once the server answers with any
     * body, it calls registerFcmToken with ServerApi.callToken and the same notifyOff flag. The
     * fcmToken argument goes only into this first request. A network error stops the chain, so the
     * second registration never happens.
     */
    public static void registerDevice(final Context context, final String fcmToken, final String deviceId, final String notifyOff) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;


        Uri.Builder uriBuilder = Uri.parse(url).buildUpon().appendQueryParameter("code", "46")
                .appendQueryParameter("FcmToken", fcmToken)
                .appendQueryParameter("uid", deviceId)
                .appendQueryParameter("device", "1");
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ServerApi.registerFcmToken(context, ServerApi.callToken, notifyOff);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }


    /**
     * Loads a Hougong room's chat: code 17601, with the room id in "ml". It stores the returned
     * "messageCode" on the activity, which sendVerifiedMessage needs, then replaces both the
     * activity's message list and the adapter contents with the parsed messages.
     */
    public static void fetchHgMessageDetail(final Context context, final MessageDetailAdapter adapter, final String roomId,
                                            final MessageDetailActivity activity) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;


        Uri.Builder uriBuilder = Uri.parse(url).buildUpon()
                .appendQueryParameter("code", "17601")
                .appendQueryParameter("ml", roomId);
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The body arrives decoded as ISO-8859-1; re-read it as UTF-8
                            response = new String(response.getBytes("ISO-8859-1"), "UTF-8");
                            JSONObject json = new JSONObject(response);
                            // Saved before the message array is read, so the code is updated even
                            // when "message" is missing or fails to parse.
                            activity.messageCode = json.getString("messageCode");
                            JSONArray jsonArray = json.getJSONArray("message");
                            List<MessageDetail> newMessages = MessageDetail.parseHG(jsonArray, context);
                            activity.messages = newMessages;
                            adapter.updateMessages(newMessages);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Loads a regular chat thread by message id (code 19). The id is recorded on the activity
     * before parsing, so later calls target it even if this body fails to parse. The parsed list
     * replaces both activity.messages and the adapter data.
     */
    public static void fetchMessageDetail(final Context context, final MessageDetailAdapter adapter, final String msgId,
                                          final MessageDetailActivity activity) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;


        Uri.Builder uriBuilder = Uri.parse(url).buildUpon()
                .appendQueryParameter("code", "19").appendQueryParameter("msg_id", msgId);
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("gggg1234", "getClientMsgDetail 20");
                        try {
                            activity.setMsgId(msgId);
                            // This endpoint answers with a bare JSON array, not an object like the
                            // Hougong detail, and no charset re-read is applied.
                            JSONArray jsonArray = new JSONArray(response);
                            List<MessageDetail> newMessages = MessageDetail.parse(jsonArray, context);
                            activity.messages = newMessages;
                            adapter.updateMessages(newMessages);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Marks a thread read (code 21). Any successful answer refreshes the unread count through
     * getAppbadgeValue with a null service, so only the chat activity's badge is updated.
     */
    public static void markMessagesRead(final Context context, String msgId, final MessageDetailActivity activity) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;


        Uri.Builder uriBuilder = Uri.parse(url).buildUpon()
                .appendQueryParameter("code", "21").appendQueryParameter("msg_id", msgId);
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ServerApi.getAppbadgeValue(context, null, activity);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Rebuilds the favourites from code 11. Each returned streamer is looked up in the shared
     * streamerMap. An existing entry is reused and flagged favour 1, so the full list and the
     * favourites share one object per id. A missing id is inserted from the favourites answer. The
     * favourites list is cleared first, while favoriteStreamerMap is only added to or overwritten
     * by id. The adapter switches to the favourites only when tab 1 is current.
     */
    public static void fetchFavoriteStreamers(final Context context, final StreamerAdapter adapter, final int currentTab) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url + "?code=11",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("gggg1234", "requestFavoriteStreamerList 11");
                        try {
                            JSONArray json = new JSONArray(response);
                            Log.e("requestFavoriteStreamer", "" + json.length());
                            // Cleared only after the body has parsed as an array, so an
                            // unparseable answer keeps the previous list.
                            StreamersActivity.favoriteStreamerList.clear();
                            for (int i = 0; i < json.length(); i++) {
                                Streamer streamer = Streamer.parseJsonObj(json.getJSONObject(i));
                                // For a missing id, get returns null and the cast-and-call throws
                                // a NullPointerException. The catch uses that to insert the parsed
                                // streamer and then set the flag on it.
                                try {
                                    ((Streamer) StreamersActivity.streamerMap.get(streamer.getId())).setFavor(1);
                                } catch (Exception err) {
                                    StreamersActivity.streamerMap.put(streamer.getId(), streamer);
                                    ((Streamer) StreamersActivity.streamerMap.get(streamer.getId())).setFavor(1);
                                }
                                StreamersActivity.favoriteStreamerMap.put(streamer.getId(), (Streamer) StreamersActivity.streamerMap.get(streamer.getId()));
                                StreamersActivity.favoriteStreamerList.add((Streamer) StreamersActivity.streamerMap.get(streamer.getId()));
                            }
                            if (currentTab == 1) {
                                adapter.updateStreamers(StreamersActivity.favoriteStreamerMap, StreamersActivity.favoriteStreamerList);
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Loads page 1 of the streamer list (code 501) and replaces streamerList. Every streamer is
     * put into streamerMap, replacing older objects with the same id, which also drops any favour
     * flag stored on them. It then chains fetchFavoriteStreamers to flag favourites on the new
     * objects. This request sends no cookie header.
     */
    public static void fetchStreamerList(final Context context, final StreamerAdapter adapter, final String search, final int currentTab) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url + "?code=501&p=1",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("gggg1234", "requestStreamerList 5");
                        try {
                            JSONArray json = new JSONArray(response);
                            StreamersActivity.streamerList.clear();
                            for (int i = 0; i < json.length(); i++) {
                                Streamer streamer = Streamer.parseJsonObj(json.getJSONObject(i));
                                StreamersActivity.streamerMap.put(streamer.getId(), streamer);
                                StreamersActivity.streamerList.add(streamer);
                            }
                            // Only queued here. Its answer comes later, after the tab-0 update
                            // below has already run with the new objects.
                            ServerApi.fetchFavoriteStreamers(context, adapter, currentTab);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }

                        // Runs outside the try, so tab 0 is refreshed and filtered by search even
                        // when parsing failed part-way. Example: with the list cleared and the
                        // third item failing, the first two streamers are shown.
                        if (currentTab == 0) {
                            adapter.updateStreamers(StreamersActivity.streamerMap, StreamersActivity.streamerList);
                            adapter.getFilter().filter(search);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        requestQueue.add(stringRequest);
    }

    /**
     * Pull-to-refresh variant of the list load. Unlike fetchStreamerList, it keeps existing
     * streamerMap objects and copies only the online state onto them, so flags such as favour
     * survive. New ids are added. Parse errors are dropped silently, and the tab-0 refresh still
     * runs.
     */
    public static void refreshStreamerList(final Context context, final StreamerAdapter adapter, final int currentTab, final String search) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url + "?code=501&p=1",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("gggg1234", "requestStreamerListRefresh 5");
                        try {
                            JSONArray json = new JSONArray(response);
                            StreamersActivity.streamerList.clear();
                            for (int i = 0; i < json.length(); i++) {
                                Streamer streamer = Streamer.parseJsonObj(json.getJSONObject(i));
                                // The list receives the freshly parsed object while the map keeps
                                // the stored one. For an id already known, the two collections
                                // therefore hold different objects with the same online value.
                                StreamersActivity.streamerList.add(streamer);
                                if (StreamersActivity.streamerMap.get(streamer.getId()) == null) {
                                    StreamersActivity.streamerMap.put(streamer.getId(), streamer);
                                }
                                ((Streamer) StreamersActivity.streamerMap.get(streamer.getId())).setOnline(streamer.getOnline());
                            }
                            ServerApi.fetchFavoriteStreamers(context, adapter, currentTab);
                        } catch (Exception err) {
                        }

                        if (currentTab == 0) {
                            adapter.updateStreamers(StreamersActivity.streamerMap, StreamersActivity.streamerList);
                            adapter.getFilter().filter(search);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        requestQueue.add(stringRequest);
    }

    /**
     * Adds a favourite (isDelete 0) or removes one (isDelete 1) with code 12, and updates the
     * shared model on any successful HTTP answer without reading the body. Removal only sets
     * favour 0 on the streamerMap entry; the streamer stays in favoriteStreamerMap and
     * favoriteStreamerList. Adding puts the streamer into both favourites collections, skipping
     * ids already in the map.
     */
    public static void toggleStreamerDelete(final Context context, final int isDelete, final int puberId, final ImageView favoriteView,
                                            final TextView addFavoriteView, final TextView name) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;

        String serverUrl = url + "?code=12&isDel=" + isDelete + "&puber_id=" + puberId;

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (isDelete == 1) {
                            ((Streamer) StreamersActivity.streamerMap.get(puberId + "")).setFavor(0);
                            // The two toggle views are optional. If either is null, only the model
                            // changes.
                            if (favoriteView != null && addFavoriteView != null) {
                                favoriteView.setVisibility(View.GONE);
                                addFavoriteView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // An id missing from streamerMap throws a NullPointerException that is
                            // dropped here. The favourites then stay unchanged, and only the views
                            // flip to the followed state.
                            try {
                                ((Streamer) StreamersActivity.streamerMap.get(puberId + "")).setFavor(1);
                                if (StreamersActivity.favoriteStreamerMap.get(puberId + "") == null) {
                                    StreamersActivity.favoriteStreamerMap.put(puberId + "", (Streamer) StreamersActivity.streamerMap.get(puberId + ""));
                                    StreamersActivity.favoriteStreamerList.add((Streamer) StreamersActivity.streamerMap.get(puberId + ""));
                                }
                            } catch (Exception err) {

                            }
                            if (favoriteView != null && addFavoriteView != null) {
                                favoriteView.setVisibility(View.VISIBLE);
                                addFavoriteView.setVisibility(View.GONE);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("cookie", cookie);
                return headers;
            }
        };
        requestQueue.add(stringRequest);
    }

    /** The room's word game: asks the room socket for the word state again. */
    public static void refreshRoomState(Context context, StreamRoomActivityHougong activity) {
        // Goes over the shared stream socket from AppConfig, not HTTP, so the reply comes back
        // through that socket's own handler rather than through a listener here.
        AppConfig.getStreamSocket().send("{ \"code\":\"getWord\", \"wordCheck\": 0, \"addCheck\": 0 }");
    }

    /** Opens the room's red envelope; the answer ({status, points}) goes to the room. */
    public static void openEnvelope(final Context context, String key, final StreamRoomActivityHougong activity) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        // Uri.Builder percent-encodes the key. The response body is passed on unparsed, so the
        // room parses the status and points itself.
        String serverUrl = Uri.parse(envelopeUrl).buildUpon().appendQueryParameter("key", key).build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        activity.displayEnvelopeResult(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /** The room's call button: asks whether the streamer takes calls (58), then rings her by video (54). */
    public static void startCall(final Context context, final String streamerId, final StreamRoomActivityHougong activity) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String serverUrl = Uri.parse(StreamersActivity.processUrl).buildUpon()
                .appendQueryParameter("code", "58")
                .appendQueryParameter("target_id", streamerId).build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // A missing or non-"1" "stauts" posts the call_not_started note into
                            // the room chat. A body that is not JSON returns without any note.
                            if (!new JSONObject(response).getString("stauts").equals("1")) {
                                activity.addChatMessage(context.getString(R.string.call_not_started), 100, 0, "", "", "");
                                return;
                            }
                        } catch (Exception err) {
                            return;
                        }
                        // The ring request uses the static uid as the caller and callToken as the
                        // token, and always asks for video with audio_only "0".
                        String callUrl = Uri.parse(StreamersActivity.processUrl).buildUpon()
                                .appendQueryParameter("code", "54")
                                .appendQueryParameter("target_id", streamerId)
                                .appendQueryParameter("caller_id", uid)
                                .appendQueryParameter("token", callToken)
                                .appendQueryParameter("audio_only", "0").build().toString();
                        // Queued from inside the first listener, so the ring request goes out only
                        // after the availability answer. Both requests carry the session cookie.
                        requestQueue.add(new StringRequest(Request.Method.GET, callUrl,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        try {
                                            if (new JSONObject(response).getString("status").equals("1")) {
                                                Intent intent = new Intent(context, OfflineVideoCallActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                // Avatar and nick come from the intent that launched
                                                // the room. Both "point" and "offlineprice" carry
                                                // the room's privatePoint as text.
                                                intent.putExtra("avatar", activity.getIntent().getStringExtra("avatar"));
                                                intent.putExtra("point", String.valueOf(activity.privatePoint));
                                                intent.putExtra("streamerId", streamerId);
                                                intent.putExtra("offlineprice", String.valueOf(activity.privatePoint));
                                                intent.putExtra("nick", activity.getIntent().getStringExtra("nick"));
                                                context.startActivity(intent);
                                                activity.finish();
                                            } else {
                                                // A refusal from the ring request shows the same
                                                // chat note as a refusal from the availability
                                                // check. A non-JSON answer shows nothing.
                                                activity.addChatMessage(context.getString(R.string.call_not_started), 100, 0, "", "", "");
                                            }
                                        } catch (Exception err) {
                                        }
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        }) {
                            @Override
                            public Map<String, String> getHeaders() {
                                Map<String, String> params = new HashMap<>();
                                params.put("cookie", cookie);
                                return params;
                            }
                        });
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Follows or unfollows a streamer from the Hougong room with the same code 12 call that
     * toggleStreamerDelete uses. Example: trace 1 sends isDel=0 and shows ic_following, and trace
     * 0 sends isDel=1 and shows ic_follow. The icon and onTraceResult follow any successful HTTP
     * answer without reading the body, and the shared favourites maps are not touched.
     */
    public static void updateTrace(final Context context, final int puberId, final int trace, final ImageView traceIcon,
                                   final StreamRoomActivityHougong activity) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;

        // trace 1 follows the streamer (adds a favourite), 0 unfollows
        String serverUrl = url + "?code=12&isDel=" + (trace == 1 ? 0 : 1) + "&puber_id=" + puberId;

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (trace == 1) {
                            traceIcon.setImageResource(R.drawable.ic_following);
                        } else {
                            traceIcon.setImageResource(R.drawable.ic_follow);
                        }
                        activity.onTraceResult(trace);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("cookie", cookie);
                return headers;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Loads the user's own profile (code 3 with app=1) into the static session fields and the
     * profile views, and saves the account id to preferences. The uid parameter hides the static
     * uid field here, so the caller decides which uid is sent.
     */
    public static void loadMyPage(final Context context,
                                  final ImageView bgView,
                                  final CircleImageView headPicView,
                                  final TextView lvl,
                                  final TextView name,
                                  final TextView pointView,
                                  final String uid) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;

        String serverUrl = url + "?code=3&uid=" + uid + "&app=1";

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("gggg1234", "getDataForMyPage 3");
                        try {
                            JSONObject json = new JSONObject(response);
                            phoneVerify = json.getString("isPhoneVerify");
                            token = json.getString("token");
                            nick = json.getString("nick");
                            point = json.getString("point");
                            // The "#<millis>" suffix makes every load a new Glide model string.
                            // With disk and memory caching also off, a changed background or
                            // avatar is always fetched again.
                            theme = json.getString("theme") + "#" + new Date().getTime();
                            headPic = json.getString("headpic") + "#" + new Date().getTime();
                            myId = json.getString("id");
                            phoneVerify = json.getString("isPhoneVerify");
                            SharedPreferences preferences = context.getSharedPreferences("yeslive", Context.MODE_PRIVATE);
                            // Saved before any view is touched, so myId is stored even if a later
                            // step throws.
                            preferences.edit().putString("myId", myId).commit();
                            DiskCacheStrategy strategy = DiskCacheStrategy.NONE;
                            // The background is center-cropped with a banner placeholder. The
                            // avatar below uses its own placeholder and no crop.
                            RequestOptions options = RequestOptions.placeholderOf(R.drawable.banner_placeholder)
                                    .diskCacheStrategy(strategy)
                                    .skipMemoryCache(true)
                                    .onlyRetrieveFromCache(false);
                            Glide.with(context)
                                    .load(theme)
                                    .apply(RequestOptions.centerCropTransform())
                                    .apply(options)
                                    .into(bgView);
                            options = RequestOptions.placeholderOf(R.drawable.avatar_placeholder)
                                    .diskCacheStrategy(strategy)
                                    .skipMemoryCache(true)
                                    .onlyRetrieveFromCache(false);
                            Glide.with(context)
                                    .load(headPic)
                                    .apply(options)
                                    .into(headPicView);
                            name.setText(nick);
                            pointView.setText(point);

                        } catch (Exception err) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                // getHeaders runs when the request is sent, so each call to this method also
                // refreshes the static userAgent as a side effect.
                userAgent = System.getProperty("http.agent");
                params.put("User-agent", userAgent + " #appVersion:" + appVersion);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Resolves a playable address and opens it. It appends "&movie=1" to url and opens
     * ExoVideoPlayerActivity with the "url" field of the JSON answer. A non-JSON body or a missing
     * "url" opens nothing.
     */
    public static void playVideo(final Context context, String url) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        // Example: "...?id=5" becomes "...?id=5&movie=1". The url must already contain a query
        // string, otherwise the suffix lands in the path.
        Uri.Builder uriBuilder = Uri.parse(url + "&movie=1").buildUpon();
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            Intent intent = new Intent(context, ExoVideoPlayerActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("url", jsonObject.getString("url"));
                            context.startActivity(intent);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Buys a media item (code 16) and then always shows a non-cancelable dialog: the purchase
     * label followed by tag_failed when "status" is 0, tag_succeeded for any other status, or
     * nothing after a parse failure. Pressing OK opens the item whatever the outcome: mode 0 opens
     * the image viewer on photoUrl plus id plus ".jpg", and any other mode plays payPicUrl plus
     * id.
     */
    public static void showMediaDialog(final Context context, final String mediaId, int free, final int mode) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;

        Uri.Builder uriBuilder = Uri.parse(url + "?").buildUpon()
                .appendQueryParameter("code", "16").appendQueryParameter("id", mediaId);
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String msg;
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.getInt("status") == 0) {
                                msg = context.getResources().getString(R.string.tag_failed);
                            } else {
                                msg = context.getResources().getString(R.string.tag_succeeded);
                            }
                        }
                        catch (Exception err) {
                            err.printStackTrace();
                            msg = "";
                        }

                        // Building and showing an AlertDialog needs an Activity context. An
                        // application context would fail when the dialog is shown.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(context.getResources().getString(R.string.tag_purchase) + msg).setCancelable(false)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (mode == 0) {
                                            Intent intent = new Intent(context, MessageDetailImageFragment.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.putExtra("url", StreamersActivity.photoUrl + mediaId + ".jpg");
                                            context.startActivity(intent);
                                        } else {
                                            String videoUrl = StreamersActivity.payPicUrl + mediaId;
                                            playVideo(context, videoUrl);
                                        }
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("cookie", cookie);
                return headers;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Buys a media item (code 16) without a dialog. Any non-zero "status" triggers
     * refreshPurchasedPic with the media id as the file name, which updates the dialog page at
     * position. Status 0, a bad body or a network error change nothing visible.
     */
    public static void purchaseMedia(final Context context, final String mediaId, final StreamerProfileFragment2 fragment,
                                     final View view, final PostImageDialogFragment dialog, final int position) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;

        Uri.Builder uriBuilder = Uri.parse(url + "?").buildUpon()
                .appendQueryParameter("code", "16").appendQueryParameter("id", mediaId);
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.getInt("status") != 0) {
                                refreshPurchasedPic(context, fragment, view, dialog, position, mediaId);
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("cookie", cookie);
                return headers;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Fetches the per-message fee for a room (code 22) and puts it into the input hint through the
     * message_fee_hint format. A missing fee or a bad body shows 0. Example: "fee":5 formats the
     * hint with "5".
     */
    public static void showRoomFeeHint(final Context context, final EditText inputField, String roomId) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;

        Uri.Builder uriBuilder = Uri.parse(url).buildUpon()
                .appendQueryParameter("code", "22").appendQueryParameter("room", roomId);
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        int fee;
                        try {
                            JSONObject json = new JSONObject(response);
                            fee = json.getInt("fee");
                        } catch (Exception err) {
                            err.printStackTrace();
                            fee = 0;
                        }
                        String hint = context.getResources().getString(R.string.message_fee_hint);
                        inputField.setHint(String.format(hint, fee + ""));
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("cookie", cookie);
                return headers;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Rebuilds the static PurchasedPhotoActivity.photos list from code 17. Each entry keeps "ext"
     * and gets price "0". Its "src" is the server's src when that contains "mp4", otherwise
     * payPicUrl plus the entry's id. The adapter and the grid/empty toggle run outside the try, so
     * after a failure mid-list they show the entries built so far.
     */
    public static void loadPurchasedPhotos(final Context context, final ImageListAdapter adapter, final GridView grid, final TextView emptyView) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;


        Uri.Builder uriBuilder = Uri.parse(url + "?").buildUpon().appendQueryParameter("code", "17");
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("gggg1234", "showPurchasedPic 17");
                        try {
                            // Cleared before parsing, so an unparseable body leaves the list empty
                            // and the empty view showing.
                            PurchasedPhotoActivity.photos.clear();
                            JSONArray jsonArray = new JSONArray(response);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("ext", jsonArray.getJSONObject(i).getString("ext"));
                                // Any src containing "mp4" counts as video, anywhere in the
                                // string. Every other entry is addressed by id alone, and the
                                // server's src is dropped.
                                if (jsonArray.getJSONObject(i).getString("src").contains("mp4")) {
                                    jsonObject.put("src", jsonArray.getJSONObject(i).getString("src"));
                                } else {
                                    jsonObject.put("src", StreamersActivity.payPicUrl + jsonArray.getJSONObject(i).getString("id"));
                                }
                                jsonObject.put("price", "0");
                                PurchasedPhotoActivity.photos.add(jsonObject);
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                        adapter.updateItems(PurchasedPhotoActivity.photos);
                        if (PurchasedPhotoActivity.photos.size() == 0) {
                            grid.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            grid.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Tells the server that a customer-service thread was read (code 26). "status" is read only to
     * check that the body is JSON. Its value is discarded and nothing else changes.
     */
    public static void markServiceRead(final Context context, final String serviceId) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;

        Uri.Builder uriBuilder = Uri.parse(url + "?").buildUpon()
                .appendQueryParameter("code", "26").appendQueryParameter("service_id", serviceId);
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("gggg1234", "sendReaded 26");
                        try {
                            JSONObject json = new JSONObject(response);
                            json.getInt("status");
                        } catch (Exception err) {
                            err.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Loads one service thread's messages (code 27) into the detail adapter. The body must be a
     * JSON array, or the adapter keeps its old items.
     */
    public static void fetchComplaintDetail(final Context context, final String serviceId, final ComplaintDetailAdapter adapter) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;

        Uri.Builder uriBuilder = Uri.parse(url + "?").buildUpon()
                .appendQueryParameter("code", "27").appendQueryParameter("service_id", serviceId);
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("gggg1234", "getComplaintDetail 27");
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            adapter.setItems(ComplaintDetail.parse(jsonArray));
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Loads the service thread list (code 25). The views are optional: when srl or emptyView is
     * null, as in the refresh chained from sendServiceReply, only the adapter is updated.
     */
    public static void fetchComplaints(final Context context, final ComplaintAdapter adapter, final SwipeRefreshLayout srl,
                                       final TextView emptyView) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;

        Uri.Builder uriBuilder = Uri.parse(url + "?").buildUpon().appendQueryParameter("code", "25");
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("gggg1234", "getComplaint 25");
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            adapter.setItems(Complaint.parse(jsonArray));
                            if (srl != null && emptyView != null) {
                                if (jsonArray.length() == 0) {
                                    emptyView.setVisibility(View.VISIBLE);
                                    srl.setVisibility(View.GONE);
                                } else {
                                    emptyView.setVisibility(View.GONE);
                                    srl.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Second step of the bottom badge count, called by countCompletedMissions. It stores
     * Complaint.countUnread of the code 25 list and shows the sum with the mission count. Example:
     * 2 unclaimed missions and 3 unread threads show "5", while 0 and 0 hide the badge.
     */
    public static void countComplaints(final Context context, final StreamersActivity activity, final TextBadgeItem badgeItem) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;

        Uri.Builder uriBuilder = Uri.parse(url + "?").buildUpon().appendQueryParameter("code", "25");
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("gggg1234", "countComplaint 25");
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            activity.unreadCount = Complaint.countUnread(jsonArray);
                            // The badge shows finished missions and unread complaints together
                            int total = activity.unreadStreamerCount + activity.unreadCount;
                            if (total > 0) {
                                badgeItem.show();
                                badgeItem.setText("" + total);
                            } else {
                                badgeItem.hide();
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Sends a reply to a service thread with code 24, the text going as "msg" in the GET query. On
     * status 1 it refreshes whichever adapters were passed: the detail adapter using the
     * "service_id" from the answer, and the thread list without touching any views. Any other
     * status does nothing.
     */
    public static void sendServiceReply(final Context context, final String serviceId, final String msgText, final ComplaintDetailAdapter detailAdapter,
                                        final ComplaintAdapter complaintAdapter) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;

        Uri.Builder uriBuilder = Uri.parse(url + "?").buildUpon()
                .appendQueryParameter("code", "24").appendQueryParameter("service_id", serviceId)
                .appendQueryParameter("msg", msgText);
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if (detailAdapter != null) {
                                if (json.getInt("status") == 1) {
                                    fetchComplaintDetail(context, json.getInt("service_id") + "", detailAdapter);
                                }
                            }
                            if (complaintAdapter != null) {
                                if (json.getInt("status") == 1) {
                                    fetchComplaints(context, complaintAdapter, null, null);
                                }
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Prepares a Hougong room. Code 17000 returns its own session id, connection info and a "site"
     * host. These fill RoomSession (session id, a cookie in the PHPSESSID form, the raw body) and
     * the two wss URLs in SocketConfig. enterHougongRoom is called only after all of them are set.
     * Any missing field stops silently, and the room is not entered.
     */
    public static void fetchRoomSession(final Context context, final String room, final int action,
                                        final StreamerPostMainActivity activity) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                StreamersActivity.processUrl + "?code=17000&room=" + room,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            RoomSession.sessionId = json.getString("sessionID");
                            RoomSession.connectInfo = json.getString("connnect");
                            // This room cookie is separate from the app's own cookie, which still
                            // goes out as this request's header and is left unchanged.
                            RoomSession.cookie = "PHPSESSID=" + json.getString("sessionID") + "; path=/";
                            RoomSession.rawResponse = response;
                            SocketConfig.liveRoomUrl = "wss://" + json.getString("site") + "/liveroom";
                            SocketConfig.proxyUrl = "wss://" + json.getString("site") + "/proxy";
                            Log.e("gggg1234", "----" + room);
                            activity.enterHougongRoom();
                        } catch (Exception err) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("cookie", cookie);
                userAgent = System.getProperty("http.agent");
                headers.put("User-agent", userAgent + " #appVersion:" + appVersion);
                return headers;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Loads the gift catalogue: code 6001 for room ids above 10000, code 6 otherwise. The parsed
     * list goes into StreamRoomActivity.giftList before the adapter gets it, so other room code
     * reads the same list. getRoomId must return an integer string, because parseInt runs before
     * the request and throws to the caller otherwise.
     */
    public static void fetchGiftList(final Context context, final GiftAdapter adapter) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = "";
        if (Integer.parseInt(adapter.getRoomId()) > 10000) {
            url = StreamersActivity.processUrl + "?code=6001";
        } else {
            url = StreamersActivity.processUrl + "?code=6";
        }
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("gggg1234", "requestGiftList 6" + response);
                        try {
                            JSONArray json = new JSONArray(response);
                            StreamRoomActivity.giftList = GiftObj.parseGiftObjs(json);
                            adapter.setGifts(StreamRoomActivity.giftList);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("cookie", cookie);
                return headers;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Fills the room's two lookup maps from the same catalogue, both keyed by each gift's "text":
     * one maps to the image, the other to the animation. Gifts sharing a text keep the last entry.
     * A gift without "animation" ends the loop after its image is stored, so later gifts are not
     * mapped.
     */
    public static void fetchGiftImages(final Context context, final StreamRoomActivity activity, String puberId) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;

        String serverUrl = "";
        if (Integer.parseInt(puberId) > 10000) {
            serverUrl = url + "?code=6001";
        } else {
            serverUrl = url + "?code=6";
        }
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("gggg1234", "requestGiftImage 6");
                        try {
                            JSONArray json = new JSONArray(response);

                            for (int i = 0; i < json.length(); i++) {
                                activity.giftCache.put(json.getJSONObject(i).getString("text"), json.getJSONObject(i).getString("img"));
                                activity.giftAnimations.put(json.getJSONObject(i).getString("text"), json.getJSONObject(i).getString("animation"));
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Two-step send for a regular chat. Code 22 checks the room first, and only status 1 lets
     * sendRoomMessage post the text. Otherwise the server's "err" goes to the error dialog and
     * nothing is sent.
     */
    public static void checkFeeAndSendRoomMessage(final Context context, final MessageDetailAdapter roomMessageAdapter,
                                        final String msgId, final String content, final String room, final MessageDetailActivity activity) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;


        Uri.Builder uriBuilder = Uri.parse(url).buildUpon()
                .appendQueryParameter("code", "22").appendQueryParameter("room", room);
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.getInt("status") == 1) {
                                sendRoomMessage(context, roomMessageAdapter, msgId, content, room, activity);
                            } else {
                                activity.showErrorDialog(json.getString("err"));
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Loads the chat list (code 20) into the adapter and, when both views are given, shows either
     * the list or the empty view. When a notification payload is pending, it opens the chat whose
     * msg_id matches the payload's "msg_id". The payload must be a JSON object text. A null
     * payload throws inside the try and only logs, after the adapter has been updated.
     */
    public static void getMessageListForInit(final Context context, final MessageListAdapter adapter, final SwipeRefreshLayout refreshLayout,
                final TextView emptyView, final String notificationPayload) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl + "?code=20";

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            List<Message> messages = Message.parse(jsonArray);
                            adapter.setMessages(messages);

                            if (refreshLayout != null && emptyView != null) {
                                if (messages.size() == 0) {
                                    refreshLayout.setVisibility(View.GONE);
                                    emptyView.setVisibility(View.VISIBLE);
                                } else {
                                    refreshLayout.setVisibility(View.VISIBLE);
                                    emptyView.setVisibility(View.GONE);
                                }
                            }

                            // A pending notification payload opens its chat directly
                            if (notificationPayload.length() > 0) {
                                JSONObject json = new JSONObject(notificationPayload);
                                // Stops at the first matching thread, so at most one chat screen
                                // opens. A payload whose id matches no thread opens nothing.
                                for (int i = 0; i < messages.size(); i++) {
                                    if (json.getString("msg_id").equals(messages.get(i).getMsg_id())) {
                                        Intent intent = new Intent(context, MessageDetailActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.putExtra("msgId", messages.get(i).getMsg_id());
                                        intent.putExtra("room", messages.get(i).getRoom());
                                        intent.putExtra("username", messages.get(i).getNick());
                                        intent.putExtra("pic", messages.get(i).getPic());
                                        intent.putExtra("mute", messages.get(i).getIsMute());
                                        intent.putExtra("block", messages.get(i).getIsBlock());
                                        context.startActivity(intent);
                                        break;
                                    }
                                }

                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Picks how to load a chat screen for roomId from the chat list (code 20). Each thread in that
     * room is loaded either as a regular thread or as a Hougong chat. Room ids above 10000 that
     * did not turn up as Hougong threads are still loaded as Hougong chats afterwards.
     */
    public static void syncMessageStatus(final Context context, final MessageDetailAdapter messageAdapter,
                                         final String roomId, final ChatCallbacks callbacks, final MessageDetailActivity activity) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl + "?code=20";

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            List<Message> messages = Message.parse(jsonArray);
                            boolean isInHg = false;
                            for (int i = 0; i < messages.size(); i++) {
                                if (messages.get(i).getRoom().equals(roomId)) {
                                    // isOtherPuber 0 marks a regular thread: its id goes to the
                                    // callbacks, its messages are loaded and it is marked read.
                                    // Any other value loads the Hougong chat for the room and
                                    // flags the callbacks.
                                    if (messages.get(i).getIsOtherPuber() == 0) {
                                        callbacks.setMsgId(messages.get(i).getMsg_id());
                                        fetchMessageDetail(context, messageAdapter, messages.get(i).getMsg_id(), activity);
                                        markMessagesRead(context, messages.get(i).getMsg_id(), activity);
                                    } else {
                                        callbacks.setOtherPuber(1);
                                        fetchHgMessageDetail(context, messageAdapter, roomId, activity);
                                        isInHg = true;
                                    }
                                }
                            }
                            // Example: room "10025" with no list entry gets one Hougong detail
                            // load, while room "25" with no entry loads nothing. A non-numeric
                            // roomId throws here and is caught.
                            if (Integer.parseInt(roomId) > 10000) {
                                if (!isInHg) {
                                    fetchHgMessageDetail(context, messageAdapter, roomId, activity);
                                }
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Lighter profile load (code 3) using the static uid. It refreshes the same session fields as
     * loadMyPage but only sets the name view. It neither records myId nor loads images.
     */
    public static void loadMyName(final Context context, final TextView name) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;

        String serverUrl = url + "?code=3&app=1&uid=" + uid;

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            phoneVerify = json.getString("isPhoneVerify");
                            token = json.getString("token");
                            nick = json.getString("nick");
                            point = json.getString("point");
                            theme = json.getString("theme") + "#" + new Date().getTime();
                            headPic = json.getString("headpic") + "#" + new Date().getTime();
                            phoneVerify = json.getString("isPhoneVerify");
                            name.setText(nick);
                        } catch (Exception err) {
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                userAgent = System.getProperty("http.agent");
                params.put("cookie", cookie);
                params.put("User-agent", userAgent + " #appVersion:" + appVersion);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Uploads a bitmap as a multipart POST to code 45 with a "type" form field, behind a
     * non-cancelable progress dialog. Status "1" passes the bitmap and type back to
     * onImageUploaded. Otherwise the server's "err", or on a network error the titel_UnCon text,
     * goes to showUploadMessage. It uses VolleySingleton's queue instead of requestQueue.
     */
    public static void uploadImage(final Context context, final Bitmap bitmap, final String prefix, final String type,
                                   ImageView uploadImageButton, final StreamersActivity activity) {
        String url = StreamersActivity.processUrl + "?code=45";

        // The MIME type depends only on the prefix text: any prefix containing "png" gives
        // image/png, everything else image/jpeg.
        String mimeType = (prefix.contains("png")) ? "image/png" : "image/jpeg";

        // ProgressDialog.show needs an Activity context. Both listeners dismiss the dialog, and a
        // body that is not JSON dismisses it without any message.
        ProgressDialog progress = ProgressDialog.show(context, "上傳中", "請稍後", false);

        // The image is sent as multipart form data
        VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(
                Request.Method.POST,
                url,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        try {
                            progress.dismiss();
                            String resultResponse = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                            JSONObject json = new JSONObject(resultResponse);
                            if (json.getString("status").equals("1")) {
                                activity.onImageUploaded(context.getResources().getString(R.string.upload_success), bitmap, type);
                            } else {
                                String msg = json.getString("err");
                                activity.showUploadMessage(msg);
                            }
                        } catch (Exception err) {

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progress.dismiss();
                        activity.showUploadMessage(context.getString(R.string.titel_UnCon));
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("type", type);
                return params;
            }

            @Override
            protected Map<String, VolleyMultipartRequest.DataPart> getByteData() {
                Map<String, VolleyMultipartRequest.DataPart> params = new HashMap<>();
                // The bitmap is JPEG-encoded at quality 80 each time this method runs, and sent
                // under the part name "images" as image.jpg.
                params.put("images", new VolleyMultipartRequest.DataPart("image.jpg", toJpegBytes(context, bitmap), mimeType));
                return params;
            }
        };

        // 60-second timeout with one retry. With backoff multiplier 1.0 the retry's timeout grows
        // to 60000 + 60000 = 120000 ms.
        volleyMultipartRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));

        VolleySingleton.getInstance(context).addToRequestQueue(volleyMultipartRequest);
    }

    /**
     * Package-visible entry point to the encoder. Each call returns a new array.
     */
    static byte[] toJpegBytes(Context context, Bitmap bitmap) {
        return encodeJpeg(context, bitmap);
    }

    /**
     * Compresses into an in-memory stream at quality 80 (range 0 to 100) and returns its bytes,
     * leaving the bitmap itself unchanged. Bitmap.compress throws on a recycled bitmap.
     */
    private static byte[] encodeJpeg(Context context, Bitmap bitmap) {
        int jpegQuality = 80; //0-100
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Fills the profile fragment and post activity from code 44/4401: prices, theme, fan count,
     * free room, description, block/mute state and online state. Every step sits in one try with a
     * silent catch, so the first missing field stops all updates after it, including stopping the
     * refresh spinner.
     */
    public static void loadStreamerInfo(final Context context,
                                        final Streamer streamer,
                                        final StreamerProfileFragment fragment,
                                        final StreamerPostMainActivity activity) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;
        String serverUrl = "";
        if (Integer.parseInt(streamer.getId()) > 10000) {
            serverUrl = url + "?code=4401" + "&puber_id=" + streamer.getId();
        } else {
            serverUrl = url + "?code=44&puber_id=" + streamer.getId();
        }

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("gggg1234", "requestStreamerPersonalInfo 44");
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            // Regular streamers report per-second prices, shown per minute
                            if (Integer.parseInt(streamer.getId()) > 10000) {
                                // Example of the two branches: "one_point":"0.5" is shown as "0.5"
                                // for id 12000, and as 0.5 × 60 = "30.0" for id 12.
                                fragment.levelText.setText(String.format(context.getResources().getString(R.string.points_two),
                                        Double.parseDouble(jsonObj.getString("one_point")) + "",
                                        Double.parseDouble(jsonObj.getString("multi_point")) + ""));
                            } else {
                                fragment.levelText.setText(String.format(context.getResources().getString(R.string.points_two),
                                        Double.parseDouble(jsonObj.getString("one_point")) * 60.0 + "",
                                        Double.parseDouble(jsonObj.getString("multi_point")) * 60.0 + ""));
                            }
                            // Kept on the fragment as well as being loaded into headerImage below.
                            fragment.theme = jsonObj.getString("theme");
                            fragment.fansText.setText(jsonObj.getString("all_favorite"));
                            fragment.setFreeRoom(jsonObj.getString("free_room"));
                            // A description of "null", as text or as a JSON null, leaves the
                            // previous text in place.
                            if (!jsonObj.getString("description").equals("null")) {
                                fragment.followText.setText(jsonObj.getString("description"));
                            }
                            // The raw flags are kept so the fragment can toggle from the current
                            // state. Only "1" counts as set for the labels below.
                            fragment.blockState = jsonObj.getString("isBlock");
                            fragment.muteState = jsonObj.getString("isMute");

                            if (jsonObj.getString("isBlock").equals("1")) {
                                fragment.blockButton.setText(context.getResources().getString(R.string.streamer_is_blocked));
                                fragment.blockMark.setVisibility(View.VISIBLE);
                            } else {
                                fragment.blockButton.setText(context.getResources().getString(R.string.message_block));
                                fragment.blockMark.setVisibility(View.GONE);
                            }

                            if (jsonObj.getString("isMute").equals("1")) {
                                fragment.muteButton.setText(context.getResources().getString(R.string.message_muted));
                                fragment.muteMark.setVisibility(View.VISIBLE);
                            } else {
                                fragment.muteButton.setText(context.getResources().getString(R.string.message_mute));
                                fragment.muteMark.setVisibility(View.GONE);
                            }

                            // Online codes choose the label, background and status icon: 0
                            // offline, 6 online, 7 exclusive room, 8 single room, 9 phone
                            // appointment. Any other code leaves these views as they were.
                            if (jsonObj.getString("online").equals("0")) {
                                fragment.statusButton.setText(R.string.offline);
                                fragment.statusButton.setBackgroundResource(R.drawable.gray_rounded);
                                activity.statusIcon.setImageResource(R.drawable.ic_status_offline);
                                activity.statusText.setTextColor(Color.parseColor("#919191"));
                            } else if (jsonObj.getString("online").equals("6")) {
                                fragment.statusButton.setText(R.string.online);
                                fragment.statusButton.setBackgroundResource(R.drawable.green_rounded);
                                activity.statusIcon.setImageResource(R.drawable.ic_status_online);
                                activity.statusText.setTextColor(Color.parseColor("#FFD54A"));
                            } else if (jsonObj.getString("online").equals("7")) {
                                fragment.statusButton.setText(R.string.exclusive_room);
                                fragment.statusButton.setBackgroundResource(R.drawable.orange_rounded);
                                activity.statusIcon.setImageResource(R.drawable.ic_status_online);
                                activity.statusText.setTextColor(Color.parseColor("#FFD54A"));
                            } else if (jsonObj.getString("online").equals("8")) {
                                fragment.statusButton.setText(R.string.single_room);
                                fragment.statusButton.setBackgroundResource(R.drawable.red_rounded);
                                activity.statusIcon.setImageResource(R.drawable.ic_status_online);
                                activity.statusText.setTextColor(Color.parseColor("#FFD54A"));
                            } else if (jsonObj.getString("online").equals("9")) {
                                fragment.statusButton.setText(R.string.phone_appointment);
                                fragment.statusButton.setBackgroundResource(R.drawable.cyan_rounded);
                                activity.statusIcon.setImageResource(R.drawable.ic_status_online);
                                activity.statusText.setTextColor(Color.parseColor("#FFD54A"));
                            }

                            Glide.with(context)
                                    .load(jsonObj.getString("theme"))
                                    .into(fragment.headerImage);
                            // Reached only when every step above succeeded. A missing field leaves
                            // the spinner running.
                            fragment.swipeRefresh.setRefreshing(false);
                        } catch (Exception err) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Synchronous profile fetch for background callers. It queues a GET to the given url with the
     * session cookie and blocks for up to 30 seconds waiting for the body. It returns null on
     * timeout, interruption or any network error.
     */
    public static String fetchStreamerInfo(final String url, final Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        // Runs on the caller's background thread and waits for the answer
        RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url,
                future, future) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
        try {
            // Volley delivers results on the main thread. Called from the main thread, this wait
            // therefore always ends in the 30-second timeout and returns null.
            return future.get(30, TimeUnit.SECONDS);
        } catch (Exception err) {
            err.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the "media" array of the code 44/4401 profile into gallery items, stores them on the
     * fragment and in the adapter, and shows the grid or the empty view depending on whether any
     * item came back.
     */
    public static void loadStreamerGallery(final Context context, final Streamer streamer, final PostGalleryAdapter adapter, final StreamerPostGridFragment fragment) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;

        String serverUrl = "";
        if (Integer.parseInt(streamer.getId()) > 10000) {
            serverUrl = url + "?code=4401" + "&puber_id=" + streamer.getId();
        } else {
            serverUrl = url + "?code=44&puber_id=" + streamer.getId();
        }

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("gggg1234", "requestStreamerPersonalInfoForGallery 44");
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            List<StreamerPostGallery> galleryList = StreamerPostGallery.parseArray(jsonObj.getJSONArray("media"));
                            fragment.items = galleryList;
                            adapter.setItems(galleryList);
                            if (galleryList.size() == 0) {
                                fragment.gridView.setVisibility(View.GONE);
                                fragment.emptyView.setVisibility(View.VISIBLE);
                            } else {
                                fragment.gridView.setVisibility(View.VISIBLE);
                                fragment.emptyView.setVisibility(View.GONE);
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Builds the streamer's feed from the "feed" array of the code 44/4401 profile, stores it on
     * the fragment and in the adapter, loads the time-stamped avatar, and shows the list or the
     * empty view.
     */
    public static void loadStreamerFeed(final Context context, final Streamer streamer, final PostAdapter adapter,
                                        final StreamerPostListFragment fragment) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;

        String serverUrl = "";
        if (Integer.parseInt(streamer.getId()) > 10000) {
            serverUrl = url + "?code=4401" + "&puber_id=" + streamer.getId();
        } else {
            serverUrl = url + "?code=44&puber_id=" + streamer.getId();
        }

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("gggg1234", "requestStreamerPersonalInfoForPost 44");
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            JSONArray jsonArray = jsonObj.getJSONArray("feed");
                            List<PostArticle> postArticles;
                            postArticles = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonTemp = jsonArray.getJSONObject(i);
                                // Each feed item gets the streamer's nick, time-stamped avatar, id
                                // as "puber_id" and fan count, so PostArticle.parse finds them on
                                // the item itself.
                                jsonTemp.put("nick", jsonObj.getString("nick"));
                                jsonTemp.put("headpic", jsonObj.getString("headpic") + "#" + new Date().getTime());
                                jsonTemp.put("puber_id", jsonObj.getString("id"));
                                jsonTemp.put("all_favorite", jsonObj.getString("all_favorite"));
                                postArticles.add(PostArticle.parse(jsonTemp));
                            }
                            adapter.setItems(postArticles);
                            fragment.items = postArticles;
                            Glide.with(context).load(jsonObj.getString("headpic") + "#" + new Date().getTime()).into(fragment.avatarView);

                            if (fragment.items.size() == 0) {
                                fragment.recyclerView.setVisibility(View.GONE);
                                fragment.emptyView.setVisibility(View.VISIBLE);
                            } else {
                                fragment.recyclerView.setVisibility(View.VISIBLE);
                                fragment.emptyView.setVisibility(View.GONE);
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Loads the global post list (code 15) into the adapter and stops the optional refresh
     * spinner.
     */
    public static void fetchStreamerPosts(Context context, final PostAdapter adapter, final SwipeRefreshLayout refreshLayout) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;

        Uri.Builder uriBuilder = Uri.parse(url + "?").buildUpon().appendQueryParameter("code", "15");
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    // The list lives on the listener, which is created for each call, so every
                    // request starts from an empty list.
                    List<PostArticle> postArticles = new ArrayList<>();

                    @Override
                    public void onResponse(String response) {
                        Log.e("gggg1234", "getStreamerPost 15");
                        // Stopped before parsing, so the spinner stops even when the body is bad.
                        if (refreshLayout != null) {
                            refreshLayout.setRefreshing(false);
                        }
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                postArticles.add(PostArticle.parse(jsonArray.getJSONObject(i)));
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                        // Outside the try: a failure mid-array still shows the posts parsed before
                        // it, and an empty list is set when nothing parsed.
                        adapter.setItems(postArticles);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Opens a streamer's post screen from a notification. It fetches the profile (code 44/4401) to
     * get the id and to set "isAcceptOffline". That flag is true only when "isOfflineCall" is "1"
     * and "online" is "0" together.
     */
    public static void openStreamerPostFromNotify(final Context context, final String puberId) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;

        String serverUrl = "";
        if (Integer.parseInt(puberId) > 10000) {
            serverUrl = url + "?code=4401" + "&puber_id=" + puberId;
        } else {
            serverUrl = url + "?code=44&puber_id=" + puberId;
        }

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("gggg1234", "requestStreamerPersonalInfoForNotify 44");
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            Intent intent = new Intent(context, StreamerPostMainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("puberid", jsonObj.getString("id"));
                            if (jsonObj.getString("isOfflineCall").equals("1") && jsonObj.getString("online").equals("0")) {
                                intent.putExtra("isAcceptOffline", true);
                            } else {
                                intent.putExtra("isAcceptOffline", false);
                            }
                            context.startActivity(intent);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Fetches the profile (code 44/4401) without a cookie header and passes the raw body on to
     * checkStreamerOnlineStatus, which decides how to enter the room. A network error ends the
     * flow with no feedback.
     */
    public static void refreshStreamerStatus(final Context context, final Streamer streamer,
                                             final StreamerPostMainActivity activity, final StreamerProfileFragment fragment) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;

        String serverUrl = "";
        if (Integer.parseInt(streamer.getId()) > 10000) {
            serverUrl = url + "?code=4401" + "&puber_id=" + streamer.getId();
        } else {
            serverUrl = url + "?code=44&puber_id=" + streamer.getId();
        }

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("gggg1234", "recheckStreamerStatus 44");
                        checkStreamerOnlineStatus(context, streamer, activity, fragment, response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        requestQueue.add(stringRequest);
    }


    /**
     * Takes the profile body already fetched by refreshStreamerStatus. It first asks the IP lookup
     * service for the network organisation and rebuilds AppConfig.iceServers, then acts on the
     * profile's "online" code. The dispatch sits inside the lookup's listener, so a failed lookup
     * means the room is never entered. Example: online "7" calls enterPrivateRoom for id 12, and
     * requestStreamerAction(7) for id 12000.
     */
    public static void checkStreamerOnlineStatus(final Context context, final Streamer streamer,
                                                 final StreamerPostMainActivity activity, final StreamerProfileFragment fragment,
                                                 final String response) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = ipInfoUrl;

        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String ipOrg) {
                        // The STUN server list depends on the network operator
                        if (ipOrg.contains("Taiwan Mobile")) {
                            // Cleared and refilled on every call: two STUN servers when the
                            // operator name matches, four otherwise.
                            AppConfig.iceServers.clear();
                            AppConfig.iceServers.add(new PeerConnection.IceServer("stun:stun1.voiceeclipse.net:3478"));
                            AppConfig.iceServers.add(new PeerConnection.IceServer("stun:stun.xten.com:3478"));
                        } else {
                            AppConfig.iceServers.clear();
                            AppConfig.iceServers.add(new PeerConnection.IceServer("stun:stun1.l.google.com:19302"));
                            AppConfig.iceServers.add(new PeerConnection.IceServer("stun:stun1.voiceeclipse.net:3478"));
                            AppConfig.iceServers.add(new PeerConnection.IceServer("stun:stun.qq.com:3478"));
                            AppConfig.iceServers.add(new PeerConnection.IceServer("stun:stun.xten.com:3478"));
                        }
                        // Parsed only after the ICE list is set, so a bad profile body still
                        // updates the servers.
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            Log.e("gggg1234", response);
                            // Codes 8, 9 and 7 choose a room type, and ids above 10000 pass the
                            // code to requestStreamerAction instead of entering directly. Code 9
                            // first stores "free_room" on the fragment. Codes 0 and 6 only show a
                            // snackbar, and other codes do nothing.
                            if (jsonObj.getString("online").equals("8")) {
                                if (Integer.parseInt(streamer.getId()) > 10000) {
                                    activity.requestStreamerAction(8);
                                } else {
                                    activity.enterMultiPointRoom();
                                }
                            } else if (jsonObj.getString("online").equals("9")) {
                                fragment.setFreeRoom(jsonObj.getString("free_room"));
                                if (Integer.parseInt(streamer.getId()) > 10000) {
                                    activity.requestStreamerAction(9);
                                } else {
                                    activity.enterFreeRoom();
                                }
                            } else if (jsonObj.getString("online").equals("0")) {
                                activity.showDisabledSnackbar();
                            } else if (jsonObj.getString("online").equals("6")) {
                                activity.showOfflineSnackbar();
                            } else if (jsonObj.getString("online").equals("7")) {
                                if (Integer.parseInt(streamer.getId()) > 10000) {
                                    activity.requestStreamerAction(7);
                                } else {
                                    activity.enterPrivateRoom();
                                }
                            }
                        } catch (Exception err) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        requestQueue.add(stringRequest);
    }

    /**
     * Stores the raw code 17 body in purchasedPicData without parsing it. A network error keeps
     * the previous value.
     */
    public static void loadPurchasedPic(final Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;


        Uri.Builder uriBuilder = Uri.parse(url + "?").buildUpon().appendQueryParameter("code", "17");
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("gggg1234", "getPurchasedPic 17");
                        purchasedPicData = response;
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Checks a payment id with code 43, pay_id and pay_uid. Status 1 continues to openChargeWeb
     * with credit "1", which dismisses progress later. Any other status shows error dialog type 1,
     * and a network error shows type 2, both dismissing progress. A body that is not JSON leaves
     * the progress dialog showing.
     */
    public static void checkPayment(final Context context, final String payId, final String uid, final ProgressDialog
            progress) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;
        Uri.Builder uriBuilder = Uri.parse(url + "?").buildUpon()
                .appendQueryParameter("pay_id", payId)
                .appendQueryParameter("code", "43")
                .appendQueryParameter("pay_uid", uid);
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            if (jsonObj.getInt("status") == 1) {
                                // proceed to web page
                                openChargeWeb(context, payId, uid, progress, "1");
                            } else {
                                ChargeActivity.showErrorDialog(context, 1);
                                progress.dismiss();
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ChargeActivity.showErrorDialog(context, 2);
                progress.dismiss();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Sends the same code 43 request as checkPayment and handles every outcome the same way.
     */
    public static void checkPaymentAgain(final Context context, final String payId, final String uid, final ProgressDialog
            progress) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;


        Uri.Builder uriBuilder = Uri.parse(url + "?").buildUpon()
                .appendQueryParameter("pay_id", payId)
                .appendQueryParameter("code", "43")
                .appendQueryParameter("pay_uid", uid);
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            if (jsonObj.getInt("status") == 1) {
                                // proceed to web page
                                openChargeWeb(context, payId, uid, progress, "1");
                            } else {
                                ChargeActivity.showErrorDialog(context, 1);
                                progress.dismiss();
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ChargeActivity.showErrorDialog(context, 2);
                progress.dismiss();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Requests payUrl with the payment ids. On any successful answer it dismisses progress and
     * opens ChargeWebActivity on that same URL, ignoring the response body. A network error leaves
     * the progress dialog showing.
     */
    public static void openChargeWeb(final Context context, final String payId, final String uid, final ProgressDialog
            progress, final String credit) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.payUrl;


        Uri.Builder uriBuilder = Uri.parse(url + "?").buildUpon()
                .appendQueryParameter("pay_id", payId)
                .appendQueryParameter("pay_uid", uid);
        final String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progress.dismiss();
                        final Intent i = new Intent(context, ChargeWebActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            // The built URL is decoded before being handed over, so percent
                            // escapes become plain characters, and URLDecoder also turns any "+"
                            // into a space. If decoding throws, the screen still starts, but
                            // without "url" or "credit".
                            i.putExtra("url", URLDecoder.decode(serverUrl, "UTF-8"));
                            i.putExtra("credit", credit);
                        } catch (Exception err) {
                        }
                        context.startActivity(i);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Registers or removes a push token with code 50, sending notifyOff as "isDel". The answer is
     * ignored, and a failed request is not retried here.
     */
    public static void registerFcmToken(final Context context, final String fcmToken, final String notifyOff) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;


        Uri.Builder uriBuilder = Uri.parse(url).buildUpon().appendQueryParameter("code", "50")
                                                           .appendQueryParameter("FcmToken", fcmToken)
                                                           .appendQueryParameter("isDel", notifyOff);
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Stores the code 66 "status" and "err" strings in StreamersActivity's pending-message fields.
     * "status" is written first, so a body without "err" updates only the flag.
     */
    public static void fetchStatusMessage(final Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;


        Uri.Builder uriBuilder = Uri.parse(url).buildUpon().appendQueryParameter("code", "66");
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            StreamersActivity.pendingMessageFlag = jsonObj.getString("status");
                            StreamersActivity.pendingMessage = jsonObj.getString("err");
                        } catch (Exception err) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Rings a streamer for an offline call (code 54) from the post screen. On status "1" it opens
     * the phone or video call screen. A refusal calls showUnavailableDialog. Parse errors and
     * network errors are dropped silently.
     */
    public static void startOfflineCall(final Context context, final String caller,
                                        final String avatar, final String target, final String price,
                                        final String videoPrice, final String nick,
                                        final StreamerPostMainActivity postActivity, final String audioOnly) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;


        Uri.Builder uriBuilder = Uri.parse(url)
                .buildUpon()
                .appendQueryParameter("code", "54")
                .appendQueryParameter("target_id", target)
                .appendQueryParameter("caller_id", caller)
                .appendQueryParameter("token", callToken)
                .appendQueryParameter("audio_only", audioOnly);
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObj = new JSONObject(response);

                            if (jsonObj.getString("status").equals("1")) {
                                // Only audioOnly "1" chooses the phone screen with price. Every
                                // other value opens the video screen with videoPrice.
                                if (audioOnly.equals("1")) {
                                    //start call audio only
                                    Intent intent = new Intent(context, OfflinePhoneCallActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("avatar", avatar);
                                    // The per-unit point value comes from streamerMap. A target
                                    // that is not in the map throws here, so no call screen opens
                                    // and, because the catch is silent, no message is shown.
                                    intent.putExtra("point", ((Streamer) StreamersActivity.streamerMap.get(target)).getOnePoint());
                                    intent.putExtra("streamerId", target);
                                    intent.putExtra("offlineprice", price);
                                    intent.putExtra("nick", nick);
                                    context.startActivity(intent);

                                } else {
                                    //start call audio video
                                    Intent intent = new Intent(context, OfflineVideoCallActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("avatar", avatar);
                                    intent.putExtra("point", ((Streamer) StreamersActivity.streamerMap.get(target)).getOnePoint());
                                    intent.putExtra("streamerId", target);
                                    intent.putExtra("offlineprice", videoPrice);
                                    intent.putExtra("nick", nick);
                                    context.startActivity(intent);
                                }
                            } else {
                                postActivity.showUnavailableDialog();
                            }
                        } catch (Exception err) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Same ring request and call-screen choice as startOfflineCall. A refusal calls the list
     * screen's showSettingsHintDialog.
     */
    public static void startOfflineCallFromStreamers(final Context context, final String caller,
                                        final String avatar, final String target, final String price,
                                        final String videoPrice, final String nick,
                                        final StreamersActivity activity, final String audioOnly) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;


        Uri.Builder uriBuilder = Uri.parse(url)
                .buildUpon()
                .appendQueryParameter("code", "54")
                .appendQueryParameter("target_id", target)
                .appendQueryParameter("caller_id", caller)
                .appendQueryParameter("token", callToken)
                .appendQueryParameter("audio_only", audioOnly);
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObj = new JSONObject(response);

                            if (jsonObj.getString("status").equals("1")) {
                                if (audioOnly.equals("1")) {
                                    //start call audio only
                                    Intent intent = new Intent(context, OfflinePhoneCallActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("avatar", avatar);
                                    // The call screen needs the target in streamerMap here as
                                    // well. Calls started from the list normally find it there
                                    // because the list load filled the map.
                                    intent.putExtra("point", ((Streamer) StreamersActivity.streamerMap.get(target)).getOnePoint());
                                    intent.putExtra("streamerId", target);
                                    intent.putExtra("offlineprice", price);
                                    intent.putExtra("nick", nick);
                                    context.startActivity(intent);

                                } else {
                                    //start call audio video
                                    Intent intent = new Intent(context, OfflineVideoCallActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("avatar", avatar);
                                    intent.putExtra("point", ((Streamer) StreamersActivity.streamerMap.get(target)).getOnePoint());
                                    intent.putExtra("streamerId", target);
                                    intent.putExtra("offlineprice", videoPrice);
                                    intent.putExtra("nick", nick);
                                    context.startActivity(intent);
                                }
                            } else {
                                activity.showSettingsHintDialog();
                            }
                        } catch (Exception err) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Same ring request and call-screen choice as startOfflineCall. A refusal calls
     * onOfflineCallFailed on the chat screen.
     */
    public static void startOfflineCallFromMessage(final Context context, final String caller,
                                                 final String avatar, final String target, final String price,
                                                 final String videoPrice, final String nick,
                                                 final MessageDetailActivity activity, final String audioOnly) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;


        Uri.Builder uriBuilder = Uri.parse(url)
                .buildUpon()
                .appendQueryParameter("code", "54")
                .appendQueryParameter("target_id", target)
                .appendQueryParameter("caller_id", caller)
                .appendQueryParameter("token", callToken)
                .appendQueryParameter("audio_only", audioOnly);
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObj = new JSONObject(response);

                            if (jsonObj.getString("status").equals("1")) {
                                if (audioOnly.equals("1")) {
                                    //start call audio only
                                    Intent intent = new Intent(context, OfflinePhoneCallActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("avatar", avatar);
                                    // A chat opened for a streamer who is not in streamerMap fails
                                    // at this lookup, and nothing opens.
                                    intent.putExtra("point", ((Streamer) StreamersActivity.streamerMap.get(target)).getOnePoint());
                                    intent.putExtra("streamerId", target);
                                    intent.putExtra("offlineprice", price);
                                    intent.putExtra("nick", nick);
                                    context.startActivity(intent);

                                } else {
                                    //start call audio video
                                    Intent intent = new Intent(context, OfflineVideoCallActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("avatar", avatar);
                                    intent.putExtra("point", ((Streamer) StreamersActivity.streamerMap.get(target)).getOnePoint());
                                    intent.putExtra("streamerId", target);
                                    intent.putExtra("offlineprice", videoPrice);
                                    intent.putExtra("nick", nick);
                                    context.startActivity(intent);
                                }
                            } else {
                                activity.onOfflineCallFailed();
                            }
                        } catch (Exception err) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Sends a gift with code 9, or 9001 for rooms above 10000, with optional message text. It
     * notifies whichever of the three activities are non-null: success passes on the animation
     * URL, and failure passes the server's "err".
     */
    public static void sendGift(final Context context, int giftId, int roomId, final String animationUrl,
                                           final StreamerPostMainActivity postActivity,
                                           final MessageDetailActivity msgActivity,
                                           final StreamRoomActivity streamActivity,
                                           String content) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;

        String serverUrl = "";
        int code = 9;
        if (roomId > 10000) {
            code = 9001;
        }
        String paramStr = "";
        // content must be non-null. An empty string sends no "message" parameter, and any other
        // text is added with Uri.encode.
        if (content.length() > 0) {
            paramStr = "&message=" + Uri.encode(content);
        }
        // Example: gift 3 in room 12000 with no text requests "?code=9001&id=3&room=12000".
        serverUrl = url + "?code=" + code + "&id=" + giftId + "&room=" + roomId + paramStr;

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            if (jsonObj.getString("status").equals("1")) {
                                // Every non-null activity is notified, so callers pass only the
                                // screen that sent the gift and null for the others.
                                if (postActivity != null) {
                                    postActivity.showGiftFragment(animationUrl);
                                }
                                if (msgActivity != null) {
                                    msgActivity.onSendSucceeded(animationUrl);
                                }
                                if (streamActivity != null) {
                                    streamActivity.onSendSucceeded();
                                }
                            } else {
                                if (postActivity != null) {
                                    postActivity.showChargeDialog(jsonObj.getString("err"));
                                }
                                if (msgActivity != null) {
                                    msgActivity.onSendFailed(jsonObj.getString("err"));
                                }
                                if (streamActivity != null) {
                                    streamActivity.onSendFailed(jsonObj.getString("err"));
                                }
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Fetches a payment descriptor from a full url and opens its "qr" value with ACTION_VIEW, so
     * the system picks a handler such as a browser. No NEW_TASK flag is set: with a non-Activity
     * context the start throws and is caught.
     */
    public static void openPaymentQr(final Context context, final String url) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            String qrSrc = jsonObj.getString("qr");

                            Intent i = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(qrSrc));
                            context.startActivity(i);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Hangs up an offline phone call (code 56, with the other party as target_id) and finishes the
     * call screen once the server answers. On a network error the screen stays open.
     */
    public static void endPhoneCall(final Context context, String callerId, final OfflinePhoneCallActivity activity) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;


        Uri.Builder uriBuilder = Uri.parse(url)
                .buildUpon()
                .appendQueryParameter("code", "56")
                .appendQueryParameter("target_id", callerId);
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            activity.finish();
                        } catch (Exception err) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Sends a Hougong chat message (code 17602) with the room, the text and the messageCode from
     * fetchHgMessageDetail. On status "1" the chat reloads and the input clears. Otherwise the
     * error dialog shows "err" together with the "second" count from the answer.
     */
    public static void sendVerifiedMessage(final Context context, final MessageDetailAdapter adapter, final String messageCode,
                                           final String msgText, final String roomId, final MessageDetailActivity activity) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;


        Uri.Builder uriBuilder = Uri.parse(url).buildUpon()
                                                           .appendQueryParameter("code", "17602")
                                                           .appendQueryParameter("ml", roomId)
                                                           .appendQueryParameter("cont", msgText)
                                                           .appendQueryParameter("messageCode", messageCode);
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            response = new String(response.getBytes("ISO-8859-1"), "UTF-8");
                            JSONObject json = new JSONObject(response);
                            if (json.getString("status").equals("1")) {
                                fetchHgMessageDetail(context, adapter, roomId, activity);
                                activity.inputField.setText("");
                            } else {
                                // "second" must be an integer, because getInt throws otherwise and
                                // no dialog is shown.
                                activity.showErrorDialog(json.getString("err") + "還有" + json.getInt("second") + "秒");
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Sends a regular chat message (code 18, with room and text in the query). On status "1" it
     * reloads the thread using the "msg_id" from the answer, not the msgId argument, then clears
     * the input. Other statuses do nothing.
     */
    public static void sendRoomMessage(final Context context, final MessageDetailAdapter roomMessageAdapter,
                                       String msgId, final String content, String room, final MessageDetailActivity activity) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;


        Uri.Builder uriBuilder = Uri.parse(url).buildUpon()
                .appendQueryParameter("code", "18")
                .appendQueryParameter("room", room)
                .appendQueryParameter("msg", content);
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.getString("status").equals("1")) {
                                fetchMessageDetail(context, roomMessageAdapter, json.getString("msg_id"), activity);
                                activity.inputField.setText("");
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Loads a fresh captcha and records the response's Set-Cookie as captchaCookie for the login
     * and registration calls. The timestamp makes each URL unique, so Volley's cache never serves
     * an old image. Max width and height of 0 keep the image at full size, decoded as RGB_565.
     */
    public static void loadCaptchaWithCookie(Context context, final ImageView captcha) {

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.baseUrl + "captcha.php?t=" + new Date().getTime();
        ImageRequest imageRequest = new ImageRequest(url,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        captcha.setImageBitmap(response);
                    }
                }, 0, 0, Bitmap.Config.RGB_565,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("gg", error.toString());
                    }
                })
        {
            // The captcha session cookie is needed by the login and register calls
            @Override
            protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
                // Runs on a Volley worker thread before delivery. A response without the header
                // sets the cookie to null.
                captchaCookie = response.headers.get("Set-Cookie");

                userAgent = System.getProperty("http.agent");
                return super.parseNetworkResponse(response);
            }
        };
        requestQueue.add(imageRequest);
    }

    /**
     * Changes the nickname (code 30). The static nick is updated only after status 1, so a refused
     * change leaves the cached name.
     */
    public static void changeNick(final Context context, final String newName, final ModifyUserActivity activity) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;


        Uri.Builder uriBuilder = Uri.parse(url + "?").buildUpon().appendQueryParameter("code", "30")
                                                              .appendQueryParameter("nick", newName);
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.getInt("status") == 1) {
                                nick = newName;
                                activity.onModifySuccess();
                            } else {
                                activity.showError(context.getResources().getString(R.string.change) + context.getResources().getString(R.string.tag_failed));
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Profile-screen version of updateLevelStatus: the same code 48 request, but the marks are
     * hidden with GONE instead of INVISIBLE, and the fragment's buttons get the labels.
     */
    public static void updateLevelStatusFragment(final Context context, final String puberId, final String level, final String active,
                                                 final StreamerProfileFragment fragment) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;
        // All three values are concatenated unencoded, so they must already be URL-safe.
        final String serverUrl = url + "?code=48&puber_id=" + puberId + "&level=" + level + "&active=" + active;
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.getString("status").equals("1")) {
                                // change ui
                                if (level.equals("0")) {
                                    if (active.equals("0")) {
                                        fragment.muteMark.setVisibility(View.GONE);
                                        fragment.muteButton.setText(context.getResources().getString(R.string.message_mute));
                                    } else {
                                        fragment.muteMark.setVisibility(View.VISIBLE);
                                        fragment.muteButton.setText(context.getResources().getString(R.string.message_muted));
                                    }
                                }
                                if (level.equals("1")) {
                                    if (active.equals("0")) {
                                        fragment.blockMark.setVisibility(View.GONE);
                                        fragment.blockButton.setText(context.getResources().getString(R.string.message_block));
                                    } else {
                                        fragment.blockMark.setVisibility(View.VISIBLE);
                                        fragment.blockButton.setText(context.getResources().getString(R.string.message_blocked));
                                    }
                                }
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Changes the password with a code 29 POST, sending oldpass and newpass as form fields rather
     * than in the URL. Status 1 calls onModifySuccess. Any other status shows the change-failed
     * text.
     */
    public static void changePassword(final Context context, final String oldPass, String newPass, final ModifyUserActivity activity) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;


        Uri.Builder uriBuilder = Uri.parse(url + "?").buildUpon().appendQueryParameter("code", "29");
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.getInt("status") == 1) {
                                activity.onModifySuccess();
                            } else {
                                activity.showError(context.getResources().getString(R.string.change) + context.getResources().getString(R.string.tag_failed));
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("oldpass", oldPass);
                params.put("newpass", newPass);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Main balance and badge refresh (code 10). It stores the formatted point balance, the
     * phone-verify flag and the two sound settings, updates pointView if given, and updates the
     * message badge and launcher count when activity is given. The service badge is always updated
     * and must be non-null. Five consecutive 500 answers with an activity log the user out.
     */
    public static void fetchPoints(final Context context, final TextBadgeItem messageBadge, final TextBadgeItem serviceBadge,
                                   final TextView pointView, final StreamersActivity activity) {
        if (cookie.length() == 0) {
            Log.e("apierr", "cookie has been cleaned");
            SharedPreferences preferences = context.getSharedPreferences("yeslive", Context.MODE_PRIVATE);
            token = preferences.getString("token", "");
            cookie = "PHPSESSID=" + token + "; path=/";
        }
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;


        Uri.Builder uriBuilder = Uri.parse(url + "?").buildUpon().appendQueryParameter("code", "10");
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("gggg1234", "getPoints 10");
                        expiredRetryCount = 0;
                        try {
                            JSONObject json = new JSONObject(response);
                            String unreadMessages = json.getString("TotalUnreadSMS");
                            String unreadServiceMessages = json.getString("TotalUnreadService");
                            String point = json.getString("point");
                            // "UnVerifyCredit" is required: an answer without it throws here and
                            // skips every update below.
                            json.getString("UnVerifyCredit");
                            NumberFormat moneyFormat = new DecimalFormat("0.00");
                            // DecimalFormat uses the default locale's decimal separator, and the
                            // replace makes it a dot. Example: "12.5" is formatted as "12,50" or
                            // "12.50" depending on locale, and always stored as "12.50".
                            ServerApi.point = moneyFormat.format(Double.parseDouble(point)).replace(",", ".");
                            phoneVerify = json.getString("isPhoneVerify");
                            giftSound = json.getString("gift_sound");
                            inRoomSound = json.getString("inroom_sound");
                            if (pointView != null) {
                                pointView.setText(moneyFormat.format(Double.parseDouble(point)).replace(",", "."));
                            }
                            // messageBadge must be non-null whenever activity is. Example: "150"
                            // shows "99+" and sets the launcher count to 99.
                            if (activity != null) {
                                if (unreadMessages.equals("0")) {
                                    BadgeHelper.removeCount(activity);
                                    messageBadge.hide();
                                } else {
                                    messageBadge.show();
                                    if (Integer.parseInt(unreadMessages) > 99) {
                                        messageBadge.setText("99+");
                                        BadgeHelper.applyCount(activity, 99);
                                    } else {
                                        messageBadge.setText(unreadMessages);
                                        BadgeHelper.applyCount(activity, Integer.parseInt(unreadMessages));
                                    }
                                }
                            }
                            // A non-zero count only sets the text, with values above 99 shown as
                            // "99+". The badge's visibility is not changed here.
                            if (unreadServiceMessages.equals("0")) {
                                serviceBadge.hide();
                            } else {
                                if (Integer.parseInt(unreadServiceMessages) > 99) {
                                    serviceBadge.setText("99+");
                                } else {
                                    serviceBadge.setText(unreadServiceMessages);
                                }
                            }
                        } catch (Exception err) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Five 500 answers in a row mean the session expired: send the user back to login
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.statusCode == 500) {
                    // The && stops before the increment when activity is null, so calls without an
                    // activity never move the counter.
                    if (activity != null && ++expiredRetryCount >= 5) {
                        expiredRetryCount = 0;
                        activity.getSharedPreferences("yeslive", Context.MODE_PRIVATE).edit().putString("token", "").commit();
                        final Intent intent = new Intent(activity, Login1Activity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("expired", true);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Fetches a one-time charge token (code 53) and hands it to loadChargeUrl. A missing "token"
     * does nothing.
     */
    public static void fetchPurchaseToken(final Context context, final PurchasePointActivity activity) {

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;


        Uri.Builder uriBuilder = Uri.parse(url).buildUpon().appendQueryParameter("code", "53");
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            activity.loadChargeUrl(json.getString("token"));
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Reads code 67. Only with status 1 does it set payment mode: true for isAdultVerify 1, false
     * for any other value. Another status, a bad body or a network error leave the mode as it was.
     */
    public static void fetchAdultVerify(final Context context, final ChargeActivity activity) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;


        Uri.Builder uriBuilder = Uri.parse(url).buildUpon().appendQueryParameter("code", "67");
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.getInt("status") == 1) {
                                if (json.getInt("isAdultVerify") == 1) {
                                    activity.setPaymentMode(true);
                                } else {
                                    activity.setPaymentMode(false);
                                }
                            }
                        } catch (Exception err) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Fetches a payment descriptor and passes its "qr" field, a further URL, to showQrCode, which
     * fetches that URL in turn.
     */
    public static void showPaymentQr(final Context context, final String url, final ChargeWebActivity activity) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            Log.e("gggg12345", jsonObj.getString("qr"));
                            showQrCode(context, jsonObj.getString("qr"), activity);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Fills the payment screen from a payment descriptor. Type 2 opens the "qr" link and closes
     * the screen. Other types draw the QR, start the countdown and show the amount, and type 1
     * also shows the copyable address panel. A status other than 1 shows "err" in an alert.
     */
    public static void loadPaymentInfo(final Context context, final String url, final ChargeWebActivity activity, final int type) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            Log.e("gggg666666", json.toString() + " " + type);
                            if (json.getInt("status") == 1) {
                                // Type 2 opens the payment link directly
                                if (type == 2) {
                                    String qrSrc = json.getString("qr");
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(qrSrc));
                                    activity.startActivity(intent);
                                    activity.finish();
                                    return;
                                }
                                // "expire" is in seconds, and multiplying by 1000 gives
                                // milliseconds comparable with Date.getTime. Example: if expire
                                // lies 600 seconds ahead of now, countPaySec receives about
                                // 600000.
                                long expireAt = json.getLong("expire") * 1000L;
                                QrEncoder encoder = new QrEncoder();
                                try {
                                    // A 250 by 250 QR bitmap is drawn from the same "qr" text. An
                                    // encoding failure is logged and the previous image stays.
                                    Bitmap bitmap = encoder.encodeBitmap(json.getString("qr"), BarcodeFormat.QR_CODE, 250, 250);
                                    activity.qrcode1.setImageBitmap(bitmap);
                                } catch (WriterException e) {
                                    e.printStackTrace();
                                }
                                activity.countPaySec(expireAt - new Date().getTime());
                                // The amount goes into a red-styled span. getDouble accepts a
                                // number or numeric text, so "100" is shown as 100.0.
                                activity.priceMsg.setText(Html.fromHtml("4.充值金額請填寫 <span style='color:#ff0000'>"
                                        + json.getDouble("money") + "</span>"));
                                // Type 1 hides the download hint and shows the copy panel filled
                                // with the raw "qr" text.
                                if (type == 1) {
                                    activity.downloadHint.setVisibility(View.GONE);
                                    activity.usdtPanel.setVisibility(View.VISIBLE);
                                    activity.copyText.setText(json.getString("qr"));
                                }
                                // "kind" is optional, unlike the other fields read here.
                                if (json.has("kind")) {
                                    activity.title.setText(json.getString("kind"));
                                }
                            } else {
                                activity.showAlert(json.getString("err"));
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Reports an answered call to the server (code 57). Neither the answer nor an error is
     * handled.
     */
    public static void acknowledgeCallAnswer(final Context context, final String streamerId) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;


        Uri.Builder uriBuilder = Uri.parse(url).buildUpon().appendQueryParameter("code", "57")
                                                              .appendQueryParameter("target_id", streamerId);
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Video version of endPhoneCall: the same code 56 request, finishing OfflineVideoCallActivity
     * on success. On a network error the screen stays open.
     */
    public static void endVideoCall(final Context context, String callerId, final OfflineVideoCallActivity activity) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;


        Uri.Builder uriBuilder = Uri.parse(url).buildUpon()
                .appendQueryParameter("code", "56")
                .appendQueryParameter("target_id", callerId);
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            activity.finish();
                        } catch (Exception err) {
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Fetches QR payment data, shows the image on the activity's qrcode view and lets a tap save
     * it as a PNG named after the trade number.
     */
    public static void showQrCode(final Context context, String url, final ChargeWebActivity activity) {

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        // Needs an Activity context. The dialog is dismissed on every outcome: success, parse
        // failure and network error.
        final Dialog progress = ProgressDialog.show(context, "取得付款信息", "请稍后", false);
        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            progress.dismiss();
                            Log.e("gggg1234", response);
                            JSONObject responseObj = new JSONObject(response);
                            // Read first, so a missing trade number stops before any image work.
                            final String filename = responseObj.getString("MerchantTradeNo") + ".png";

                            // The QR image arrives as a data URI; decode the base64 part
                            String[] parts = responseObj.getString("qr").split(",");
                            // Example: for "data:image/png;base64,XYZ", parts[1] is "XYZ". A value
                            // without a comma throws ArrayIndexOutOfBoundsException, which is
                            // caught below.
                            final byte[] decodedString = Base64.decode(parts[1], Base64.DEFAULT);
                            final Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                            Glide.with(context)
                                    .load(bitmap)
                                    .into(activity.qrcode);
                            // Tapping saves the same decoded bitmap through
                            // saveImageToInternalStorage with false as its flag. The tap replaces
                            // any earlier listener on the view.
                            activity.qrcode.setOnClickListener(new View.OnClickListener() {
                                                                   @Override
                                                                   public void onClick(View view) {
                                                                       activity.saveImageToInternalStorage(bitmap, false, filename);
                                                                   }
                                                               }
                            );
                        } catch (Exception err) {
                            progress.dismiss();
                            err.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progress.dismiss();
                        Log.e("gggg1234", "error");
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };

        // 60-second timeout with one retry. The retry is allowed 120 seconds.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));

        requestQueue.add(stringRequest);
    }

    /**
     * Sends code 23 with the post id and replaces the like button's image with the "pic" URL from
     * the answer. Caching is off, so the image is fetched fresh each time.
     */
    public static void likePost(final Context context, final ImageView likeButton, String postId, String likeCount, final TextView likeCountView) {

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;

        Uri.Builder uriBuilder = Uri.parse(url + "?").buildUpon().appendQueryParameter("code", "23")
                                                           .appendQueryParameter("id", postId);
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        RequestOptions options = new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true);
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            Glide.with(context)
                                    .load(jsonObj.getString("pic"))
                                    .apply(options)
                                    .into(likeButton);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Sends exactly the same code 23 request as likePost, so the result depends only on the
     * server's answer. Parse errors here are dropped without a log.
     */
    public static void unlikePost(final Context context, final ImageView likeButton, String postId, String likeCount, final TextView likeCountView) {

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;

        Uri.Builder uriBuilder = Uri.parse(url + "?").buildUpon().appendQueryParameter("code", "23")
                                                       .appendQueryParameter("id", postId);
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        RequestOptions options = new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true);
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            Glide.with(context)
                                    .load(jsonObj.getString("pic"))
                                    .apply(options)
                                    .into(likeButton);
                        } catch (Exception err) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Captcha loader that sends the current session cookie instead of capturing a new one, so
     * captchaCookie is left unchanged. Load errors are ignored, and the view keeps its old image.
     */
    public static void loadCaptchaImage(Context context, final ImageView captcha) {

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.baseUrl + "captcha.php?t=" + new Date().getTime();

        ImageRequest imageRequest = new ImageRequest(url,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        captcha.setImageBitmap(response);
                    }
                }, 0, 0, Bitmap.Config.RGB_565,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("cookie", cookie);
                return headers;
            }
        };
        requestQueue.add(imageRequest);
    }


    /**
     * Sets up the chat screen's call buttons from the profile (code 44/4401). It passes online
     * state and both prices to the activity. When "isOfflineCall" is "1", the buttons get the on
     * icons, blink, and start an offline audio or video call. Otherwise they show the off icons
     * and the unavailable notice.
     */
    public static void loadStreamerCallButtons(Context context, final String puberId, final ImageView audioButton, final ImageView videoButton, final MessageDetailActivity activity) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = "";
        if (Integer.parseInt(puberId) > 10000) {
            url = StreamersActivity.processUrl + "?code=4401" + "&puber_id=" + puberId;
        } else {
            url = StreamersActivity.processUrl + "?code=44" + "&puber_id=" + puberId;
        }
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("gggg1234", "requestStreamerPersonalInfoForMessage 44");
                        try {
                            JSONObject json = new JSONObject(response);
                            activity.setOnlineStatus(json.getString("online"));
                            activity.setAudioCallPoint(Double.parseDouble(json.getString("call_point_a_only")));
                            activity.setVideoCallPoint(Double.parseDouble(json.getString("call_point_av")));
                            if (json.getString("isOfflineCall").equals("1")) {
                                activity.setOfflineCallEnabled(true);
                                audioButton.setImageResource(R.drawable.ic_call_audio_on);
                                videoButton.setImageResource(R.drawable.ic_call_video_on);
                                // Each button loads its own animation instance, so the two blink
                                // independently of any shared animation state.
                                audioButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim.call_button_blink));
                                videoButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim.call_button_blink));

                                audioButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        activity.callOfflineAudio();
                                    }
                                });

                                videoButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        activity.callOfflineVideo();
                                    }
                                });

                            } else {
                                activity.setOfflineCallEnabled(false);
                                audioButton.setImageResource(R.drawable.ic_call_audio_off);
                                videoButton.setImageResource(R.drawable.ic_call_video_off);
                                // The click listeners are replaced in both branches, so the
                                // buttons follow the latest answer even after an earlier call
                                // enabled them.
                                audioButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        activity.showCallUnavailable();
                                    }
                                });

                                videoButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        activity.showCallUnavailable();
                                    }
                                });
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Password login (code 2). Status 0 refreshes the captchas and reports "err". Status 2
     * switches to phone verification. Any other status stores the new session and profile fields
     * and reports success with type "email". A parse failure or a missing field reports
     * onDefaultError, and a network error reports nothing.
     */
    public static void loginWithPassword(final Context context, final String account, final String pass, final LoginCallback callback,
                                         final String deviceId, final String captcha,
                                         final LoginDialogFragment loginFragment, final PhoneLoginFragment phoneFragment,
                                         final AccountFormDialog accountForm) {

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        Log.e("ggggggg", account);
        String url = StreamersActivity.processUrl;


        // Account, device id and captcha travel in the query. Only the password goes in the POST
        // body, via getParams.
        Uri.Builder uriBuilder = Uri.parse(url + "?").buildUpon().appendQueryParameter("user", account)
                                                              .appendQueryParameter("code", "2")
                                                              .appendQueryParameter("uid", deviceId)
                                                              .appendQueryParameter("app", "1")
                                                              .appendQueryParameter("captcha", captcha);
        String serverUrl = uriBuilder.build().toString();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // "isPhoneVerify" is optional in this answer, and a missing value is
                            // ignored.
                            try {
                                phoneVerify = json.getString("isPhoneVerify");
                            } catch (Exception err) {

                            }
                            // On refusal, both captcha views that were passed are refreshed before
                            // the server's "err" goes to onLoginFailed.
                            if (json.getInt("status") == 0) {
                                if (phoneFragment != null) {
                                    phoneFragment.refreshCaptcha();
                                }
                                if (loginFragment != null) {
                                    loginFragment.refreshCaptcha();
                                }
                                callback.onLoginFailed(json.getString("err"));
                            } else if (json.getInt("status") == 2) {
                                // Status 2: the account still needs a verified phone number
                                if (loginFragment != null) {
                                    loginFragment.accountField.setVisibility(View.GONE);
                                    loginFragment.passwordField.setVisibility(View.GONE);
                                    loginFragment.captchaField.setVisibility(View.GONE);
                                    loginFragment.codeField.setVisibility(View.VISIBLE);
                                    loginFragment.loginButton.setVisibility(View.VISIBLE);
                                    loginFragment.verifyButton.setVisibility(View.VISIBLE);
                                    loginFragment.forgotPasswordLink.setVisibility(View.GONE);
                                }
                                // With the phone dialog open, it is replaced by the account form.
                                // context must then be an Activity and accountForm non-null,
                                // otherwise the exception ends in onDefaultError.
                                if (phoneFragment != null) {
                                    phoneFragment.dismiss();
                                    accountForm.show(((Activity) context).getFragmentManager(), "RegisterPhoneFragment");
                                }
                            } else {
                                // Any other status counts as success: the token becomes the new
                                // session cookie before onLoginSuccess runs, so requests made from
                                // that callback already carry it.
                                token = json.getString("token");
                                cookie = "PHPSESSID=" + token + "; path=/";
                                nick = json.getString("nick");
                                point = json.getString("point");
                                theme = json.getString("theme") + "#" + new Date().getTime();
                                headPic = json.getString("headpic") + "#" + new Date().getTime();
                                callback.onLoginSuccess(account, pass, "email");
                                if (loginFragment != null) {
                                    loginFragment.dismiss();
                                }
                                if (phoneFragment != null) {
                                    phoneFragment.dismiss();
                                }
                            }
                        } catch (Exception err) {
                            callback.onDefaultError();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // Sends the captcha cookie rather than the session cookie, so the captcha answer
                // is checked in the session that issued the image.
                params.put("cookie", captchaCookie);
                params.put("User-agent", userAgent + " #appVersion:" + appVersion);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("pass", pass);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Logs in with an external access token (code 31, app=1). Success sets cookie and token from
     * "token", stores nick and a two-decimal point balance, records loginType, and reports
     * onLoginSuccess with an empty account and password. Parse failures and network errors both
     * end in onDefaultError. Only the User-agent header is sent, with no cookie.
     */
    public static void loginWithAccessToken(final Context context, final String accessToken,
                                            final String deviceId,
                                            final LoginCallback callback,
                                            final String loginType) {

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;


        Uri.Builder uriBuilder = Uri.parse(url + "?").buildUpon()
                                                           .appendQueryParameter("code", "31")
                                                           .appendQueryParameter("uid", deviceId)
                                                           .appendQueryParameter("access_token", accessToken)
                                                           .appendQueryParameter("app", "1");
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            cookie = "PHPSESSID=" + jsonObject.getString("token") + "; path=/";
                            ServerApi.token = jsonObject.getString("token");
                            ServerApi.nick = jsonObject.getString("nick");
                            // Example: "12.5" becomes "12.50" whatever the device locale.
                            ServerApi.point = new DecimalFormat("0.00").format(Double.parseDouble(jsonObject.getString("point"))).replace(",", ".");
                            lastLoginType = loginType;
                            callback.onLoginSuccess("", "", loginType);
                        } catch (Exception err) {
                            callback.onDefaultError();
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onDefaultError();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                userAgent = System.getProperty("http.agent");
                params.put("User-agent", userAgent + " #appVersion:" + appVersion);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Asks the server to send a verification code to a phone (code 41, with captcha). Status 1
     * moves the dialog to its second step. Otherwise "err" is shown in the dialog's error box.
     */
    public static void requestVerifyCode(final Context context, final String accountPhone, final String captcha, final ChargePhoneFragment dialog) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;


        Uri.Builder uriBuilder = Uri.parse(url + "?").buildUpon().appendQueryParameter("phone", accountPhone)
                                                              .appendQueryParameter("code", "41")
                                                              .appendQueryParameter("captcha", captcha);
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.getInt("status") == 1) {
                                dialog.switchToSecondStep();
                            } else {
                                dialog.showErrorDialog(json.getString("err"));
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * First password-reset step (code 33): sends account and captcha with the captcha cookie.
     * Status 1 shows the fragment's next step. Any other status hands the whole JSON to
     * onResponseStatus.
     */
    public static void requestPasswordReset(final Context context, final String account, final LoginCallback callback,
                                            final String captcha, final PasswordResetFragment fragment) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;


        Uri.Builder uriBuilder = Uri.parse(url + "?").buildUpon().appendQueryParameter("user", account)
                                                              .appendQueryParameter("code", "33")
                                                              .appendQueryParameter("captcha", captcha);
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.getInt("status") == 1) {
                                fragment.showNextStep();
                            } else {
                                callback.onResponseStatus(json);
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", captchaCookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Second reset step (code 34): POSTs the new password and the verification code with the
     * captcha cookie. Status 1 dismisses the fragment and shows the notice. Anything else calls
     * showPasswordError.
     */
    public static void resetPassword(final Context context, final String account, final String newPass, final String verify,
                                     final LoginCallback callback, final PasswordResetFragment fragment) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;


        Uri.Builder uriBuilder = Uri.parse(url + "?").buildUpon().appendQueryParameter("user", account)
                                                              .appendQueryParameter("code", "34");
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.getInt("status") == 1) {
                                fragment.dismiss();
                                callback.showNotice();
                            } else {
                                callback.showPasswordError();
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", captchaCookie);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("newpass", newPass);
                params.put("verify", verify);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Confirms the phone code (code 42). Status 1 calls startRequest before dismissing the dialog.
     * Otherwise "err" is shown and the dialog stays open.
     */
    public static void verifyPhone(final Context context, final String phone, final String code,
                                   final ChargePhoneFragment dialog) {

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;


        Uri.Builder uriBuilder = Uri.parse(url + "?").buildUpon().appendQueryParameter("phone", phone)
                                                              .appendQueryParameter("code", "42")
                                                              .appendQueryParameter("verify", code);
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.getInt("status") == 1) {
                                dialog.startRequest();
                                dialog.dismiss();
                            } else {
                                dialog.showErrorDialog(json.getString("err"));
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }


    /**
     * Creates an account (code 36): account, nick and captcha go in the query, the password in the
     * POST body, and the captcha cookie is used as the session. Status 1 stores the nick and shows
     * the form's result. Otherwise a present "err" closes the form and is reported, and a missing
     * "err" reports a network error.
     */
    public static void registerAccount(final Context context, final String accountEmail, final String accountPass,
                                       final String nickName, final LoginCallback callback, final String captcha,
                                       final AccountFormDialog fragment) {

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;


        Uri.Builder uriBuilder = Uri.parse(url + "?").buildUpon().appendQueryParameter("user", accountEmail)
                                                              .appendQueryParameter("code", "36")
                                                              .appendQueryParameter("nick", nickName)
                                                              .appendQueryParameter("captcha", captcha);
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.getInt("status") == 1) {
                                nick = nickName;
                                fragment.showResult();
                            } else {
                                if (json.has("err")) {
                                    fragment.dismiss();
                                    callback.onError(json.getString("err"));
                                } else {
                                    callback.showNetworkError();
                                }
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", captchaCookie);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("pass", accountPass);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Confirms a registration code (code 39). On status 1, callback.register runs once for each
     * non-null fragment, so passing both runs it twice. Failure reports "err" when present, and a
     * network error otherwise.
     */
    public static void verifyAccount(final Context context, final String accountEmail, final String verify,
                                     final LoginCallback callback, final LoginDialogFragment fragment,
                                     final AccountFormDialog loginFragment) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;


        Uri.Builder uriBuilder = Uri.parse(url + "?").buildUpon().appendQueryParameter("user", accountEmail)
                                                              .appendQueryParameter("verify", verify)
                                                              .appendQueryParameter("code", "39");
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.getInt("status") == 1) {
                                if (fragment != null) {
                                    callback.register();
                                    fragment.dismiss();
                                }
                                if (loginFragment != null) {
                                    callback.register();
                                    loginFragment.dismiss();
                                }
                            } else {
                                if (json.has("err")) {
                                    callback.onError(json.getString("err"));
                                } else {
                                    callback.showNetworkError();
                                }
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", captchaCookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Ends the session (code 4). Only status "1" resets the call timers, removes "token" and
     * "asknotify" from preferences, opens the login screen and finishes the list screen. The
     * static cookie and token fields keep their values.
     */
    public static void logout(final Context context, final StreamersActivity activity) {

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;


        Uri.Builder uriBuilder = Uri.parse(url + "?").buildUpon().appendQueryParameter("code", "4");
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            String status = json.getString("status");
                            if (status.equals("1")) {
                                CallState.callEndTime = 0L;
                                CallState.callStartTime = 0L;
                                final Intent i = new Intent(context, Login1Activity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                SharedPreferences preferences = activity.getSharedPreferences("yeslive", Context.MODE_PRIVATE);
                                preferences.edit().remove("token").commit();
                                preferences.edit().remove("asknotify").commit();

                                context.startActivity(i);
                                activity.finish();
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * First step of the bottom badge count. It counts "doingMission" entries with "isOK" "1" and
     * "isGetPoint" "0" into the activity's count, then chains countComplaints, which adds unread
     * threads and updates the badge.
     */
    public static void countCompletedMissions(final Context context, final StreamersActivity activity, final TextBadgeItem badgeItem) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;

        Uri.Builder uriBuilder = Uri.parse(url).buildUpon().appendQueryParameter("code", "61");
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("gggg1234", "requestMissionCompleteLength 61");
                        // Reset before parsing, so a repeated run never adds to an old total. A
                        // parse failure leaves a partial count and skips countComplaints, so the
                        // badge keeps its last state.
                        activity.unreadStreamerCount = 0;
                        try {
                            JSONArray jsonArray = new JSONObject(response).getJSONArray("doingMission");
                            // Count finished missions whose reward has not been collected yet
                            for (int i = 0; i < jsonArray.length(); i++) {
                                if (jsonArray.getJSONObject(i).getString("isOK").equals("1")
                                        && jsonArray.getJSONObject(i).getString("isGetPoint").equals("0")) {
                                    activity.unreadStreamerCount++;
                                }
                            }
                            // Called only after the count is complete, because countComplaints
                            // reads unreadStreamerCount when it sums.
                            countComplaints(context, activity, badgeItem);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Loads one page of the point purchase history (code 28, with the page in "p"). It shows the
     * list or the empty view depending on whether that page has records, and the adapter receives
     * only this page.
     */
    public static void fetchPurchaseRecords(final Context context, String page, final PurchaseRecordAdapter adapter,
                                            final ListView listView, final TextView emptyView) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl;

        Uri.Builder uriBuilder = Uri.parse(url + "?").buildUpon().appendQueryParameter("code", "28")
                .appendQueryParameter("p", page);
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("gggg1234", "purchaseRecord 28");
                        try {
                            List<PurchaseRecord> records = PurchaseRecord.parse(new JSONArray(response), context);
                            adapter.updateRecords(records);
                            if (records.size() == 0) {
                                emptyView.setVisibility(View.VISIBLE);
                                listView.setVisibility(View.GONE);
                            } else {
                                emptyView.setVisibility(View.GONE);
                                listView.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Loads the list of Hougong room ids from SocketConfig.idListUrl into
     * StreamRoomActivityHougong.hougongIds, without a cookie. The array is sized to the answer
     * before it is filled, so an entry without "id" leaves zeros from that slot on. Example: three
     * entries whose second lacks "id" give [first id, 0, 0].
     */
    public static void fetchHougongIds(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        Uri.Builder uriBuilder = Uri.parse(SocketConfig.idListUrl).buildUpon();
        String serverUrl = uriBuilder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            StreamRoomActivityHougong.hougongIds = new int[jsonArray.length()];
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                StreamRoomActivityHougong.hougongIds[i] = jsonObject.getInt("id");
                            }
                        } catch (Exception err) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        // 2.5-second timeout with one retry. The retry is allowed 5000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 1, 1.0f));
        requestQueue.add(stringRequest);
    }

    /**
     * Opens the chat screen for a streamer from the chat list (code 20). With no thread in that
     * room, it opens a new chat with msgId "0", no block or mute, and isOtherPuber 1. Otherwise it
     * opens the existing thread with its stored flags. The chat screen opens even when the list
     * fails to load, as a new chat.
     */
    public static void openChatWithStreamer(final Context context, final Streamer streamer) {

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        }
        String url = StreamersActivity.processUrl + "?code=20";

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Message room = null;

                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            List<Message> messages = Message.parse(jsonArray);
                            for (int i = 0; i < messages.size(); i++) {
                                // The loop does not stop at a match, so when several threads share
                                // the room, the last one in server order is opened.
                                if (messages.get(i).getRoom().equals(streamer.getId())) {
                                    room = messages.get(i);
                                }
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                        if (room == null) {
                            final Intent i = new Intent(context, MessageDetailActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.putExtra("msgId", "0");
                            i.putExtra("room", streamer.getId());
                            i.putExtra("username", streamer.getNick());
                            i.putExtra("pic", streamer.getHeadPic() + "#" + new Date().getTime());
                            i.putExtra("block", "0");
                            i.putExtra("mute", "0");
                            i.putExtra("isOtherPuber", 1);
                            context.startActivity(i);
                        } else {
                            final Intent i = new Intent(context, MessageDetailActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.putExtra("msgId", room.getMsg_id());
                            i.putExtra("room", room.getRoom());
                            i.putExtra("username", room.getNick());
                            i.putExtra("pic", room.getPic() + "#" + new Date().getTime());
                            i.putExtra("block", room.getIsBlock());
                            i.putExtra("mute", room.getIsMute());
                            context.startActivity(i);

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("cookie", cookie);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }
}
