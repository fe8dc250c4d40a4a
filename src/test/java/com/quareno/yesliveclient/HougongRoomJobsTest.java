package com.quareno.yesliveclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.Context;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import android.app.Dialog;
import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.quareno.yesliveclient.domain.ChatroomHougong;
import com.quareno.yesliveclient.domain.GiftHougong;
import network.ServerApi;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.StubServer;

/** Jobs 16-22: the live room of a streamer above 10000 (StreamRoomActivityHougong). */
@RunWith(RobolectricTestRunner.class)
public class HougongRoomJobsTest {
    static final String USER = "alice@example.com";
    static final String ROOM = "10001";
    private StubServer server;
    private ActivityController<StreamRoomActivityHougong> room;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        StubSettings.pointAt(server);
        signIn(server, USER, "alice-pass");
        // The platform's sticky battery broadcast, which the room reads on creation.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("status", 3).putExtra("plugged", 0));
        // The room's sounds (MediaPlayer.create of raw resources) need media info under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @After
    public void stopServer() {
        if (room != null) room.pause().stop().destroy();
        server.stop();
    }

    /** Signs in over the server's own login call (captcha, then code 2) and keeps what the app keeps. */
    static void signIn(StubServer server, String user, String pass) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/captcha.php").openConnection();
        try (InputStream in = c.getInputStream()) { in.readAllBytes(); }
        String cookie = c.getHeaderField("Set-Cookie");
        String captcha = server.captchaOf(cookie);
        c = (HttpURLConnection) new URL(server.baseUrl() + "/process.php?code=2&user=" + URLEncoder.encode(user, "UTF-8")
                + "&pass=" + pass + "&captcha=" + captcha + "&uid=u1").openConnection();
        c.setRequestProperty("Cookie", cookie);
        try (InputStream in = c.getInputStream()) { in.readAllBytes(); }
        String sid = cookie.substring("PHPSESSID=".length(), cookie.indexOf(';'));
        ServerApi.token = sid;
        ServerApi.cookie = "PHPSESSID=" + sid + "; path=/";
        RuntimeEnvironment.getApplication().getSharedPreferences("yeslive", Context.MODE_PRIVATE).edit()
                .putString("token", sid).apply();
    }

    private StreamRoomActivityHougong openRoom() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamRoomActivityHougong.class)
                .putExtra("streamerId", ROOM).putExtra("mode", "8").putExtra("nick", "Yui")
                .putExtra("avatar", server.baseUrl() + "/photo/s10001.jpg").putExtra("multiPoint", 60)
                .putExtra("privatePoint", 30).putExtra("giftMin", 20).putExtra("trace", false);
        room = Robolectric.buildActivity(StreamRoomActivityHougong.class, intent).setup();
        AppRun.until(() -> server.roomMembers(ROOM).contains(USER));
        return room.get();
    }

    private static boolean chatShows(String text) {
        for (Object o : StreamRoomActivityHougong.chatMessages)
            if (((ChatroomHougong) o).getMsg().contains(text)) return true;
        return false;
    }

    private static void clickOk(Dialog dialog) {
        dialog.findViewById(2131362032).performClick();
    }

    /** Job 16: the viewer joins the streamer's room over the room socket and her chat line reaches the room and comes back. */
    @Test
    public void enterTheRoomAndChat() {
        StreamRoomActivityHougong a = openRoom();
        ((EditText) a.findViewById(2131362768)).setText("hello Yui");
        a.findViewById(2131362767).performClick();
        AppRun.until(() -> server.roomChat(ROOM).stream().anyMatch(l -> l.contains("hello Yui")));
        AppRun.until(() -> chatShows("hello Yui"));
        server.streamerTalks(ROOM, "welcome Alice", null);
        AppRun.until(() -> chatShows("welcome Alice"));
    }

    /** Job 17: a gift picked in the gift grid and confirmed costs its points and is announced in the room. */
    @Test
    public void sendAGift() {
        StreamRoomActivityHougong a = openRoom();
        // Gifts go in a 1:1 session only: the viewer takes the streamer's invite.
        server.inviteVip(ROOM, USER);
        AppRun.until(() -> (View) ShadowDialog.getLatestDialog().findViewById(2131361888)).performClick();
        AppRun.until(() -> a.vipReady);
        double before = server.points(USER);
        a.findViewById(2131362241).performClick();
        GridView grid = AppRun.until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d == null ? null : (GridView) findGrid(d.getWindow().getDecorView());
        });
        AppRun.until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        int toyGifts = 0;   // the toy gift (index 900001) is both dear enough and a toy: listed once
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((GiftHougong) grid.getAdapter().getItem(i)).getIndex() == 900001) toyGifts++;
        assertEquals(1, toyGifts);
        View item = grid.getAdapter().getView(0, null, grid);
        GiftHougong gift = (GiftHougong) grid.getAdapter().getItem(0);
        item.performClick();
        clickOk(ShadowDialog.getLatestDialog());
        AppRun.until(() -> chatShows(gift.getLabel()) || chatShows("" + gift.getPoints()));
        assertTrue(server.points(USER) <= before - gift.getPoints());
    }

    private static View findGrid(View v) {
        if (v instanceof GridView) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findGrid(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        return null;
    }

    /** Job 19: in the group room (billed from entry) the 1:1 panel sends vipRequire; the streamer accepts and the room turns private. */
    @Test
    public void askForAOneOnOneSession() {
        StreamRoomActivityHougong a = openRoom();
        AppRun.until(() -> chatShows("\u958b\u59cb\u8a08\u8cbb")); // "billing started": the group room's startTimer
        assertTrue(a.findViewById(2131362641).isShown() && !a.vipReady);
        a.findViewById(2131362641).performClick();
        DialogFragment vip = AppRun.until(() -> (DialogFragment) a.getFragmentManager().findFragmentByTag("ask121DialogFragment"));
        AppRun.until(() -> vip.getDialog() != null);
        vip.getDialog().findViewById(R.id.vip_confirm_button).performClick();
        // The streamer accepts: the server opens the 1:1 session and the room joins it (room_joined_ok).
        AppRun.until(() -> chatShows(a.getString(2131952182)) && a.vipReady);
    }

    /** Jobs 17, 19: the system recreates the room (a rotation) while the 1:1, gift and gift detail dialogs are open; they close. */
    @Test
    public void roomRecreatedWithItsDialogsOpen() {
        StreamRoomActivityHougong a = openRoom();
        a.findViewById(2131362641).performClick();
        AppRun.until(() -> a.getFragmentManager().findFragmentByTag("ask121DialogFragment"));
        a.findViewById(2131362241).performClick();
        GridView grid = AppRun.until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d == null ? null : (GridView) findGrid(d.getWindow().getDecorView());
        });
        AppRun.until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        int toy = 0;   // gifts from index 900000 open the gift detail dialog
        while (((GiftHougong) grid.getAdapter().getItem(toy)).getIndex() < 900000) toy++;
        grid.getAdapter().getView(toy, null, grid).performClick();
        AppRun.until(() -> a.getFragmentManager().findFragmentByTag("askGiftValueFragment"));
        assertTrue(a.getFragmentManager().findFragmentByTag("ask121DialogFragment") != null
                && a.getFragmentManager().findFragmentByTag("roomGiftFragment") != null);
        room.recreate();
        StreamRoomActivityHougong b = room.get();
        AppRun.until(() -> b.getFragmentManager().findFragmentByTag("ask121DialogFragment") == null
                && b.getFragmentManager().findFragmentByTag("roomGiftFragment") == null
                && b.getFragmentManager().findFragmentByTag("askGiftValueFragment") == null);
    }

    /** Job 20: the dice game's roll goes to the room, the server draws three dice, and the result is shown. */
    @Test
    public void rollTheDice() {
        StreamRoomActivityHougong a = openRoom();
        a.startDiceGame();
        AppRun.until(() -> server.roomChat(ROOM).stream().anyMatch(l -> l.contains("rolled")));
        AppRun.until(() -> a.findViewById(2131362036).getVisibility() == View.VISIBLE);
    }

    /** Job 20: a red envelope in the room is opened with a tap and its share is credited. */
    @Test
    public void openARedEnvelope() {
        StreamRoomActivityHougong a = openRoom();
        double before = server.points(USER);
        server.sendEnvelope(ROOM, 30, 1, false);
        View envelope = a.findViewById(2131362619);
        AppRun.until(() -> envelope.getVisibility() == View.VISIBLE);
        envelope.performClick();
        // The share is credited (the group room's billing runs alongside, so only the rise is checked).
        AppRun.until(() -> server.points(USER) > before + 25);
    }

    /** Job 21: translation turned on shows the streamer's subtitle; leaving from the leave button and its dialog closes the room and its socket. */
    @Test
    public void leaveTheRoom() throws Exception {
        StreamRoomActivityHougong a = openRoom();
        ((View) a.findViewById(2131362671).getParent()).performClick();
        server.streamerSubtitle(ROOM, "good evening");
        android.widget.TextView subtitle = a.findViewById(2131362798);
        AppRun.until(() -> subtitle.isShown() && subtitle.getText().toString().equals("good evening"));
        a.findViewById(2131362639).performClick();   // a cast tap keeps the room open through the next pause only
        a.findViewById(2131362656).performClick();
        clickOk(ShadowDialog.getLatestDialog());
        assertTrue(a.isFinishing());
        room.pause().stop().destroy();
        room = null;
        AppRun.until(() -> !server.roomMembers(ROOM).contains(USER));
        double left = server.points(USER);
        Thread.sleep(1500);   // the server bills each second
        assertEquals(left, server.points(USER), 0);
    }

    /** Job 22: the room's call button asks the server (codes 58, 54); the call rings and its screen replaces the room. */
    @Test
    public void callTheStreamerFromTheRoom() {
        StreamRoomActivityHougong a = openRoom();
        a.findViewById(2131362648).performClick();
        assertTrue(AppRun.next() instanceof com.quareno.yesliveclient.fragments.OfflineVideoCallActivity);
        assertEquals("ringing", server.callState(USER));
        assertTrue(a.isFinishing());
    }
}
