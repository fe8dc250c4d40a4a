package com.quareno.yesliveclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.Context;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Dialog;
import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import android.app.Activity;
import android.graphics.Color;
import android.widget.TextView;

import app.adapter.ChatroomHougongAdapter;
import app.adapter.GiftAdapter2;
import app.stream.JanusController;
import callbacks.CallEventListener;
import com.quareno.yesliveclient.domain.ChatroomHougong;
import com.quareno.yesliveclient.domain.GiftHougong;
import network.ServerApi;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.webrtc.SurfaceViewRenderer;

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
    /** A stream controller's listener for the tests that only drive the controller. */
    static final CallEventListener NO_CALL_EVENTS = new CallEventListener() {
        @Override public void onPluginAttached() {}
        @Override public void onStreamReady() {}
        @Override public void onStreamStopped() {}
        @Override public void sendRoomJoined(long publisherId) {}
        @Override public void sendWatchStream() {}
    };
    private StubServer server;
    private ActivityController<StreamRoomActivityHougong> room;

    @Before
    public void startServer() throws Exception {
        // Port 0 gives each test its own free port.
        server = StubServer.start(0);
        StubSettings.pointAt(server);
        // Signing in before any room opens means the room's requests carry the session.
        signIn(server, USER, "alice-pass");
        // The platform's sticky battery broadcast, which the room reads on creation.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("status", 3).putExtra("plugged", 0));
        // The room's sounds (MediaPlayer.create of raw resources) need media info under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @After
    public void stopServer() {
        // Runs only when a test left a room open; leaveTheRoom destroys its room itself and clears
        // the field.
        if (room != null) room.pause().stop().destroy();
        // hougongIds is static, so it is reset to keep ids set by one test out of the next.
        StreamRoomActivityHougong.hougongIds = new int[0];
        server.stop();
    }

    /** Signs in over the server's own login call (captcha, then code 2) and keeps what the app keeps. */
    static void signIn(StubServer server, String user, String pass) throws Exception {
        // The captcha request sets the session cookie, and the stub gives back the captcha tied to
        // that cookie.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/captcha.php").openConnection();
        try (InputStream in = c.getInputStream()) { in.readAllBytes(); }
        String cookie = c.getHeaderField("Set-Cookie");
        String captcha = server.captchaOf(cookie);
        c = (HttpURLConnection) new URL(server.baseUrl() + "/process.php?code=2&user=" + URLEncoder.encode(user, "UTF-8")
                + "&pass=" + pass + "&captcha=" + captcha + "&uid=u1").openConnection();
        // The login call must send the same cookie, or the captcha belongs to another session.
        c.setRequestProperty("Cookie", cookie);
        try (InputStream in = c.getInputStream()) { in.readAllBytes(); }
        // The session id is the cookie value up to the first ';': "PHPSESSID=abc; path=/" gives
        // "abc".
        String sid = cookie.substring("PHPSESSID=".length(), cookie.indexOf(';'));
        // The session is stored where the app reads it: ServerApi's statics and the "token"
        // preference.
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
        // setup() returns before the socket joins. Waiting until the server lists the user keeps
        // later steps from racing the join.
        AppRun.until(() -> server.roomMembers(ROOM).contains(USER));
        return room.get();
    }

    private static boolean chatShows(String text) {
        for (Object o : StreamRoomActivityHougong.chatMessages)
            if (((ChatroomHougong) o).getMsg().contains(text)) return true;
        return false;
    }

    private static void clickOk(Dialog dialog) {
        // Every dialog passed here must hold a view with this id.
        dialog.findViewById(2131362032).performClick();
    }

    /** Job 16: the viewer joins the streamer's room over the room socket and her chat line reaches the room and comes back. */
    @Test
    public void enterTheRoomAndChat() {
        StreamRoomActivityHougong a = openRoom();
        ((EditText) a.findViewById(2131362768)).setText("hello Yui");
        a.findViewById(2131362767).performClick();
        // The line must first reach the server's room chat, then come back into the room's list.
        AppRun.until(() -> server.roomChat(ROOM).stream().anyMatch(l -> l.contains("hello Yui")));
        AppRun.until(() -> chatShows("hello Yui"));
        server.streamerTalks(ROOM, "welcome Alice", null);
        AppRun.until(() -> chatShows("welcome Alice"));
        // A line holding '%' must come through as typed.
        server.streamerTalks(ROOM, "50% off tonight", null);
        AppRun.until(() -> chatShows("50% off tonight"));
    }

    /** Job 17: a gift picked in the gift grid and confirmed costs its points and is announced in the room. */
    @Test
    public void sendAGift() {
        StreamRoomActivityHougong a = openRoom();
        // Gifts go in a 1:1 session only: the viewer takes the streamer's invite.
        server.inviteVip(ROOM, USER);
        AppRun.until(() -> (View) ShadowDialog.getLatestDialog().findViewById(2131361888)).performClick();
        // Waits for the room's 1:1 state before the gifts are opened.
        AppRun.until(() -> a.vipReady);
        // Points are read before the gift so the charge can be checked afterwards.
        double before = server.points(USER);
        a.findViewById(2131362241).performClick();
        // Null keeps the wait going until the gift dialog and its grid exist.
        GridView grid = AppRun.until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d == null ? null : (GridView) findGrid(d.getWindow().getDecorView());
        });
        // The adapter may still be empty, so the wait is on at least one gift.
        AppRun.until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        int toyGifts = 0;   // the toy gift (index 900001) is both dear enough and a toy: listed once
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((GiftHougong) grid.getAdapter().getItem(i)).getIndex() == 900001) toyGifts++;
        assertEquals(1, toyGifts);
        View item = grid.getAdapter().getView(0, null, grid);
        GiftHougong gift = (GiftHougong) grid.getAdapter().getItem(0);
        item.performClick();
        clickOk(ShadowDialog.getLatestDialog());
        // The announcement may carry either the gift's label or its points, so both are accepted.
        AppRun.until(() -> chatShows(gift.getLabel()) || chatShows("" + gift.getPoints()));
        // The test uses <= rather than ==, because billing over time may take more points than the
        // gift.
        assertTrue(server.points(USER) <= before - gift.getPoints());
    }

    /**
     * Depth-first search that returns the first GridView found, or null.
     */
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
        // Before a session, the 1:1 button is shown while vipReady is still false.
        assertTrue(a.findViewById(2131362641).isShown() && !a.vipReady);
        a.findViewById(2131362641).performClick();
        DialogFragment vip = AppRun.until(() -> (DialogFragment) a.getFragmentManager().findFragmentByTag("ask121DialogFragment"));
        // The fragment's dialog exists only after it has been created, which may take a looper
        // turn.
        AppRun.until(() -> vip.getDialog() != null);
        vip.getDialog().findViewById(R.id.vip_confirm_button).performClick();
        // The streamer accepts: the server opens the 1:1 session and the room joins it (room_joined_ok).
        AppRun.until(() -> chatShows(a.getString(2131952182)) && a.vipReady);
    }

    /** Job 19: a chat sound that plays while the 1:1 invite rings leaves the answer to stop the invite's ringtone. */
    @Test
    public void answeredInviteStopsItsRingtone() throws Exception {
        StreamRoomActivityHougong a = openRoom();
        server.inviteVip(ROOM, USER);
        // The accept view is kept so the click comes after the chat sound has played.
        View accept = AppRun.until(() -> (View) ShadowDialog.getLatestDialog().findViewById(2131361888));
        // The ringtone player is private and read by reflection, so the field name must match the
        // room's.
        java.lang.reflect.Field player = StreamRoomActivityHougong.class.getDeclaredField("player");
        player.setAccessible(true);
        android.media.MediaPlayer ringtone = (android.media.MediaPlayer) player.get(a);
        server.streamerTalks(ROOM, "are you there", null);
        AppRun.until(() -> chatShows("are you there"));
        accept.performClick();
        // END means released: answering must release the invite's ringtone even though a chat
        // sound played in between.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ringtone).getState());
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
        // The 1:1 and gift dialogs must still be open beside the gift detail dialog before the
        // recreate.
        assertTrue(a.getFragmentManager().findFragmentByTag("ask121DialogFragment") != null
                && a.getFragmentManager().findFragmentByTag("roomGiftFragment") != null);
        // recreate() destroys the activity and builds a new one; room.get() then returns the new
        // one.
        room.recreate();
        StreamRoomActivityHougong b = room.get();
        // None of the three fragments may come back in the new activity.
        AppRun.until(() -> b.getFragmentManager().findFragmentByTag("ask121DialogFragment") == null
                && b.getFragmentManager().findFragmentByTag("roomGiftFragment") == null
                && b.getFragmentManager().findFragmentByTag("askGiftValueFragment") == null);
    }

    /** Job 20: the dice game's roll goes to the room, the server draws three dice, and the result is shown. */
    @Test
    public void rollTheDice() {
        StreamRoomActivityHougong a = openRoom();
        // Starts the game directly, not through its button.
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
        // The subtitle must be both shown and matching; the right text in a hidden view does not
        // pass.
        AppRun.until(() -> subtitle.isShown() && subtitle.getText().toString().equals("good evening"));
        a.findViewById(2131362639).performClick();   // a cast tap keeps the room open through the next pause only
        a.findViewById(2131362656).performClick();
        clickOk(ShadowDialog.getLatestDialog());
        // The lifecycle is run by hand after this, since the controller does not run it.
        assertTrue(a.isFinishing());
        room.pause().stop().destroy();
        // Cleared so @After does not destroy the room a second time.
        room = null;
        // Once the socket closes, the server no longer lists the user.
        AppRun.until(() -> !server.roomMembers(ROOM).contains(USER));
        double left = server.points(USER);
        Thread.sleep(1500);   // the server bills each second
        // The points 1.5 s after leaving must equal those at leaving, with a delta of 0, so
        // billing stopped with the room.
        assertEquals(left, server.points(USER), 0);
    }

    /** Job 21: back closes the emoji grid, then asks before leaving the room. */
    @Test
    public void backClosesTheEmojiGridThenAsksBeforeLeaving() {
        StreamRoomActivityHougong a = openRoom();
        a.findViewById(2131362660).performClick();
        a.onBackPressed();
        // The first back only closes the emoji grid.
        assertEquals(View.GONE, a.findViewById(2131362661).getVisibility());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        // The second back only opens the leave dialog; the room finishes on its OK.
        assertFalse(a.isFinishing());
        clickOk(ShadowDialog.getLatestDialog());
        assertTrue(a.isFinishing());
    }

    /** Job 22: the room's call button asks the server (codes 58, 54); the call rings and its screen replaces the room. */
    @Test
    public void callTheStreamerFromTheRoom() {
        StreamRoomActivityHougong a = openRoom();
        a.findViewById(2131362648).performClick();
        // The activity the room started must be the call screen.
        assertTrue(AppRun.next() instanceof com.quareno.yesliveclient.fragments.OfflineVideoCallActivity);
        assertEquals("ringing", server.callState(USER));
        assertTrue(a.isFinishing());
    }

    /** Job 16: a chat row that showed a role 102 (blue) line, recycled for an ordinary line, shows it in the row's white. */
    @Test
    public void recycledChatRowShowsAnOrdinaryLineInWhite() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // A role 102 line first, then an ordinary role 0 line.
        List<ChatroomHougong> lines = new ArrayList<>(Arrays.asList(new ChatroomHougong("notice", 0, 102, "", 0, "", ""),
                new ChatroomHougong("hello", 0, 0, "Amy", 7, "", "hello")));
        ChatroomHougongAdapter adapter = new ChatroomHougongAdapter(a, lines);
        adapter.setUserId(ROOM);
        // The row is built for the role 102 line, then rebound as convertView for the ordinary
        // one.
        View row = adapter.getView(0, null, null);
        adapter.getView(1, row, null);
        // The recycled row must not keep the colour of the first line.
        assertEquals(Color.WHITE, ((TextView) row.findViewById(R.id.tv_content)).getCurrentTextColor());
    }

    private static GiftHougong gift(int index, int toy) {
        GiftHougong g = new GiftHougong();
        g.setIndex(index);
        g.setToy(toy);
        return g;
    }

    /** Job 17: a gift cell recycled from a toy gift's neighbour shows only its own gift's badge. */
    @Test
    public void recycledGiftCellShowsOnlyItsOwnBadge() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        StreamRoomActivityHougong.hougongIds = new int[] {777771};
        GiftAdapter2 adapter = new GiftAdapter2(a, Arrays.asList(gift(900001, 1), gift(777771, 0), gift(777772, 0)), null, null);
        adapter.getView(0, null, null);
        View cell = adapter.getView(1, null, null);
        // 777771 is in hougongIds, so its fresh cell shows the badge.
        assertEquals(View.VISIBLE, cell.findViewById(R.id.selectedBadge).getVisibility());
        adapter.getView(2, cell, null);
        // Rebound to 777772, which is not in hougongIds, the same cell hides the badge.
        assertEquals(View.GONE, cell.findViewById(R.id.selectedBadge).getVisibility());
        adapter.getView(0, cell, null);
        // Rebound to the toy gift, the cell keeps the badge hidden.
        assertEquals(View.GONE, cell.findViewById(R.id.selectedBadge).getVisibility());
    }

    /** Job 17: a matching gift's badge follows whether the sheet shown holds a toy gift, whatever was bound before. */
    @Test
    public void giftBadgeFollowsTheSheetShown() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        StreamRoomActivityHougong.hougongIds = new int[] {777771};
        GiftAdapter2.toyGiftListed = false;   // as the room's gift button does
        GiftAdapter2 withToy = new GiftAdapter2(a, Arrays.asList(gift(777771, 0), gift(900001, 1)), null, null);
        // This sheet holds the toy gift 900001, so the matching 777771 shows its badge.
        assertEquals(View.VISIBLE, withToy.getView(0, null, null).findViewById(R.id.selectedBadge).getVisibility());
        withToy.getView(1, null, null);
        GiftAdapter2 noToy = new GiftAdapter2(a, Arrays.asList(gift(777771, 0), gift(777772, 0)), null, null);
        // The same gift on a sheet with no toy gift shows no badge, whatever withToy bound before.
        assertEquals(View.GONE, noToy.getView(0, null, null).findViewById(R.id.selectedBadge).getVisibility());
    }

    /** Job 21: sound off and on while the room's stream handle is attached but no stream has come yet. */
    @Test
    public void soundOffAndOnBeforeTheStreamArrives() {
        // mediaStream is static, so it is cleared to keep a stream from another test out.
        JanusController.mediaStream = null;
        JanusController controller = new JanusController(new SurfaceViewRenderer(RuntimeEnvironment.getApplication(), null));
        controller.start(RuntimeEnvironment.getApplication(), true, true, true, NO_CALL_EVENTS);
        controller.resume();
        // Waits for the handle; no stream ever arrives in this test.
        AppRun.until(() -> controller.getHandle() != null);
        controller.muteAudio();
        // The test passes if muting and unmuting with no stream do not throw.
        controller.unmuteAudio();
        controller.stop();
    }
}
