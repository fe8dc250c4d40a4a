package com.quareno.yesliveclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import network.ServerApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StubServer;

/** Job 1: the start-up version check. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        StubSettings.pointAt(server);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void sameVersionGoesOnToLogin() {
        Robolectric.buildActivity(PermisssionRequestActivity.class).setup();
        assertEquals(Login1Activity.class, AppRun.next().getClass());
    }

    @Test
    public void otherServerVersionShowsTheUpdateDialog() {
        server.setAppVersion(ServerApi.appVersion + 1);
        Robolectric.buildActivity(PermisssionRequestActivity.class).setup();
        AlertDialog dialog = AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(dialog.isShowing());
    }
}
