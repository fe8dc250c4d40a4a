package com.quareno.yesliveclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.quareno.yesliveclient.domain.Streamer;
import com.quareno.yesliveclient.fragments.OfflinePhoneCallActivity;
import com.quareno.yesliveclient.service.MqttService;

import network.ServerApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import server.StubServer;

/** Job 23: an offline voice call, answered over MQTT from the stand-in's broker, hung up with its cost settled. */
@RunWith(RobolectricTestRunner.class)
public class OfflineCallJobsTest {
    static final String USER = "alice@example.com";
    private StubServer server;
    private ServiceController<MqttService> mqtt;
    private ServiceController<org.eclipse.paho.android.service.MqttService> paho;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        StubSettings.pointAt(server);
        HougongRoomJobsTest.signIn(server, USER, "alice-pass");
        ServerApi.myId = "501";
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Paho's MqttAndroidClient binds its own service; Robolectric hands it the binder of a built one.
        paho = Robolectric.buildService(org.eclipse.paho.android.service.MqttService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), org.eclipse.paho.android.service.MqttService.class),
                paho.get().onBind(new Intent()));
    }

    @After
    public void stopServer() {
        if (mqtt != null) mqtt.destroy();
        paho.destroy();
        StreamersActivity.streamerMap.clear();
        server.stop();
    }

    @Test
    public void voiceCallAnsweredOverMqttThenHungUp() {
        Streamer lena = new Streamer();
        lena.setId("2");
        lena.setOnePoint("0.4");
        StreamersActivity.streamerMap.put("2", lena);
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
        call.findViewById(R.id.anim_loading).performClick();
        AppRun.until(() -> "ended".equals(server.callState(USER)));
        assertTrue(call.isFinishing());
    }
}
