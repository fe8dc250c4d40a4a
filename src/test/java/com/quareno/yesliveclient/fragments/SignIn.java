package com.quareno.yesliveclient.fragments;

import android.content.Context;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.quareno.yesliveclient.StubSettings;

import network.ServerApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/**
 * Signs an account in through the login call (code 31) and stores what Login1Activity stores after it. As the
 * base of a test class: the server stand-in runs for each test, the app pointed at it and alice signed in.
 */
public class SignIn {
    protected static final String ALICE = "alice@example.com";
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        StubSettings.pointAt(server);
        as(server, ALICE);
    }

    @After
    public void stopServer() {
        out();
        server.stop();
    }

    public static void as(StubServer server, String user) throws Exception {
        URL url = new URL(server.baseUrl() + "/process.php?code=31&uid=test&access_token=" + StubServer.idTokenFor(user));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        String body;
        // A response code of 400 or above makes getInputStream throw an IOException, which fails
        // the @Before step and so the test.
        try (InputStream in = c.getInputStream()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONObject json = new JSONObject(body);
        ServerApi.requestQueue = null;
        ServerApi.token = json.getString("token");
        // The cookie is built from the token as a PHP session cookie: a token abc gives
        // "PHPSESSID=abc; path=/".
        ServerApi.cookie = "PHPSESSID=" + ServerApi.token + "; path=/";
        ServerApi.nick = json.getString("nick");
        ServerApi.point = json.getString("point");
        // commit writes synchronously, so the preferences already hold the session when the test
        // body starts; apply would write in the background.
        RuntimeEnvironment.getApplication().getSharedPreferences("yeslive", Context.MODE_PRIVATE).edit()
                .putString("cookies", ServerApi.cookie).putString("token", ServerApi.token).commit();
    }

    /**
     * Resets the same ServerApi fields that as() sets; point goes back to "0" rather than to an
     * empty string.
     */
    public static void out() {
        ServerApi.requestQueue = null;
        ServerApi.token = "";
        ServerApi.cookie = "";
        ServerApi.nick = "";
        ServerApi.point = "0";
    }
}
