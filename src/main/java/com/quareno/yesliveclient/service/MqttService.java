/*
 * Runs a foreground service that holds an MQTT connection for offline-call answers. onStartCommand
 * shows the foreground notification and derives the call topic from ServerApi.myId. It takes the
 * current time in milliseconds as the client id, then initClient replaces any earlier client and
 * connects. It connects with a clean session, automatic reconnect and a last-will message on the
 * call topic. On connection, the topic is subscribed at QoS 1. messageArrived reads each JSON
 * message whose kind is offlineCallAns and drives whichever offline phone or video call activity
 * instance exists.
 */
package com.quareno.yesliveclient.service;

import network.ServerApi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.fragments.OfflinePhoneCallActivity;
import com.quareno.yesliveclient.fragments.OfflineVideoCallActivity;

import java.util.Date;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttService extends Service {

    public static final String TAG = MqttService.class.getSimpleName();
    /**
     * Static, so the client outlives a single service instance; initClient disconnects and
     * unregisters it before making a new one.
     */
    private static MqttAndroidClient client;
    private MqttConnectOptions connectOptions;
    /**
     * Kept so connectComplete can tell whether the first connect attempt failed.
     */
    private IMqttToken connectToken;
    public static String brokerUri = "tcp://stream.example:1883";
    public static String username = "MQTT_USERNAME";
    public static String password = "MQTT_PASSWORD";
    /**
     * Used both as the MQTT client id and inside the last-will payload.
     */
    private String terminalId = "call/1/2";
    private static String callTopic = "call/1/2";
    public static NotificationManager notificationManager = null;

    private IMqttActionListener connectListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken iMqttToken) {

            // The token argument is never read, which lets connectComplete call this with null.
            Log.e(TAG, "连接成功 ");
            try {

                // QoS 1 asks the broker for at-least-once delivery of call messages.
                client.subscribe(callTopic, 1);
            } catch (MqttException e) {

                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(IMqttToken iMqttToken, Throwable throwable) {

            throwable.printStackTrace();
        }
    };

    private MqttCallbackExtended callback = new MqttCallbackExtended() {
        @Override
        public void connectComplete(boolean reconnect, String serverURI) {

            // A clean session loses its subscription: an automatic reconnect subscribes again, and so does a
            // connect after a failed first one (once a network comes up), of which the connect listener hears nothing.
            if (reconnect || connectToken.getException() != null) {

                connectListener.onSuccess(null);
            }
        }

        @Override
        public void connectionLost(Throwable throwable) {


        }

        @Override
        public void messageArrived(String topic, MqttMessage mqttMessage) throws JSONException {

            // Payload bytes are decoded with the platform default charset, which is UTF-8 on
            // Android.
            String params = new String(mqttMessage.getPayload());
            Log.e("messageArrived",params);
            JSONObject jsonObject = new JSONObject(params);
            // A payload without "kind", or an offlineCallAns without "accept", makes getString
            // throw JSONException, which propagates out of this method.
            if (jsonObject.getString("kind").equals("offlineCallAns")) {

                // Only "1" and "0" are acted on; any other accept value is ignored. Both activity
                // types are handled when both instances exist.
                if (jsonObject.getString("accept").equals("1")) {

                    if (OfflinePhoneCallActivity.getInstance() != null) {

                        OfflinePhoneCallActivity.getInstance().sendOfflineAnswer();
                        OfflinePhoneCallActivity.getInstance().startSessions();
                        OfflinePhoneCallActivity.getInstance().setCallAnswered(true);
                    }
                    if (OfflineVideoCallActivity.getInstance() != null) {

                        OfflineVideoCallActivity.getInstance().acceptOfflineAnswer();
                        OfflineVideoCallActivity.getInstance().startCallFlow();
                        OfflineVideoCallActivity.getInstance().setCallAnswered(true);
                    }
                } else if (jsonObject.getString("accept").equals("0")) {

                    // A declined call still sends or accepts the offline answer before the
                    // activity closes.
                    if (OfflinePhoneCallActivity.getInstance() != null) {

                        OfflinePhoneCallActivity.getInstance().sendOfflineAnswer();
                        OfflinePhoneCallActivity.getInstance().closeActivity();
                    }
                    if (OfflineVideoCallActivity.getInstance() != null) {

                        OfflineVideoCallActivity.getInstance().acceptOfflineAnswer();
                        OfflineVideoCallActivity.getInstance().finishActivity();
                    }
                }
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

        }
    };

    @Override
    public void onDestroy() {

        try {

            client.disconnect();
        } catch (MqttException e) {

            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        showForegroundNotification(this, "歡迎使用stream.example", "歡迎使用stream.example");
        Log.e("onStartCommand","call/1/" + ServerApi.myId);
        // The topic must be set before initClient, which reads it for the last-will topic. For
        // example, myId 42 gives "call/1/42".
        setCallTopic("call/1/" + ServerApi.myId);
        // A new time-based id on each start keeps successive clients from sharing a client id.
        setTerminalId("" + (new Date().getTime()));
        initClient();
        return super.onStartCommand(intent, flags, startId);
    }

    private void initClient() {

        if (client != null) { // a repeated start lets the previous client go first

            try {

                client.disconnect();
            } catch (Exception e) {

                e.printStackTrace();
            }
            client.unregisterResources();
        }
        client = new MqttAndroidClient(MqttService.this, brokerUri, terminalId);
        client.setCallback(callback);
        connectOptions = new MqttConnectOptions();
        // With a clean session, the broker keeps no subscriptions between connections, so
        // connectComplete must subscribe again.
        connectOptions.setCleanSession(true);
        // Connection timeout is 10 seconds and keep-alive is 20 seconds.
        connectOptions.setConnectionTimeout(10);
        connectOptions.setKeepAliveInterval(20);
        connectOptions.setAutomaticReconnect(true);
        connectOptions.setUserName(username);
        connectOptions.setPassword(password.toCharArray());

        // The broker publishes this JSON, naming the terminal id, on the call topic if the client
        // drops without disconnecting. It uses QoS 0 and is not retained.
        String lastWillMessage = "{\"terminal_uid\":\"" + terminalId + "\"}";
        String lastWillTopic = callTopic;

        if (!lastWillMessage.equals("") || !lastWillTopic.equals("")) {

            try {

                connectOptions.setWill(lastWillTopic, lastWillMessage.getBytes(), 0, false);
            } catch (Exception e) {

                Log.e(TAG, "Exception Occured", e);
                // A failure to set the will reports through the listener and skips connecting
                // altogether.
                connectListener.onFailure(null, e);
                return;
            }
        }
        connect();
    }

    private void connect() {

        // Without a network the client is still handed to Paho's service, which connects it when one comes up.
        if (!client.isConnected()) {

            try {

                // The connect is asynchronous; connectListener hears the outcome of this first
                // attempt only.
                connectToken = client.connect(connectOptions, null, connectListener);
            } catch (MqttException e) {

                e.printStackTrace();
            }
        }
    }

    private boolean isNetworkAvailable() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {

            String name = info.getTypeName();
            Log.e(TAG, "MQTT当前网络名称：" + name);
            return true;
        } else {

            Log.e(TAG, "MQTT 没有可用网络");

            return false;
        }
    }

    public static void setCallTopic(String mCallTopic) { //设置Topic

        callTopic = mCallTopic;
    }

    public void setTerminalId(String mTerminalId) {

        terminalId = mTerminalId;
    }

    private void showForegroundNotification(Context context, String title, String details) {

        // Stored in a public static field, so other code can reach the manager after the service
        // starts.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //Android O 需要设置 channel

            // Reuses the "offlinecall" channel if it exists; otherwise creates it at low
            // importance.
            NotificationChannel channel = notificationManager.getNotificationChannel("offlinecall") == null
                    ? new NotificationChannel("offlinecall", "離線電話通知", NotificationManager.IMPORTANCE_LOW) :
                    notificationManager.getNotificationChannel("offlinecall");
            notificationManager.createNotificationChannel(channel);
        }
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        Notification notification = new NotificationCompat.Builder(context, "offlinecall")
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(title)
                .setContentText(details)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .getNotification();
        // A fixed id means each start replaces the same ongoing notification instead of adding a
        // new one.
        int id = 9453;
        startForeground(id, notification);
    }

}
