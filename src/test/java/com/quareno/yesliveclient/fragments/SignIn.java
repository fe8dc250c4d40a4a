package com.quareno.yesliveclient.fragments;

import android.content.Context;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import network.ServerApi;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/** Signs an account in through the login call (code 31) and stores what Login1Activity stores after it. */
public class SignIn {

    public static void as(StubServer server, String user) throws Exception {
        URL url = new URL(server.baseUrl() + "/process.php?code=31&uid=test&access_token=" + StubServer.idTokenFor(user));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        String body;
        try (InputStream in = c.getInputStream()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONObject json = new JSONObject(body);
        ServerApi.requestQueue = null;
        ServerApi.token = json.getString("token");
        ServerApi.cookie = "PHPSESSID=" + ServerApi.token + "; path=/";
        ServerApi.nick = json.getString("nick");
        ServerApi.point = json.getString("point");
        RuntimeEnvironment.getApplication().getSharedPreferences("yeslive", Context.MODE_PRIVATE).edit()
                .putString("cookies", ServerApi.cookie).putString("token", ServerApi.token).commit();
    }

    public static void out() {
        ServerApi.requestQueue = null;
        ServerApi.token = "";
        ServerApi.cookie = "";
        ServerApi.nick = "";
        ServerApi.point = "0";
    }
}
