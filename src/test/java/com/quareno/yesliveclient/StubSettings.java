/*
 * Points the static URL fields of AppConfig, StreamersActivity, ServerApi, PurchasePointActivity,
 * SocketConfig, BoastManager and MqttService at the given StubServer, then starts Firebase once
 * for the application. The fields are static, so the values stay in place after the call for any
 * code that reads them later.
 */
package com.quareno.yesliveclient;

import app.config.AppConfig;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.quareno.yesliveclient.fragments.PurchasePointActivity;
import com.quareno.yesliveclient.service.MqttService;
import game.BoastManager;
import network.ServerApi;
import server.StubServer;
import socket.SocketConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Points the app's URL settings at a running server stand-in (the start and the tests use it). */
public class StubSettings {

    public static void pointAt(StubServer server) {
        // HTTP URLs are built as base plus a path starting with "/"; if baseUrl returns B,
        // processUrl becomes B + "/process.php".
        String base = server.baseUrl();
        AppConfig.processUrl = base + "/process.php";
        AppConfig.freeCountUrl = base + "/free_count?count=10";
        AppConfig.timeToyUrl = base + "/timeToy.json";
        // Socket and broker addresses come straight from the server's own methods rather than from
        // base.
        AppConfig.liveRoomSocketUrl = server.liveRoomSocketUrl();
        AppConfig.proxySocketUrl = server.proxySocketUrl();
        AppConfig.toyPlusSocketUrl = server.toySocketUrl();
        StreamersActivity.liveRoomSocketUrl = server.liveRoomSocketUrl();
        StreamersActivity.proxySocketUrl = server.proxySocketUrl();
        // These values end in "/", "id=" or "#", so a suffix can be appended directly.
        StreamersActivity.baseUrl = base + "/";
        StreamersActivity.processUrl = base + "/process.php";
        StreamersActivity.photoUrl = base + "/photo/";
        StreamersActivity.payPicUrl = base + "/payPic.php?id=";
        StreamersActivity.hlsUrl = base + "/hls/";
        StreamersActivity.eulaUrl = base + "/eula.htm";
        StreamersActivity.adultUrl = base + "/adult.htm";
        StreamersActivity.payUrl = base + "/pay.php";
        StreamersActivity.payPageUrl = base + "/pay/";
        ServerApi.updateFileUrl = base + "/client_android.json";
        ServerApi.envelopeUrl = server.envelopeUrl();
        ServerApi.ipInfoUrl = base + "/ipinfo.io/org";
        PurchasePointActivity.chargePageUrl = base + "/charge.htm#";
        SocketConfig.idListUrl = base + "/hougong/ids.json";
        BoastManager.socketUrl = server.boastSocketUrl();
        MqttService.brokerUri = server.mqttBrokerUri();
        // The process start: the manifest's FirebaseInitProvider, which Robolectric does not create.
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            // Creating the provider under this authority runs its initialization; the isEmpty
            // check keeps Firebase from being set up a second time.
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.quareno.yesliveclient.firebaseinitprovider");
        }
    }
}
