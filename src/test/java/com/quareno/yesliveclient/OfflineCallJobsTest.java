package com.quareno.yesliveclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.app.AlertDialog;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.quareno.yesliveclient.domain.Streamer;
import com.quareno.yesliveclient.fragments.MessageDetailActivity;
import com.quareno.yesliveclient.fragments.OfflinePhoneCallActivity;
import com.quareno.yesliveclient.fragments.OfflineVideoCallActivity;
import com.quareno.yesliveclient.service.HeadsetMonitoringService;
import com.quareno.yesliveclient.service.MqttService;

import app.stream.LegacyJanusController;

import java.time.Duration;
import java.util.Map;

import network.ServerApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import server.StubServer;

/** Job 23: an offline voice call from the streamer page and a video call from the list, answered over MQTT from the stand-in's broker, talked and hung up with its cost settled. */
@RunWith(RobolectricTestRunner.class)
public class OfflineCallJobsTest {
    /**
     * alice's id is "501" and she starts with 500 points. The balance checks count from that 500.
     */
    static final String USER = "alice@example.com";
    private StubServer server;
    private ServiceController<MqttService> mqtt;
    private ServiceController<org.eclipse.paho.android.service.MqttService> paho;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        StubSettings.pointAt(server);
        HougongRoomJobsTest.signIn(server, USER, "alice-pass");
        // Matches alice's account id on the server.
        ServerApi.myId = "501";
        // Every MediaPlayer source reports 600000 ms (ten minutes) long and prepares with no
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Paho's MqttAndroidClient binds its own service; Robolectric hands it the binder of a built one.
        paho = Robolectric.buildService(org.eclipse.paho.android.service.MqttService.class).create();
        // Without this binder, Paho's bindService finds no service and its client never connects.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), org.eclipse.paho.android.service.MqttService.class),
                paho.get().onBind(new Intent()));
    }

    @After
    public void stopServer() {
        // Only the tests that start the app's MQTT service set this field.
        if (mqtt != null) mqtt.destroy();
        paho.destroy();
        // The streamer map is static and would carry Lena into the next test.
        StreamersActivity.streamerMap.clear();
        // A finished call screen is not destroyed here, so its static instance would take the next test's answer.
        ReflectionHelpers.setStaticField(OfflinePhoneCallActivity.class, "instance", null);
        ReflectionHelpers.setStaticField(OfflineVideoCallActivity.class, "instance", null);
        server.stop();
    }

    @Test
    public void voiceCallAnsweredOverMqttThenHungUp() {
        listLena();
        // What the streamer page's call confirm does (sendStreamerInfo): ask for the offline voice call.
        ServerApi.startOfflineCall(RuntimeEnvironment.getApplication(), ServerApi.myId, server.baseUrl() + "/photo/s2.jpg",
                "2", "1", "1", "Lena", null, "1");
        OfflinePhoneCallActivity call = (OfflinePhoneCallActivity) AppRun.next();
        assertEquals("ringing", server.callState(USER));
        // The service the call screen starts (Robolectric only records the start): it subscribes to call/1/<myId>.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MqttService.class.getName(), started.getComponent().getClassName());
        mqtt = Robolectric.buildService(MqttService.class, started).create().startCommand(0, 1);
        // Lena takes calls (stub-data acceptCall "1"): the stand-in answers on the topic once the app subscribes.
        // The app takes the answer (code 57 marks it answered) and opens the call socket.
        AppRun.until(() -> "answered".equals(server.callState(USER)));
        // Both Janus sessions start 2 s later; the streamer's stream renders, the app sends StreamReady and talks.
        AppRun.until(() -> "talking".equals(server.callState(USER)));
        AppRun.until(() -> call.findViewById(R.id.tv_timerInfo).getVisibility() == View.VISIBLE);
        AppRun.until(() -> server.callCost(USER) > 0);
        // The service's start command comes again: the MQTT client it makes replaces the first, whose binding is let go.
        mqtt.startCommand(0, 2);
        // After the second start only one Paho binding may remain. Two would mean the first
        // client's binding was kept.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().stream()
                .filter(c -> c.getClass().getName().startsWith("org.eclipse.paho")).count());
        call.findViewById(R.id.btn_speakerIO).performClick();
        assertTrue(((AudioManager) call.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        // anim_loading is the hang-up control on the voice call screen.
        call.findViewById(R.id.anim_loading).performClick();
        AppRun.until(() -> "ended".equals(server.callState(USER)));
        assertTrue(call.isFinishing());
        // The hang-up's stopMemberStream settles the call: what it cost is off the balance.
        assertEquals(500 - server.callCost(USER), server.points(USER), 0.001);
    }

    @Test
    public void videoCallFromTheListTalksWithCameraAndMuteUntilAPhoneCall() {
        RuntimeEnvironment.getApplication().getSharedPreferences("yeslive", Context.MODE_PRIVATE).edit()
                .putInt("asknotify", 1).putBoolean("upgradeHint", false).commit();
        StreamersActivity main = Robolectric.buildActivity(StreamersActivity.class).setup().get();
        Streamer lena = AppRun.until(() -> (Streamer) StreamersActivity.streamerMap.get("2"));
        // The tile's call animation: the call-type dialog, "offline call" (video), then its confirm.
        main.showCallTypeDialog(lena);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        OfflineVideoCallActivity call = (OfflineVideoCallActivity) AppRun.next();
        assertEquals("ringing", server.callState(USER));
        // Other started services are taken and skipped. Only the MqttService start ends the wait,
        // since a null keeps it going.
        Intent started = AppRun.until(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            return next == null || MqttService.class.getName().equals(next.getComponent().getClassName()) ? next : null;
        });
        mqtt = Robolectric.buildService(MqttService.class, started).create().startCommand(0, 1);
        AppRun.until(() -> "talking".equals(server.callState(USER)));
        AppRun.until(() -> call.findViewById(R.id.timer).getVisibility() == View.VISIBLE);

        // The camera button shows the own camera (MemberStreamResume); the mic button mutes the call's audio.
        call.findViewById(R.id.pause_btn).performClick();
        assertEquals(View.VISIBLE, call.findViewById(R.id.localView).getVisibility());
        call.findViewById(R.id.mute_icon).performClick();
        // Muting disables the first audio track of the shared media stream.
        assertFalse(LegacyJanusController.mediaStream.audioTracks.get(0).enabled());

        AppRun.until(() -> server.callCost(USER) > 0);
        // A phone call taken meanwhile ends it: the manifest's CallReceiver hears the phone ring, then answered.
        for (String state : new String[] {TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK}) {
            // Ringing comes before off-hook, the order in which a real call is taken.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "0912000002"));
        }
        AppRun.until(() -> "ended".equals(server.callState(USER)));
        assertTrue(call.isFinishing());
        assertEquals(500 - server.callCost(USER), server.points(USER), 0.001);
        // The call's timer stops with it.
        String time = ((TextView) call.findViewById(R.id.timer)).getText().toString();
        // Three more seconds pass; an unchanged text shows the timer stopped with the call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(time, ((TextView) call.findViewById(R.id.timer)).getText().toString());
    }

    @Test
    public void videoCallEndsWhenTheAccountSignsInElsewhere() {
        listLena();
        // The last argument picks the screen: "0" opens the video call and "1" the voice call.
        ServerApi.startOfflineCall(RuntimeEnvironment.getApplication(), ServerApi.myId, "", "2", "1", "1", "Lena", null, "0");
        OfflineVideoCallActivity call = (OfflineVideoCallActivity) AppRun.next();
        mqtt = Robolectric.buildService(MqttService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        AppRun.until(() -> "talking".equals(server.callState(USER)));
        // The same account enters Lena's room from elsewhere: the stand-in closes the call's socket with "重複登入".
        okhttp3.WebSocket other = new okhttp3.OkHttpClient().newWebSocket(
                new okhttp3.Request.Builder().url(server.liveRoomSocketUrl()).build(), new okhttp3.WebSocketListener() {});
        // Entering the room with the same token is what makes the server close the call's socket.
        other.send("{\"code\":\"ViewerVerify\",\"PortraitStatus\":1,\"room\":2,\"token\":\"" + ServerApi.token + "\"}");
        AppRun.until(call::isFinishing);
        // Notice 6 is left for the main screen when the call ends this way.
        assertEquals(6, StreamersActivity.pendingNoticeCode);
        other.close(1000, null);
    }

    @Test
    public void voiceCallFromTheChatRefusedClosesTheScreenUncharged() {
        // "0" makes Lena refuse; "" (used further down) leaves the call unanswered.
        server.setStreamerAnswers("2", "0", null);
        // The chat is opened from the main screen, whose streamer list the call reads.
        listLena();
        Intent chat = new Intent().putExtra("room", "2").putExtra("username", "Lena").putExtra("pic", "")
                .putExtra("mute", "0").putExtra("block", "0");
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, chat).setup().get();
        // The call buttons take the streamer's call settings (code 44) before they call.
        View audio = detail.findViewById(R.id.audioButton);
        // The button gets its listener only once the call settings have arrived.
        AppRun.until(() -> audio.hasOnClickListeners());
        audio.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        OfflinePhoneCallActivity call = (OfflinePhoneCallActivity) AppRun.next();
        // The service starts while the device reports no network: its client is handed to Paho all the same.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // Cleared so a code left earlier cannot pass for this call's outcome.
        StreamersActivity.pendingNoticeCode = 0;
        mqtt = Robolectric.buildService(MqttService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        // Lena refuses over MQTT: the app acknowledges it (code 57) and the call screen closes.
        AppRun.until(() -> "ended".equals(server.callState(USER)));
        AppRun.until(call::isFinishing);
        // The balance is still 500: a refused call is not charged.
        assertEquals(500, server.points(USER), 0.001);
        assertEquals(0, StreamersActivity.pendingNoticeCode);   // closed by the answer, not by the 45 s no-answer timeout (7)
    }

    @Test
    public void callAnswerArrivesAfterTheBrokerCameBack() throws Exception {
        mqtt = Robolectric.buildService(MqttService.class).create().startCommand(0, 1);
        org.eclipse.paho.android.service.MqttAndroidClient client = ReflectionHelpers.getStaticField(MqttService.class, "client");
        AppRun.until(client::isConnected);
        // The broker (with the whole stand-in) goes away and comes back on its port while the service runs.
        int broker = server.mqttPort();
        server.stop();
        restartServer(broker);
        // The running service's client reconnected and listens again.
        refusedCallClosesBeforeTheTimeout();
    }

    @Test
    public void callAnswerArrivesOnceANetworkComesUpAfterAFailedFirstConnect() throws Exception {
        // The service starts with no network and no broker in reach: its first connect fails.
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        int broker = server.mqttPort();
        server.stop();
        mqtt = Robolectric.buildService(MqttService.class).create().startCommand(0, 1);
        paho.startCommand(0, 1);   // Paho's service watches the network from its start command on
        // Waits until Paho holds the connection and its first attempt has ended (failed), so the
        // later connect is a reconnect.
        Map<?, ?> connections = ReflectionHelpers.getField(paho.get(), "connections");
        AppRun.until(() -> !connections.isEmpty()
                && !ReflectionHelpers.<Boolean>getField(connections.values().iterator().next(), "isConnecting"));
        // The network comes up, and the broker can be reached: Paho connects the client then.
        restartServer(broker);
        shadowOf(network).setActiveNetworkInfo(online);
        // Paho reconnects only on this broadcast with a network present, which is why the network
        // is set back first.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        org.eclipse.paho.android.service.MqttAndroidClient client = ReflectionHelpers.getStaticField(MqttService.class, "client");
        AppRun.until(client::isConnected);
        refusedCallClosesBeforeTheTimeout();
    }

    @Test
    public void bluetoothHeadsetSwitchesTheSpeaker() {
        Robolectric.setupService(HeadsetMonitoringService.class);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setSpeakerphoneOn(true);
        // Connected must turn the speaker off; disconnected turns it back on.
        int[] states = {BluetoothHeadset.STATE_CONNECTED, BluetoothHeadset.STATE_DISCONNECTED};
        for (int state : states) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                    .putExtra(BluetoothHeadset.EXTRA_STATE, state));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(state == BluetoothHeadset.STATE_DISCONNECTED, audio.isSpeakerphoneOn());
        }
    }

    @Test
    public void unansweredVoiceCallEndsAfter45Seconds() {
        server.setStreamerAnswers("2", "", null);
        listLena();
        ServerApi.startOfflineCall(RuntimeEnvironment.getApplication(), ServerApi.myId, "", "2", "1", "1", "Lena", null, "1");
        OfflinePhoneCallActivity call = (OfflinePhoneCallActivity) AppRun.next();
        // A tap on the caller's avatar while it rings does nothing.
        call.findViewById(R.id.iv_maleAvatar).performClick();
        // Forty-five seconds of main-looper time fire the no-answer timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        // No answer: the screen hangs up itself (code 56) and leaves notice 7 for the main screen.
        AppRun.until(() -> "ended".equals(server.callState(USER)));
        assertTrue(call.isFinishing());
        assertEquals(7, StreamersActivity.pendingNoticeCode);
    }

    @Test
    public void voiceCallHungUpRightAfterTheAnswerStartsNoSessions() {
        listLena();
        ServerApi.startOfflineCall(RuntimeEnvironment.getApplication(), ServerApi.myId, "", "2", "1", "1", "Lena", null, "1");
        OfflinePhoneCallActivity call = (OfflinePhoneCallActivity) AppRun.next();
        mqtt = Robolectric.buildService(MqttService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        // Hung up as soon as Lena answers, before the sessions' 2 s delay is over.
        AppRun.until(() -> ReflectionHelpers.<Boolean>getField(call, "callAnswered"));
        call.findViewById(R.id.anim_loading).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // A hang-up before the 2 s delay is over leaves no peer session created.
        assertNull(ReflectionHelpers.getField(call, "peerSession"));
    }

    @Test
    public void ringingVideoCallIgnoresMuteAndLeavesNoTimeoutOnceClosed() {
        server.setStreamerAnswers("2", "", null);
        listLena();
        StreamersActivity.pendingNoticeCode = 0;
        ServerApi.startOfflineCall(RuntimeEnvironment.getApplication(), ServerApi.myId, "", "2", "1", "1", "Lena", null, "0");
        Intent intent = AppRun.until(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ActivityController<OfflineVideoCallActivity> screen = Robolectric.buildActivity(OfflineVideoCallActivity.class, intent).setup();
        // The mic button does nothing while it rings.
        screen.get().findViewById(R.id.mute_icon).performClick();
        // Hung up while ringing: the screen closes, and its 45 s no-answer timeout goes with it.
        screen.get().findViewById(R.id.left_lottie).performClick();
        AppRun.until(() -> "ended".equals(server.callState(USER)));
        AppRun.until(screen.get()::isFinishing);
        // The screen is destroyed before the 45 s pass. Notice 0 afterwards proves the timeout
        // left with it.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertEquals(0, StreamersActivity.pendingNoticeCode);
    }

    /** Job 23: the call's mute and unmute while its handle is attached but no remote stream (or one without audio) has come. */
    @Test
    public void muteBeforeTheCallersStreamArrives() {
        // No remote stream yet: mute and unmute must run without one.
        LegacyJanusController.mediaStream = null;
        LegacyJanusController controller = new LegacyJanusController(new org.webrtc.SurfaceViewRenderer(RuntimeEnvironment.getApplication(), null));
        controller.start(RuntimeEnvironment.getApplication(), true, true, true, HougongRoomJobsTest.NO_CALL_EVENTS);
        controller.resume();
        AppRun.until(() -> controller.getHandle() != null);
        controller.muteAudio();
        controller.unmuteAudio();
        // A stream built by constructor alone holds no audio track, the second case mute must get
        // through.
        LegacyJanusController.mediaStream = ReflectionHelpers.callConstructor(org.webrtc.MediaStream.class,
                ReflectionHelpers.ClassParameter.from(String.class, "video-only"));
        controller.muteAudio();
        controller.unmuteAudio();
        controller.stop();
    }

    /** Starts the stand-in again on its old ports, signed in, with Lena listed and refusing calls. */
    private void restartServer(int broker) throws Exception {
        // Two below the broker is where the server's ports begin, so it comes back on the same
        // ports.
        server = StubServer.start(broker - 2);
        StubSettings.pointAt(server);
        HougongRoomJobsTest.signIn(server, USER, "alice-pass");
        server.setStreamerAnswers("2", "0", null);
        listLena();
    }

    /** A voice call to Lena: her refusal comes over MQTT and closes the screen before the 45 s no-answer timeout (7). */
    private static void refusedCallClosesBeforeTheTimeout() {
        StreamersActivity.pendingNoticeCode = 0;
        ServerApi.startOfflineCall(RuntimeEnvironment.getApplication(), ServerApi.myId, "", "2", "1", "1", "Lena", null, "1");
        OfflinePhoneCallActivity call = (OfflinePhoneCallActivity) AppRun.next();
        AppRun.until(call::isFinishing);
        assertEquals(0, StreamersActivity.pendingNoticeCode);
    }

    /** Puts the streamer Lena (id 2, 0.4 points a second) in the list the call screens read. */
    private static void listLena() {
        Streamer lena = new Streamer();
        lena.setId("2");
        lena.setOnePoint("0.4");
        StreamersActivity.streamerMap.put("2", lena);
    }
}
