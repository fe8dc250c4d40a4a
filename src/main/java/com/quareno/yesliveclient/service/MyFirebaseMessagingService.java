/*
 * Receives Firebase Cloud Messaging pushes and turns them into system notifications and live
 * screen refreshes. onMessageReceived first restores the saved cookie into ServerApi, then
 * branches on the data payload's action. For sms and puberOnlineFCM it posts a notification only
 * when isAppInBackground reports the app is not in the foreground; ad always posts one with a
 * downloaded large icon; a payload without an action always posts a plain one. Every notification
 * opens Login1Activity on tap. The static fields share state with the rest of the app: open
 * activities to refresh, a pending-refresh flag, and the ids posted under each key.
 */
package com.quareno.yesliveclient.service;

import network.ServerApi;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.quareno.yesliveclient.Login1Activity;
import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.StreamRoomActivityHougong;
import com.quareno.yesliveclient.StreamersActivity;
import com.quareno.yesliveclient.fragments.MessageDetailActivity;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Read in the sms branch; when true, the streamers screen also reloads its message list. This
     * file only reads it and never writes it.
     */
    public static boolean streamersRefreshPending = false;
    /**
     * Reassigned from getSystemService on each notification, so it stays null until the first
     * notification is shown.
     */
    public static NotificationManager notificationManager;
    /**
     * Raw map from a message key (the msg_id field, or "0" for ads) to a List of Integer
     * notification ids posted under that key. A repeated key appends to its list rather than
     * replacing it. A missing msg_id gives a null key, which HashMap accepts.
     */
    public static Map notificationIdsByKey = new HashMap();
    /**
     * The next three hold live activity references. Each is null-checked before use, so a null one
     * just skips that refresh.
     */
    public static MessageDetailActivity messageDetailActivity;
    public static StreamersActivity streamersActivity;
    public static StreamRoomActivityHougong streamRoomActivity;

    /**
     * Returns true unless the app's process is found at IMPORTANCE_FOREGROUND. Starting from true
     * means any exception, such as a null process list, is treated as background.
     */
    private boolean isAppInBackground(Context context) {
        boolean isInBackground = true;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
                for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                    // Only foreground processes count.
                    if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        // pkgList covers every package running in a shared process, so the app's
                        // own package name is matched against each entry.
                        for (String pkg : processInfo.pkgList) {
                            if (pkg.equals(context.getPackageName())) {
                                isInBackground = false;
                            }
                        }
                    }
                }
            } else {
                // From Android 10 the running tasks are only the app's own, in the background too, so
                // the importance of the app's own process decides whether it counts as foreground.
                ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
                ActivityManager.getMyMemoryState(processInfo);
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                    isInBackground = false;
            }
        } catch (Exception ex) {
        }

        return isInBackground;
    }

    private void logError(String message) {
        // Called only from onNewToken, so the token also appears under this tag.
        Log.e("gggg1234", message);
    }

    /**
     * Posts one notification with the given title and body, records its id under key, and makes a
     * tap start intent. showImageNotification repeats these steps and adds a large icon.
     */
    private void showNotification(Context context, String title, String body, String key, Intent intent) {
        String CHANNEL_ID = getString(R.string.str_default_notification_channel_id);
        // CLEAR_TOP makes a tap bring an existing instance of the target activity forward and
        // remove the activities above it, instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The clock's millisecond value cast to int keeps only its low 32 bits, e.g. 4,294,967,297
        // becomes 1. The same number also serves as the PendingIntent request code. Two
        // notifications posted in the same millisecond share an id, so the later one replaces the
        // earlier.
        int notificationId = (int) System.currentTimeMillis();
        if (notificationIdsByKey.containsKey(key)) {
            List ids = (List) notificationIdsByKey.get(key);
            ids.add(notificationId);
            notificationIdsByKey.put(key, ids);
        } else {
            List ids = new ArrayList();
            ids.add(notificationId);
            notificationIdsByKey.put(key, ids);
        }


        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel;
            // An existing channel is reused so that re-registering it keeps the settings already
            // stored. createNotificationChannel on an existing id does not change that channel's
            // importance.
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                channel = new NotificationChannel(CHANNEL_ID, "yeslive", NotificationManager.IMPORTANCE_HIGH);
            }else {
                channel = notificationManager.getNotificationChannel(CHANNEL_ID);
            }
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }
        PendingIntent resultPendingIntent = null;
        // From Android 12 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
        // there. FLAG_UPDATE_CURRENT replaces the extras of a matching earlier PendingIntent with
        // this intent's extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            resultPendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            resultPendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setContentIntent(resultPendingIntent);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(intent);
        PendingIntent pendingIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Extras are ignored when matching PendingIntents, so each notification's own id is the
            // request code: its PendingIntent keeps its own payload.
            pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // This replaces the content intent already set on the builder. Both PendingIntents come
        // from identical arguments, so a tap behaves the same either way.
        notificationBuilder.setContentIntent(pendingIntent);
        // Posting under an id that is already shown updates that notification in place instead of
        // adding another.
        notificationManager.notify(notificationId /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Performs the same steps as showNotification, and also shows the image at imageURL as the
     * large icon.
     */
    private void showImageNotification(Context context, String title, String body, String key, Intent intent, String imageURL) {
        String CHANNEL_ID = getString(R.string.str_default_notification_channel_id);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is recorded in notificationIdsByKey before the download, so it stays recorded
        // even when the download fails and nothing is posted.
        int notificationId = (int) System.currentTimeMillis();
        if (notificationIdsByKey.containsKey(key)) {
            List ids = (List) notificationIdsByKey.get(key);
            ids.add(notificationId);
            notificationIdsByKey.put(key, ids);
        } else {
            List ids = new ArrayList();
            ids.add(notificationId);
            notificationIdsByKey.put(key, ids);
        }


        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel;
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                channel = new NotificationChannel(CHANNEL_ID, "yeslive", NotificationManager.IMPORTANCE_HIGH);
            }else {
                channel = notificationManager.getNotificationChannel(CHANNEL_ID);
            }
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }
        PendingIntent resultPendingIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            resultPendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            resultPendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        try {
            URL url = new URL(imageURL);
            // The image downloads on the calling thread. FCM delivers onMessageReceived off the
            // main thread, so the network call is permitted, but the notification waits until the
            // image arrives. If BitmapFactory cannot decode the data it returns null, and the
            // notification shows without a large icon.
            Bitmap finalBitmap = BitmapFactory.decodeStream(url.openConnection().getInputStream());
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setLargeIcon(finalBitmap)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                    .setContentIntent(resultPendingIntent);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(intent);
            PendingIntent pendingIntent = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            notificationBuilder.setContentIntent(pendingIntent);
            notificationManager.notify(notificationId /* ID of notification */, notificationBuilder.build());

        } catch (IOException e) {
            System.out.println(e);
        }

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Gson gson = new Gson();

        if (remoteMessage.getNotification() != null) {
            Log.e("MyFirebaseMsgService", "From1:  :" + remoteMessage.getNotification().getBody());
        }

        // The cookie is restored from preferences before any ServerApi call, so getAppbadgeValue
        // below runs with it. A cookie that was never saved becomes the empty string.
        SharedPreferences pref = getSharedPreferences("yeslive", MODE_PRIVATE);
        ServerApi.cookie = pref.getString("cookies", "");
        if (remoteMessage.getNotification() != null && remoteMessage.getNotification().getImageUrl() != null) {
            Log.e("qqqq0", remoteMessage.getNotification().getImageUrl().toString());
            Log.e("qqqq1", remoteMessage.getNotification().getImageUrl().getPath());
        }

        Log.e("MyFirebaseMsgService", "From2:  :" + gson.toJson(remoteMessage.getData()));
        // Each action is tested by its own if, so at most one branch matches a given action value.
        // An action that none of them names posts nothing.
        if (remoteMessage.getData().containsKey("action")) {
            if (remoteMessage.getData().get("action").equals("sms")) {
                // sms posts a notification only while the app is in the background, but the
                // open-screen refreshes below run either way.
                if (isAppInBackground(this)) {
                    Intent intent = new Intent(this, Login1Activity.class);
                    // The whole data map goes along as JSON under isnotify, for Login1Activity to
                    // read after the tap.
                    intent.putExtra("isnotify", gson.toJson(remoteMessage.getData()));
                    ServerApi.getAppbadgeValue(this, this, null);
                    showNotification(this, remoteMessage.getData().get("title"), remoteMessage.getData().get("body"), remoteMessage.getData().get("msg_id"), intent);
                }
                if (messageDetailActivity != null) {
                    messageDetailActivity.refreshData();
                }
                if (streamersActivity != null) {
                    streamersActivity.refreshPoints();
                    // The message list is reloaded only while the messages tab is open, which
                    // sets streamersRefreshPending.
                    if (streamersRefreshPending) {
                        streamersActivity.refreshMessages();
                    }
                }

            }
            if (remoteMessage.getData().get("action").equals("puberOnlineFCM")) {
                if (isAppInBackground(this)) {
                    Intent intent = new Intent(this, Login1Activity.class);
                    // Works like sms, but the payload travels under streameronline and no open
                    // screen is refreshed.
                    intent.putExtra("streameronline", gson.toJson(remoteMessage.getData()));
                    ServerApi.getAppbadgeValue(this, this, null);
                    showNotification(this, remoteMessage.getData().get("title"), remoteMessage.getData().get("body"), remoteMessage.getData().get("msg_id"), intent);
                }
            }
            if (remoteMessage.getData().get("action").equals("ad")) {
                Intent intent = new Intent(this, Login1Activity.class);
                ServerApi.getAppbadgeValue(this, this, null);
                // ad reads the title, body and image URL from the notification part of the
                // message, not the data map, and notifies even while the app is in the foreground.
                // All ads share key "0", so their ids collect in one list.
                showImageNotification(this, remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody() , "0", intent, remoteMessage.getNotification().getImageUrl().toString());
            }

        } else {

            // Without an action, the notification is posted whatever the app's state, and no extra
            // is attached to the intent.
            Intent intent = new Intent(this, Login1Activity.class);
            ServerApi.getAppbadgeValue(this, this, null);
            showNotification(this, remoteMessage.getData().get("title"), remoteMessage.getData().get("body"), remoteMessage.getData().get("msg_id"), intent);
        }

    }

    @Override
    public void onNewToken(String token) {
        // The token is only logged, under two tags; nothing here sends it to a server.
        Log.d("MyFirebaseMsgService", "Refreshed token: " + token);
        logError(token);
    }
}
