/*
 * Runs the main screen of a streaming client. A five-tab bottom bar switches between a searchable
 * streamer grid, a favourites grid that reuses the same adapter, a post feed, a message list, and
 * a profile page with account links. Most data work goes to ServerApi calls that receive this
 * activity's views, adapters or the activity itself, so results come back through those views or
 * through the public setters and dialog methods here. Static maps, lists, addresses, the web
 * socket and the pending notice fields are shared with other classes. MyFirebaseMessagingService
 * holds a reference to this activity from onCreate or onResume until onPause. Picked images return
 * through onActivityResult: avatars go to CooperActivity and banners are uploaded directly.
 */
package com.quareno.yesliveclient;

import app.adapter.ImageListAdapter;
import app.adapter.MessageListAdapter;
import app.adapter.PostAdapter;
import app.adapter.StreamerAdapter;

import state.CallState;

import util.ImageFiles;
import network.ServerApi;

import account.AccountGate;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.ashokvarma.bottomnavigation.TextBadgeItem;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.quareno.yesliveclient.domain.Streamer;
import com.quareno.yesliveclient.fragments.ChargeActivity;
import com.quareno.yesliveclient.fragments.ComplaintActivity;
import com.quareno.yesliveclient.fragments.MissionActivity;
import com.quareno.yesliveclient.fragments.ModifyUserActivity;
import com.quareno.yesliveclient.fragments.PurchasePointActivity;
import com.quareno.yesliveclient.fragments.PurchaseRecordActivity;
import com.quareno.yesliveclient.fragments.PurchasedPhotoActivity;
import com.quareno.yesliveclient.fragments.UpgradeHintDialogFragment;
import com.quareno.yesliveclient.fragments.WebDialogFragment;
import com.quareno.yesliveclient.fragments.WebViewFragment;
import com.quareno.yesliveclient.service.MyFirebaseMessagingService;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.WebSocket;

import org.conscrypt.Conscrypt;
import org.json.JSONObject;

public class StreamersActivity extends AppCompatActivity {

    /**
     * Filled from the default display's metrics in onCreate, so both stay 0 until the first
     * onCreate has run.
     */
    public static int screenWidth;
    public static int screenHeight;

    /**
     * StreamerAdapter is built in onCreate over streamerMap and streamerList. Tab 0 swaps this
     * pair back in, and tab 1 shows favoriteStreamerMap and favoriteStreamerList instead.
     * onDestroy clears both maps but leaves both lists as they are.
     */
    public static Map streamerMap = new TreeMap();
    public static List streamerList = new ArrayList();
    public static Map favoriteStreamerMap = new TreeMap();
    public static List favoriteStreamerList = new ArrayList();

    /**
     * onResume shows one message for each pendingNoticeCode from 1 to 10 and then resets the code
     * to 0; any other value is left untouched. Codes 9 and 10 show the same login_required text.
     * pendingMessage is shown only when pendingMessageFlag equals "0", and the flag is reset to ""
     * first so the message appears once.
     */
    public static int pendingNoticeCode = 0;
    public static String pendingMessage = "";
    public static String pendingMessageFlag = "";
    public static List cachedItems = new ArrayList();

    /**
     * These addresses are public statics so other classes can read them. In this class, photoUrl
     * is prefixed to a streamer's head picture name in startOfflineCall.
     */
    public static String proxySocketUrl = "wss://socket-host.example/proxy";
    public static String liveRoomSocketUrl = "wss://socket-host.example/liveroom";

    public static String baseUrl = "https://app-host.example/";
    public static String processUrl = "https://app-host.example/process.php";
    public static String photoUrl = "https://img.app-host.example/photo/";
    public static String payPicUrl = "https://app-host.example/payPic.php?id=";
    public static String hlsUrl = "https://app-host.example/hls/";
    public static String eulaUrl = "https://app-host.example/eula.htm";
    public static String adultUrl = "https://app-host.example/adult.htm";
    public static String payUrl = "https://app-host.example/pay.php";
    public static String payPageUrl = "https://app-host.example/pay/";


    private GridView streamerGrid;
    private RecyclerView postRecycler;
    private RecyclerView messageRecycler;
    private ToggleButton notifyToggle;
    private SwipeRefreshLayout streamerRefresh;
    private BottomNavigationBar bottomNavigationBar;
    private SwipeRefreshLayout postRefresh;
    private RelativeLayout meLayout;
    private RelativeLayout mainLayout;
    private LinearLayout photosItem;
    private LinearLayout recordsItem;
    private LinearLayout userItem;
    private LinearLayout logoutItem;
    private LinearLayout agreementItem;
    private LinearLayout adultWarningItem;
    private LinearLayout chargeItem;
    private LinearLayout complaintItem;
    private LinearLayout purchasePointItem;
    private LinearLayout notifyItem;
    private LinearLayout languageItem;
    private LinearLayout missionItem;
    private MessageListAdapter messageAdapter;
    private PostAdapter postAdapter;
    private List postItems = new ArrayList();
    private Menu menu;
    private EditText searchText;
    private TextView pointsText;
    private TextView nicknameText;
    private TextView infoText;
    private TextView userIdText;
    private TextView updatedDateText;
    private TextView versionText;
    private TextView unreadStreamerCounter;
    private TextView unreadCounter;
    private CircleImageView avatarView;
    private ImageView bannerView;
    private ImageView clearButton;
    // request codes for picking the avatar and banner images
    private int avatarGalleryRequest = 1;
    private int avatarCameraRequest = 2;
    private int bannerGalleryRequest = 3;
    private int bannerCameraRequest = 4;
    /**
     * Stored only through setOnlineCallPrice and setOfflineCallPrice. The confirm dialogs show
     * each price times 60, converted by string concatenation, so 2.5 is shown as "150.0".
     */
    private double onlineCallPrice;
    private double offlineCallPrice;
    /**
     * Public so other code can set them. They are only read on tab 4, where a count above 0 makes
     * its counter view visible.
     */
    public int unreadStreamerCount = 0;
    public int unreadCount = 0;
    /**
     * Set by both camera methods when scoped storage applies, and read back in onActivityResult.
     * Avatar and banner captures share this one field, so it only holds the most recent capture
     * target.
     */
    private Uri cameraImageUri;
    private int currentTab;
    /**
     * True on API 29 and later. It picks MediaStore content Uris over file paths for both camera
     * output and gallery results.
     */
    private boolean scopedStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    /**
     * messageBadge is attached to the messages tab and meBadge to the me tab. secondaryBadge is
     * attached to no tab item but is still passed to every fetchPoints call.
     */
    TextBadgeItem messageBadge = new TextBadgeItem();
    TextBadgeItem secondaryBadge = new TextBadgeItem();
    TextBadgeItem meBadge = new TextBadgeItem();
    StreamerAdapter streamerAdapter = null;
    ImageListAdapter imageListAdapter = null;
    private SwipeRefreshLayout messageRefresh;

    /**
     * Index 0 of the choice array opens the gallery and index 1 the camera, so the array order
     * must match the switch below.
     */
    private void showAvatarSourceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.change_avatar);
        String[] choices = {getResources().getString(R.string.pick_from_gallery), getResources().getString(R.string.take_photo)};
        builder.setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        pickAvatarFromGallery();
                        break;

                    case 1:
                        StreamersActivity.this.takeAvatarFromCamera();
                        break;

                }

            }
        });
        builder.show();
    }

    private void takeAvatarFromCamera() {
        Log.e("gggg1234", "takeAvatarFromCamera");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (intent.resolveActivity(getPackageManager()) != null) {
            if (scopedStorage) {
                cameraImageUri = createImageUri();
                if (cameraImageUri != null) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivityForResult(intent, avatarCameraRequest);
                }
            } else {
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                        "image.jpg")));
                startActivityForResult(intent, avatarCameraRequest);
            }
        }
    }

    /**
     * Same flow as takeAvatarFromCamera, but the result arrives under bannerCameraRequest. Both
     * methods share image.jpg and cameraImageUri, so starting one capture replaces the other's
     * target.
     */
    private void takeBannerFromCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (intent.resolveActivity(getPackageManager()) != null) {
            if (scopedStorage) {
                cameraImageUri = createImageUri();
                if (cameraImageUri != null) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivityForResult(intent, bannerCameraRequest);
                }
            } else {
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                        "image.jpg")));
                startActivityForResult(intent, bannerCameraRequest);
            }
        }
    }

    /**
     * Same choice order as the avatar dialog: 0 opens the gallery and 1 the camera.
     */
    private void showBannerSourceDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.change_banner);
        String[] choices = {getResources().getString(R.string.pick_from_gallery), getResources().getString(R.string.take_photo)};
        builder.setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        pickBannerFromGallery();
                        break;

                    case 1:
                        StreamersActivity.this.takeBannerFromCamera();
                        break;

                }

            }
        });
        builder.show();
    }

    /**
     * Inserts an empty row into the external images collection when external storage is mounted,
     * otherwise into the internal collection. The content Uri it returns is handed to the camera
     * as the output target; callers skip the capture when it is null.
     */
    private Uri createImageUri() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        }
        return getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, new ContentValues());
    }

    /**
     * Reads the MediaStore DATA column from the first row of the query. A null cursor, an empty
     * cursor or a null value all give the literal string "Not found" instead of null. In the
     * non-scoped avatar path that string would be forwarded as the "bmp" extra.
     */
    public static String getPathFromUri(Context context, Uri uri) {

        String[] projection = new String[]{MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        String result = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(projection[0]);
                result = cursor.getString(columnIndex);
            }
            cursor.close();
        }
        if (result == null) {
            result = "Not found";
        }
        return result;
    }

    /**
     * Static holder for one WebSocket, exposed only through the getter and setter below. Nothing
     * in this class opens or closes it.
     */
    private static WebSocket webSocket;

    public static WebSocket getWebSocket() {
        return webSocket;
    }

    public static void setWebSocket(WebSocket webSocket) {
        StreamersActivity.webSocket = webSocket;
    }


    /**
     * Fills the streamer_status_now format with the localized online string.
     */
    public void showSettingsHintDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(String.format(getResources().getString(R.string.streamer_status_now),
                getResources().getString(R.string.online)))
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A type of "1" means the uploaded image was the banner and "0" means the avatar. Any other type
     * updates neither view, but the profile still reloads.
     */
    public void onImageUploaded(String message, Bitmap pic, String type) {
        if (type.equals("1")) {
            bannerView.setImageBitmap(pic);
        } else if (type.equals("0")) {
            avatarView.setImageBitmap(pic);
        }
        // The profile is reloaded for this device's ANDROID_ID after either view changes, so the
        // text fields refresh along with the image.
        ServerApi.loadMyPage(this, bannerView, avatarView, infoText, nicknameText, userIdText, Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID
        ));
        showMessage(message);
        // The status fetch runs 10000 ms later on the looper of the thread that called this
        // method. It runs even if the activity has since left the screen.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ServerApi.fetchStatusMessage(StreamersActivity.this.getApplicationContext());
            }
        }, 10000);

    }

    /**
     * Upload results use the same single-button dialog as showMessage.
     */
    public void showUploadMessage(String message) {
        showMessage(message);
    }

    public void showMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Cannot be cancelled; OK finishes the activity. onCreate calls this when there is no active
     * or connected network.
     */
    public void showFatalWarning(String message) {

        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle(R.string.error_title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Shown by the tab listener when the favourites map is empty on tab 1.
     */
    public void showEmptyListNotice() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.favorites_empty)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Yes opens this app's system notification settings in a new task. No only closes the dialog
     * and changes no preference.
     */
    public void showEnableNotificationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.enable_notifications_hint)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * OK hands both the application context and this activity to ServerApi.logout. Cancel only
     * closes the dialog.
     */
    public void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.logout_confirm)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        ServerApi.logout(getApplicationContext(), StreamersActivity.this);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * In the "notify" preference, "0" means notifications are on and "1" means off, and the same
     * flag goes to registerFcmToken. Yes with notifications blocked by the system only opens
     * settings and leaves "asknotify" at 0, so onCreate asks again next time. Yes with
     * notifications allowed, or No, stores asknotify=1 and sets notify and the toggle to match.
     */
    public void askNotificationPermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.ask_notification_permission)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        SharedPreferences prefs = getSharedPreferences("yeslive", Context.MODE_PRIVATE);
                        if (!NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled()) {
                            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                            startActivity(intent);
                        } else {
                            prefs.edit().putInt("asknotify", 1).commit();
                            prefs.edit().putString("notify", "0").commit();
                            ServerApi.registerFcmToken(getApplicationContext(), ServerApi.callToken, "0");
                            notifyToggle.setChecked(true);
                        }
                    }
                })
                .setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        SharedPreferences prefs = getSharedPreferences("yeslive", Context.MODE_PRIVATE);
                        prefs.edit().putInt("asknotify", 1).commit();
                        prefs.edit().putString("notify", "1").commit();
                        ServerApi.registerFcmToken(getApplicationContext(), ServerApi.callToken, "1");
                        notifyToggle.setChecked(false);
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns early with a login message when AccountGate says login is required. The price fetch
     * starts before the choice dialog opens. The confirm dialogs read the price fields when they
     * are built, so they show whatever the setters last stored. Choice 0 (voice) leads to
     * confirmOnlineCall and choice 1 (video) to confirmOfflineCall.
     */
    public void showCallTypeDialog(Streamer streamer) {
        if (AccountGate.isLoginRequired(this, null)) {
            showMessage(getResources().getString(R.string.login_required));
            return;
        }

        ServerApi.loadStreamerCallPoints(this, streamer.getId(), this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.choose_call_type);
        String[] choices = {getResources().getString(R.string.voice_call), getResources().getString(R.string.video_call)};
        builder.setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        confirmOnlineCall(streamer);
                        break;
                    case 1:
                        confirmOfflineCall(streamer);
                        break;
                    default:
                        break;
                }

            }
        });
        builder.show();

    }

    /**
     * In silent ringer mode without Do Not Disturb policy access, the dialog only offers the
     * policy settings screen and starts no call. In silent mode with access, or in normal or
     * vibrate mode, it shows the price confirm. On OK it sends the streamer to
     * checkCallStatusForStreamers with flag "1". For example, onlineCallPrice 1.5 is shown as
     * "90.0".
     */
    public void confirmOnlineCall(Streamer streamer) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                if (!notificationManager.isNotificationPolicyAccessGranted()) {
                    builder.setMessage(R.string.allow_do_not_disturb_access)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                                    startActivity(intent);
                                }
                            });
                } else {
                    builder.setMessage(String.format(getResources().getString(R.string.voice_call_price_confirm), onlineCallPrice * 60 + ""))
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    ServerApi.checkCallStatusForStreamers(getApplicationContext(), streamer.getId(), StreamersActivity.this, "1", streamer);
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                }
                break;
            case AudioManager.RINGER_MODE_NORMAL:
            case AudioManager.RINGER_MODE_VIBRATE:
                builder.setMessage(String.format(getResources().getString(R.string.voice_call_price_confirm), onlineCallPrice * 60 + ""))
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ServerApi.checkCallStatusForStreamers(getApplicationContext(), streamer.getId(), StreamersActivity.this, "1", streamer);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                break;

        }
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Unlike the voice path, there is no ringer check here. OK sends flag "0" to
     * checkCallStatusForStreamers, and the shown price is offlineCallPrice times 60.
     */
    public void confirmOfflineCall(Streamer streamer) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(String.format(getResources().getString(R.string.video_call_price_confirm), offlineCallPrice * 60 + ""))
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ServerApi.checkCallStatusForStreamers(getApplicationContext(), streamer.getId(), StreamersActivity.this, "0", streamer);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    public void openCharge() {
        startActivity(new Intent(this, ChargeActivity.class));
    }

    /**
     * Both gallery pickers use ACTION_PICK on the external images collection. Only their request
     * codes differ, and onActivityResult branches on that code.
     */
    public void pickAvatarFromGallery() {
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), avatarGalleryRequest);
    }

    public void pickBannerFromGallery() {
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), bannerGalleryRequest);
    }

    /**
     * Both prices are passed as strings built by concatenation, so 2.5 becomes "2.5". audioOnly is
     * forwarded unchanged.
     */
    public void startOfflineCall(String audioOnly, Streamer streamer, String targetId) {
        ServerApi.startOfflineCallFromStreamers(getApplicationContext(), ServerApi.myId, photoUrl + streamer.getHeadPic(),
                targetId, "" + onlineCallPrice, "" + offlineCallPrice, streamer.getNick(), this, audioOnly);
    }

    /**
     * Maps the EXIF orientation tag to degrees: ROTATE_90 gives 90, ROTATE_180 gives 180 and
     * ROTATE_270 gives 270. Every other value, including normal, flips and transposes, stays 0.
     * Any exception, such as an unreadable file, is printed and also yields 0. notifyChange on the
     * Uri runs before the file is read.
     */
    public int getImageRotation(Context context, Uri photoUri, String currentPhotoPath) {
        int rotate = 0;
        try {
            context.getContentResolver().notifyChange(photoUri, null);
            File imageFile = new File(currentPhotoPath);
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {

                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

            Log.i("RotateImage", "Exif orientation: " + orientation);
            Log.i("RotateImage", "Rotate value: " + rotate);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return rotate;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are dispatched by request code, and any result other than RESULT_OK does
        // nothing. Avatars are not uploaded here. The static CooperActivity setters must run
        // before startActivity, because that activity receives its mode, target view and source
        // through them. With scoped storage the decoded bitmap is passed; otherwise the file path
        // goes in the "bmp" extra. Exceptions in the avatar gallery branch are swallowed, so a
        // failed decode leaves the screen unchanged.
        Bitmap bitmap = null;

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == avatarGalleryRequest) {
            if (resultCode == RESULT_OK) {

                try {
                    if (scopedStorage) {
                        Uri selectedImageUri = data.getData();
                        Intent cropIntent = new Intent(this, CooperActivity.class);
                        CooperActivity.setBannerMode(false);
                        CooperActivity.setStreamersActivity(this);
                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);
                        CooperActivity.setSourceBitmap(bitmap);
                        CooperActivity.setTargetImageView(avatarView);
                        startActivity(cropIntent);

                    } else {
                        Uri selectedImageUri = data.getData();
                        Intent cropIntent = new Intent(this, CooperActivity.class);
                        CooperActivity.setBannerMode(false);
                        CooperActivity.setStreamersActivity(this);
                        cropIntent.putExtra("bmp", getPathFromUri(this, selectedImageUri));
                        CooperActivity.setTargetImageView(avatarView);
                        startActivity(cropIntent);
                    }


                } catch (Exception e) {
                    // ignored
                }
            }
        } else if (requestCode == avatarCameraRequest) {
            if (resultCode == RESULT_OK) {
                // The scoped camera branch decodes the MediaStore row the camera filled through
                // cameraImageUri. The legacy branch passes the fixed image.jpg path instead, and a
                // failure in either shows a short toast.
                if (scopedStorage) {
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), cameraImageUri);
                        Intent cropIntent = new Intent(this, CooperActivity.class);
                        CooperActivity.setBannerMode(false);
                        cropIntent.putExtra("name", "/image.jpg");
                        CooperActivity.setStreamersActivity(this);
                        CooperActivity.setTargetImageView(avatarView);
                        CooperActivity.setSourceBitmap(bitmap);
                        startActivity(cropIntent);
                    } catch (Exception e) {
                        Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    try {

                        Intent cropIntent = new Intent(this, CooperActivity.class);
                        CooperActivity.setBannerMode(false);
                        CooperActivity.setStreamersActivity(this);
                        cropIntent.putExtra("bmp", Environment.getExternalStorageDirectory() + "/image.jpg");
                        CooperActivity.setTargetImageView(avatarView);
                        startActivity(cropIntent);
                    } catch (Exception e) {
                        Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (requestCode == bannerGalleryRequest) {
            if (resultCode == RESULT_OK) {
                Uri chosenImageUri = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(
                        chosenImageUri, filePathColumn, null, null, null);
                // A null or empty cursor, or one without the DATA column, leaves the path null.
                String currentPhotoPath = null;
                if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(filePathColumn[0]) != -1) {
                    currentPhotoPath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                }
                // The rotation is read from the file path found through the DATA column before the
                // cursor is closed. If that path is null, getImageRotation catches the failure
                // and returns 0.
                int rotate = getImageRotation(StreamersActivity.this, chosenImageUri, currentPhotoPath);
                if (cursor != null) {
                    cursor.close();
                }

                // Gallery banners are rotated by the EXIF angle and then scaled before upload, and
                // type "1" marks them as banners. Without scoped storage, a null path means
                // nothing is uploaded.
                if (scopedStorage) {
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), chosenImageUri);
                        ServerApi.uploadImage(this, scaleBitmap(rotateBitmap(bitmap, rotate)), "myimage.jpg", "1", bannerView, this);
                    } catch (IOException e) {
                        // ignored
                    }
                } else if (currentPhotoPath != null) {
                    bitmap = BitmapFactory.decodeFile(currentPhotoPath);
                    ServerApi.uploadImage(this, scaleBitmap(rotateBitmap(bitmap, rotate)), "myimage.jpg", "1", bannerView, this);
                }

            }
        } else if (requestCode == bannerCameraRequest) {
            // Camera banners are scaled but not rotated. The legacy branch reads image.jpg through
            // ImageFiles.readBitmap, and the scoped branch ignores any failure.
            if (resultCode == RESULT_OK) {
                if (scopedStorage) {
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), cameraImageUri);
                        ServerApi.uploadImage(this, scaleBitmap(bitmap), "myimage.jpg", "1", bannerView, this);
                    } catch (Exception e) {
                        // ignored
                    }
                } else {
                    bitmap = ImageFiles.readBitmap(Environment.getExternalStorageDirectory() + "/image.jpg");
                    ServerApi.uploadImage(this, scaleBitmap(bitmap), "myimage.jpg", "1", bannerView, this);
                }
            }
        }
    }

    /**
     * Back asks for confirmation and finishes only on OK; cancel keeps the activity open.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.exit_confirm)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_streamers);

        // Inserting Conscrypt at position 1 makes it the highest-priority security provider, so
        // later TLS and crypto lookups in the process try it first.
        Security.insertProviderAt(Conscrypt.newProvider(), 1);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Deletes a leftover my.apk from the root of external storage on each start, if one
        // exists.
        String path = Environment.getExternalStorageDirectory().toString() + "/my.apk";
        File file = new File(path);
        if (file.exists()) {
            boolean deleted = file.delete();
            if (deleted) {
                Log.e("gggg123", "deleted update file");
            }

        }

        SharedPreferences sharedPref = getSharedPreferences("yeslive", Context.MODE_PRIVATE);
        // The upgrade hint shows when "upgradeHint" is unset, because the default is true. It
        // cannot be dismissed with back.
        boolean showUpgradeHint = sharedPref.getBoolean("upgradeHint", true);
        if (showUpgradeHint) {
            DialogFragment upgradeHint = new UpgradeHintDialogFragment();
            upgradeHint.setCancelable(false);
            upgradeHint.show(getFragmentManager(), "upgradeHintFragment");
        }

        // Lets the messaging service reach this activity right away, before onResume sets the same
        // reference again.
        MyFirebaseMessagingService.streamersActivity = this;

        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        // When the token task succeeds, the token is stored in ServerApi.callToken, and the device
        // is registered with it and the saved "notify" flag. A failed task registers nothing and
        // leaves callToken unchanged.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {

                if (!task.isSuccessful()) {
                    return;
                }

                String token = task.getResult().getToken();
                ServerApi.callToken = token;
                SharedPreferences prefs = getSharedPreferences("yeslive", Context.MODE_PRIVATE);
                String androidId = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                String serialNumber = Build.SERIAL;

                // The hardware serial identifies the device unless the platform reports it as
                // UNKNOWN. In that case ANDROID_ID is used.
                if (serialNumber.equals(Build.UNKNOWN)) {
                    ServerApi.registerDevice(getApplicationContext(), ServerApi.callToken, androidId, prefs.getString("notify", "0"));
                } else {
                    ServerApi.registerDevice(getApplicationContext(), ServerApi.callToken, serialNumber, prefs.getString("notify", "0"));
                }

            }
        });


        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        ServerApi.uid = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // A missing active network and a network that is not connected both lead to the fatal
        // warning. OK there finishes the activity.
        if (netInfo != null) {
            if (!netInfo.isConnected())
                showFatalWarning(getResources().getString(R.string.no_network));
        } else {
            showFatalWarning(getResources().getString(R.string.no_network));
        }

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        streamerGrid = (GridView) findViewById(R.id.streamers);
        postRecycler = (RecyclerView) findViewById(R.id.msg_list);
        streamerRefresh = (SwipeRefreshLayout) findViewById(R.id.refresh_streamers);
        postRefresh = (SwipeRefreshLayout) findViewById(R.id.refresh_posts);
        messageRefresh = (SwipeRefreshLayout) findViewById(R.id.refresh_messages);

        messageRecycler = (RecyclerView) findViewById(R.id.posts);
        meLayout = (RelativeLayout) findViewById(R.id.layout_me);
        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        photosItem = (LinearLayout) findViewById(R.id.photos);
        recordsItem = (LinearLayout) findViewById(R.id.records);
        userItem = (LinearLayout) findViewById(R.id.user);
        logoutItem = (LinearLayout) findViewById(R.id.logout);
        agreementItem = (LinearLayout) findViewById(R.id.agreement);
        adultWarningItem = (LinearLayout) findViewById(R.id.adult_warning);
        languageItem = (LinearLayout) findViewById(R.id.language);
        chargeItem = (LinearLayout) findViewById(R.id.online_charge);
        complaintItem = (LinearLayout) findViewById(R.id.report);
        purchasePointItem = (LinearLayout) findViewById(R.id.purchase_point);
        notifyItem = (LinearLayout) findViewById(R.id.notify);
        missionItem = (LinearLayout) findViewById(R.id.mission);

        searchText = (EditText) findViewById(R.id.search);
        notifyToggle = (ToggleButton) findViewById(R.id.toggleButton);


        unreadStreamerCounter = (TextView) findViewById(R.id.unread_streamer_counter);
        unreadCounter = (TextView) findViewById(R.id.unread_counter);
        bottomNavigationBar = (BottomNavigationBar) findViewById(R.id.bottom_navigation_bar);

        currentTab = 0;
        bannerView = (ImageView) findViewById(R.id.banner);
        avatarView = (CircleImageView) findViewById(R.id.avatar);
        nicknameText = (TextView) findViewById(R.id.nickname);
        userIdText = (TextView) findViewById(R.id.user_id);
        clearButton = (ImageView) findViewById(R.id.clear);
        updatedDateText = (TextView) findViewById(R.id.updated_date);

        versionText = (TextView) findViewById(R.id.version);
        // Concatenating with "" turns ServerApi.appVersion into text.
        versionText.setText("" + ServerApi.appVersion);

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAvatarSourceDialog();
            }
        });


        SharedPreferences prefs = getSharedPreferences("yeslive", Context.MODE_PRIVATE);
        // A "notify" value of "0" means the user wants notifications. If the system has
        // notifications blocked, the preference is switched to "1" and re-registered, so it
        // matches what can actually be delivered.
        boolean notify = prefs.getString("notify", "0").equals("0");


        if (notify) {
            notifyToggle.setChecked(true);

            if (!NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled()) {
                notifyToggle.setChecked(false);
                prefs.edit().putString("notify", "1").commit();
                ServerApi.registerFcmToken(getApplicationContext(), ServerApi.callToken, "1");
            }

        } else {
            notifyToggle.setChecked(false);
        }

        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showBannerSourceDialog();

            }
        });

        postAdapter = new PostAdapter(this, postItems, null, null, false);
        postRecycler.setAdapter(postAdapter);
        postRecycler.setLayoutManager(new LinearLayoutManager(this));
        List msg = new ArrayList<>();
        messageAdapter = new MessageListAdapter(this, msg);

        // The first message load passes no refresh layout and no date view; later reloads pass
        // both.
        ServerApi.getMessageListForInit(this, messageAdapter, null, null, "");
        messageRecycler.setAdapter(messageAdapter);
        messageRecycler.setLayoutManager(new LinearLayoutManager(this));

        streamerAdapter = new StreamerAdapter(this, streamerMap, streamerList, this);

        searchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // Each keystroke re-filters the streamer grid with the full current text. Empty
                // text hides the clear button.
                streamerAdapter.getFilter().filter(s.toString());
                if (s.length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
            }
        });

        streamerRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The refresh spinner is stopped right after the request is issued,
                        // without waiting for the reply. The post feed instead passes its layout
                        // into fetchStreamerPosts.
                        ServerApi.refreshStreamerList(getApplicationContext(), streamerAdapter, currentTab, searchText.getText().toString());
                        streamerRefresh.setRefreshing(false);
                    }
                }
        );

        postRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        ServerApi.fetchStreamerPosts(
                                getApplicationContext(),
                                postAdapter,
                                postRefresh
                        );
                    }
                }
        );

        messageRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        ServerApi.getMessageListForInit(getApplicationContext(), messageAdapter, messageRefresh, updatedDateText, "");
                        messageRefresh.setRefreshing(false);
                    }
                }
        );

        // apply adapters
        streamerGrid.setAdapter(streamerAdapter);

        messageBadge.setGravity(Gravity.RIGHT);
        messageBadge.setHideOnSelect(false);
        secondaryBadge.setGravity(Gravity.RIGHT);
        secondaryBadge.setHideOnSelect(false);
        meBadge.setGravity(Gravity.RIGHT);
        meBadge.setHideOnSelect(false);

        // Item order sets the positions handled by the tab listener: 0 streamers, 1 favourites, 2
        // posts, 3 messages, 4 me.
        bottomNavigationBar.addItem(new BottomNavigationItem(R.drawable.ic_tab_streamers, R.string.tab_streamers))
                .addItem(new BottomNavigationItem(R.drawable.ic_tab_favorites, R.string.tab_favorites))
                .addItem(new BottomNavigationItem(R.drawable.ic_tab_posts_selected, R.string.tab_post_feed))
                .addItem(new BottomNavigationItem(R.drawable.ic_tab_messages, R.string.tab_messages).setBadgeItem(messageBadge))
                .addItem(new BottomNavigationItem(R.drawable.ic_tab_me, R.string.tab_me).setBadgeItem(meBadge))
                .initialise();

        //Setting listeners for tab selection events
        bottomNavigationBar.setTabSelectedListener(new BottomNavigationBar.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(int position) {

            }

            @Override
            public void onTabSelected(int position) {
                // Every tab selection refreshes points and badges, before the switch below runs.
                ServerApi.fetchPoints(getApplicationContext(), messageBadge, secondaryBadge, pointsText, StreamersActivity.this);
                switch (position) {
                    case 0:
                        streamerAdapter.updateStreamers(streamerMap, streamerList);
                        currentTab = 0;
                        MyFirebaseMessagingService.streamersRefreshPending = false;
                        streamerRefresh.setVisibility(View.VISIBLE);
                        postRefresh.setVisibility(View.GONE);
                        meLayout.setVisibility(View.GONE);
                        messageRefresh.setVisibility(View.GONE);
                        mainLayout.setVisibility(View.VISIBLE);
                        // Setting empty text fires the TextWatcher, which clears the filter and
                        // hides the clear button.
                        searchText.setText("");

                        getSupportActionBar().show();
                        versionText.setVisibility(View.GONE);

                        break;
                    case 1:

                        // Tab 1 reuses the streamer grid with the favourites list. The empty-list
                        // notice is shown when favoriteStreamerMap has no entries.
                        streamerAdapter.updateStreamers(favoriteStreamerMap, favoriteStreamerList);
                        currentTab = 1;
                        MyFirebaseMessagingService.streamersRefreshPending = false;
                        streamerRefresh.setVisibility(View.VISIBLE);
                        // mainLayout is hidden on this tab, so only the grid's refresh layout
                        // stays visible.
                        if (favoriteStreamerMap.size() == 0) {

                            showEmptyListNotice();
                        }
                        mainLayout.setVisibility(View.GONE);
                        postRefresh.setVisibility(View.GONE);
                        messageRefresh.setVisibility(View.GONE);
                        meLayout.setVisibility(View.GONE);
                        getSupportActionBar().show();
                        versionText.setVisibility(View.GONE);
                        break;
                    case 2:

                        currentTab = 2;
                        MyFirebaseMessagingService.streamersRefreshPending = false;
                        streamerRefresh.setVisibility(View.GONE);
                        postRefresh.setVisibility(View.VISIBLE);
                        mainLayout.setVisibility(View.GONE);
                        meLayout.setVisibility(View.GONE);
                        messageRefresh.setVisibility(View.GONE);
                        getSupportActionBar().show();
                        versionText.setVisibility(View.GONE);
                        break;
                    case 3:

                        currentTab = 3;
                        // Only tab 3 sets streamersRefreshPending, which MyFirebaseMessagingService reads.
                        MyFirebaseMessagingService.streamersRefreshPending = true;
                        streamerRefresh.setVisibility(View.GONE);
                        postRefresh.setVisibility(View.GONE);
                        mainLayout.setVisibility(View.GONE);
                        meLayout.setVisibility(View.GONE);
                        messageRefresh.setVisibility(View.VISIBLE);
                        getSupportActionBar().show();

                        break;
                    case 4:

                        currentTab = 4;
                        MyFirebaseMessagingService.streamersRefreshPending = false;
                        streamerRefresh.setVisibility(View.GONE);
                        postRefresh.setVisibility(View.GONE);
                        mainLayout.setVisibility(View.GONE);
                        meLayout.setVisibility(View.VISIBLE);
                        messageRefresh.setVisibility(View.GONE);
                        // The profile reloads for ANDROID_ID each time this tab opens, and the
                        // action bar is hidden only here. Each unread counter is shown when its
                        // count is above 0 and kept invisible otherwise, so the layout keeps its
                        // space.
                        ServerApi.loadMyPage(getApplicationContext(), bannerView, avatarView, infoText, nicknameText, userIdText, Settings.Secure.getString(getContentResolver(),
                                Settings.Secure.ANDROID_ID
                        ));
                        getSupportActionBar().hide();
                        versionText.setVisibility(View.GONE);
                        if (unreadStreamerCount > 0) {
                            unreadStreamerCounter.setVisibility(View.VISIBLE);
                        } else {
                            unreadStreamerCounter.setVisibility(View.INVISIBLE);
                        }

                        if (unreadCount > 0) {
                            unreadCounter.setVisibility(View.VISIBLE);
                        } else {
                            unreadCounter.setVisibility(View.INVISIBLE);
                        }
                        break;
                }
            }

            @Override
            public void onTabReselected(int position) {
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text also resets the filter through the TextWatcher; hiding the
                // button here just repeats what the watcher does.
                searchText.setText("");
                clearButton.setVisibility(View.GONE);
            }
        });


        photosItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), PurchasedPhotoActivity.class);
                startActivity(intent);
            }
        });

        recordsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), PurchaseRecordActivity.class);
                startActivity(intent);
            }
        });

        userItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ModifyUserActivity.class);
                startActivity(intent);
            }
        });

        logoutItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLogoutDialog();
            }
        });

        agreementItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The agreement dialog can be cancelled and is shown under the tag "timePicker".
                // The adult warning below cannot be cancelled.
                DialogFragment webViewDialog = new WebViewFragment();
                webViewDialog.setCancelable(true);
                webViewDialog.show(getFragmentManager(), "timePicker");
            }
        });

        adultWarningItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment adultAlert = new WebDialogFragment();
                adultAlert.setCancelable(false);
                adultAlert.show(getFragmentManager(), "adultAlertFragment");
            }
        });

        languageItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), LanguageActivity.class);
                startActivity(intent);
            }
        });

        chargeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCharge();
            }
        });

        complaintItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ComplaintActivity.class);
                startActivity(intent);
            }
        });

        purchasePointItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), PurchasePointActivity.class);
                startActivity(intent);
            }
        });

        notifyItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SharedPreferences prefs = StreamersActivity.this.getSharedPreferences("yeslive", Context.MODE_PRIVATE);

                // When the toggle is on, it is turned off and "1" is saved and registered. When it
                // is off, it turns on only if the system allows notifications; otherwise the
                // settings screen opens and nothing is saved.
                if (notifyToggle.isChecked()) {
                    prefs.edit().putString("notify", "1").commit();
                    ServerApi.registerFcmToken(getApplicationContext(), ServerApi.callToken, "1");
                    notifyToggle.setChecked(false);
                } else {
                    if (NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled()) {
                        prefs.edit().putString("notify", "0").commit();
                        ServerApi.registerFcmToken(getApplicationContext(), ServerApi.callToken, "0");
                        notifyToggle.setChecked(true);
                    } else {
                        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                        startActivity(intent);
                    }
                }
            }
        });

        missionItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), MissionActivity.class);
                startActivity(intent);
            }
        });

        nicknameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ModifyUserActivity.class);
                // The "edit" extra of 1 marks this entry apart from the user item, which opens the
                // same screen without it.
                intent.putExtra("edit", 1);
                startActivity(intent);
            }
        });

        if (getIntent().hasExtra("isnotify")) {
            // A notification launch selects the messages tab, which runs the tab listener.
            // Messages are then loaded with the "isnotify" value.
            bottomNavigationBar.selectTab(3);
            ServerApi.getMessageListForInit(getBaseContext(), messageAdapter, messageRefresh, updatedDateText, getIntent().getStringExtra("isnotify"));
        }

        if (getIntent().hasExtra("streameronline") && getIntent().getStringExtra("streameronline").length() > 0) {
            try {

                // The "streameronline" extra must be JSON with a "puber_id" key. A parse failure
                // is printed and the streamer's post is not opened.
                JSONObject jo = new JSONObject(getIntent().getStringExtra("streameronline"));
                ServerApi.openStreamerPostFromNotify(StreamersActivity.this, jo.getString("puber_id"));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // The first launch asks through askNotificationPermission. Later launches only remind the
        // user when the system blocks notifications.
        if (sharedPref.getInt("asknotify", 0) == 0) {
            askNotificationPermission();

        } else {
            if (!NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled()) {
                showEnableNotificationDialog();
            }
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_streamers, menu);
        this.menu = menu;
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.ic_launcher_round);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setTitle("Yes! Live");

        // Item 0 and item 1 use the same action layout and view id. Item 0 shows the user's name,
        // and item 1 becomes the points display.
        MenuItem actionItem = menu.getItem(0);
        actionItem.setActionView(R.layout.action_name_text);

        TextView nameText = (TextView) actionItem.getActionView().findViewById(R.id.my_invite_code);

        ServerApi.loadMyName(this, nameText);

        nameText.setOnClickListener(

                new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                   }

        );

        actionItem = menu.getItem(1);
        actionItem.setActionView(R.layout.action_name_text);

        // pointsText is assigned only here, so it is null until the options menu has been created.
        pointsText = (TextView) actionItem.getActionView().findViewById(R.id.my_invite_code);
        Drawable img = getResources().getDrawable(R.drawable.ic_points);
        pointsText.setCompoundDrawablePadding(4);
        pointsText.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);

        ServerApi.fetchPoints(StreamersActivity.this, messageBadge, secondaryBadge, pointsText, StreamersActivity.this);

        pointsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCharge();
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the two maps are cleared; the static lists keep their entries across activity
        // instances.
        streamerMap.clear();
        favoriteStreamerMap.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the reference lets the messaging service tell that this activity is not in the
        // foreground.
        MyFirebaseMessagingService.streamersActivity = null;

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume re-runs the update check, the mission count, the post and streamer fetches,
        // and the profile, name and point loads. This keeps every tab current after returning from
        // another screen.
        ServerApi.checkUpdateForStreamers(this, this);
        ServerApi.countCompletedMissions(this, this, meBadge);


        MyFirebaseMessagingService.streamersActivity = this;
        // Messages are reloaded here only when the messages tab is current.
        if (currentTab == 3) {
            ServerApi.getMessageListForInit(getBaseContext(), messageAdapter, messageRefresh, updatedDateText, "");
        }
        if (pendingMessageFlag.equals("0")) {
            pendingMessageFlag = "";
            showMessage(pendingMessage);
        }
        ServerApi.fetchStreamerPosts(
                this,
                postAdapter,
                null
        );
        ServerApi.fetchStreamerList(this, streamerAdapter, searchText.getText().toString(), currentTab);

        ServerApi.loadMyPage(this, bannerView, avatarView, infoText, nicknameText, userIdText, Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID
        ));

        ServerApi.fetchHougongIds(getApplicationContext());
        if (searchText.getText().length() > 0) {
            clearButton.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.GONE);
        }

        // If the system blocks notifications, the saved preference is forced to "1" and
        // re-registered, even if the user had turned it on.
        if (!NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled()) {
            notifyToggle.setChecked(false);
            getSharedPreferences("yeslive", Context.MODE_PRIVATE).edit().putString("notify", "1").commit();
            ServerApi.registerFcmToken(getApplicationContext(), ServerApi.callToken, "1");
        }

        // menu is null before onCreateOptionsMenu, and the name and points are skipped then. Item
        // 0 gets a fresh action view, so the name is reloaded into the new TextView.
        if (menu != null) {
            MenuItem actionItem = menu.getItem(0);
            actionItem.setActionView(R.layout.action_name_text);
            TextView nameText = (TextView) actionItem.getActionView().findViewById(R.id.my_invite_code);
            ServerApi.fetchPoints(StreamersActivity.this, messageBadge, secondaryBadge, pointsText, StreamersActivity.this);
            ServerApi.loadMyName(this, nameText);
        }

        if (pendingNoticeCode == 1) {
            pendingNoticeCode = 0;
            showMessage(getResources().getString(R.string.call_ended));
        }

        if (pendingNoticeCode == 2) {
            pendingNoticeCode = 0;
            showMessage(getResources().getString(R.string.call_no_video));
        }

        if (pendingNoticeCode == 3) {
            pendingNoticeCode = 0;
            showMessage(getResources().getString(R.string.streamer_in_private));
        }

        if (pendingNoticeCode == 4) {
            pendingNoticeCode = 0;
            showMessage(getResources().getString(R.string.streamer_busy_try_later));
        }

        if (pendingNoticeCode == 5) {
            pendingNoticeCode = 0;
            showMessage(getResources().getString(R.string.call_interrupted));
        }

        if (pendingNoticeCode == 6) {
            pendingNoticeCode = 0;
            showMessage(getResources().getString(R.string.duplicate_login));
        }

        if (pendingNoticeCode == 7) {
            pendingNoticeCode = 0;
            showMessage(getResources().getString(R.string.call_no_answer));
        }

        if (pendingNoticeCode == 8) {
            pendingNoticeCode = 0;
            showMessage(getResources().getString(R.string.room_open_failed));
        }

        if (pendingNoticeCode == 9) {
            pendingNoticeCode = 0;
            showMessage(getResources().getString(R.string.login_required));
        }
        if (pendingNoticeCode == 10) {
            pendingNoticeCode = 0;
            showMessage(getResources().getString(R.string.login_required));
        }

    }

    public void refreshPoints() {
        ServerApi.fetchPoints(this, messageBadge, secondaryBadge, pointsText, StreamersActivity.this);
    }

    public void refreshMessages() {
        ServerApi.getMessageListForInit(getBaseContext(), messageAdapter, messageRefresh, updatedDateText, "");
    }

    /**
     * The message and button come from literal resource ids. OK resets both CallState times,
     * removes the saved "token" preference and opens a web page. The redirect argument is not
     * read.
     */
    public void showRestartDialog(String redirect) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(2131951721)
                .setCancelable(false)
                .setPositiveButton(2131951997, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        CallState.callStartTime = 0;
                        CallState.callEndTime = 0;
                        getSharedPreferences("yeslive", Context.MODE_PRIVATE).edit().remove("token").commit();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-host.example/app/"));
                        startActivity(intent);
                    }

                });
        final AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Single-button notice built from the call_not_started string.
     */
    public void showInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.call_not_started)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }

                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The shorter side is scaled to 500 px and the aspect ratio is kept. 1000x2000 is portrait and
     * becomes 500x1000, and 3000x2000 becomes 750x500. A square image goes to the else branch and
     * becomes 500x500.
     */
    public Bitmap scaleBitmap(Bitmap bitmap) {

        if (bitmap.getHeight() > bitmap.getWidth()) {
            bitmap = Bitmap.createScaledBitmap(bitmap, 500, (int) (500 * ((double) bitmap.getHeight() / bitmap.getWidth())), false);
        } else {
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (500 * ((double) bitmap.getWidth() / bitmap.getHeight())), 500, false);
        }

        return bitmap;
    }

    /**
     * Rotates the whole bitmap about its origin with filtering. For 90 or 270 degrees the result
     * swaps width and height, and an angle of 0 gives an unrotated bitmap.
     */
    public Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.setRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Callers set this after a price lookup, and confirmOnlineCall and startOfflineCall read the
     * stored value later.
     */
    public void setOnlineCallPrice(double price) {
        onlineCallPrice = price;
    }

    /**
     * Read by confirmOfflineCall and startOfflineCall.
     */
    public void setOfflineCallPrice(double price) {
        offlineCallPrice = price;
    }


}
