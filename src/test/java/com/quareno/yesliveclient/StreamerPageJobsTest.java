/*
 * Exercises the streamer page StreamerPostMainActivity and its fragments under Robolectric against
 * a StubServer. Setup signs in by calling the stub's sign-in endpoint directly and copying the
 * session into ServerApi's static fields; logIn is also used by StreamRoomJobsTest. Each test acts
 * through the UI, then confirms the effect in one of two ways: by polling the server over plain
 * HTTP (followed list, post like flags, point balances, call state), or by catching the next
 * started activity. Teardown clears the static session fields and streamer maps so that every test
 * begins signed out and with nothing listed.
 */
package com.quareno.yesliveclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.Fragment;

import com.quareno.yesliveclient.domain.Streamer;
import com.quareno.yesliveclient.fragments.ExoVideoPlayerActivity;
import com.quareno.yesliveclient.fragments.GiftSelectFragment;
import com.quareno.yesliveclient.fragments.StreamerProfileFragment;
import com.quareno.yesliveclient.fragments.StreamerProfileFragment2;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import network.ServerApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

/** Issue 9: the streamer page (jobs 11, 12, 13, 14, 18 and the buttons to the rooms). */
@RunWith(RobolectricTestRunner.class)
public class StreamerPageJobsTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; StubSettings.pointAt must run before logIn so
        // the sign-in request reaches this server.
        server = StubServer.start(0);
        StubSettings.pointAt(server);
        logIn("alice@example.com", "501");
    }

    @After
    public void stopServer() {
        server.stop();
        ServerApi.cookie = "";
        ServerApi.myId = "";
        ServerApi.point = "0";
        ServerApi.token = "";
        // These maps are static on StreamersActivity and are filled by listed(), so they would
        // leak into the next test without this.
        StreamersActivity.streamerMap.clear();
        StreamersActivity.favoriteStreamerMap.clear();
    }

    /** What the app keeps after a sign-in (code 31): the session cookie, the account id and the points. */
    static void logIn(String user, String id) throws Exception {
        // The request carries an empty cookie, since no session exists yet. The JSON answer holds
        // token and point, and the token also serves as the PHP session id in the cookie built
        // next.
        JSONObject json = new JSONObject(get(StreamersActivity.processUrl + "?code=31&access_token=" + StubServer.idTokenFor(user), ""));
        ServerApi.cookie = "PHPSESSID=" + json.getString("token") + "; path=/";
        // The id comes from the caller, not from the response, so it has to match the account the
        // stub gives to that user.
        ServerApi.myId = id;
        ServerApi.point = json.getString("point");
        ServerApi.token = json.getString("token");
    }

    static String get(String url, String cookie) throws Exception {
        // Blocks the calling thread. For an error status, HttpURLConnection throws from
        // getInputStream, which fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Cookie", cookie);
        // The whole body is read as UTF-8, and try-with-resources closes the stream.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static StreamerPostMainActivity openPage(String puberId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamerPostMainActivity.class).putExtra("puberid", puberId);
        StreamerPostMainActivity page = Robolectric.buildActivity(StreamerPostMainActivity.class, intent).setup().get();
        // Both checks are needed: the fragment can be registered under its tag before its view
        // exists, and callers read view fields straight away.
        AppRun.until(() -> page.getSupportFragmentManager().findFragmentByTag("PostMainFragment") != null
                && page.getSupportFragmentManager().findFragmentByTag("PostMainFragment").getView() != null);
        return page;
    }

    @Test
    public void openPageShowsProfileThenPostsAndGalleryTabs() {
        StreamerPostMainActivity page = openPage("1");
        StreamerProfileFragment profile = (StreamerProfileFragment) page.getSupportFragmentManager().findFragmentByTag("PostMainFragment");
        // The nickname only appears once the profile request has answered, so this waits for the
        // server data to be bound.
        AppRun.until(() -> "Mia".equals(profile.nickName.getText().toString()));
        page.secondTab.performClick();
        Fragment posts = AppRun.until(() -> page.getSupportFragmentManager().findFragmentByTag("StreamerPostSecondFragment"));
        // currentTab is 2 once the posts tab is chosen.
        assertEquals(2, page.currentTab);
        page.galleryTab.performClick();
        Fragment gallery = AppRun.until(() -> page.getSupportFragmentManager().findFragmentByTag("StreamerPostGalleryFragment"));
        assertTrue(gallery.isAdded());
    }

    static StreamerProfileFragment profileOf(StreamerPostMainActivity page) {
        StreamerProfileFragment profile = (StreamerProfileFragment) page.getSupportFragmentManager().findFragmentByTag("PostMainFragment");
        // Polls until the expected nickname is shown, so callers get a profile whose buttons
        // belong to a loaded streamer.
        AppRun.until(() -> "Mia".equals(profile.nickName.getText().toString()));
        return profile;
    }

    /** The followed streamers in StreamersActivity.streamerMap, as the list screen fills it (code 11). */
    static void listed() {
        // Loads the followed streamers with no adapter attached. It waits for streamer "1" to
        // appear in streamerMap, which the unfollow and profile-dialog tests read.
        ServerApi.fetchFavoriteStreamers(RuntimeEnvironment.getApplication(), null, 0);
        AppRun.until(() -> StreamersActivity.streamerMap.get("1") != null);
    }

    boolean favours(String streamerId) throws Exception {
        // code=11 answers with the followed list as JSON. Because the closing quote is part of the
        // match, id "1" does not match "10".
        String list = get(StreamersActivity.processUrl + "?code=11", ServerApi.cookie);
        return list.contains("\"id\":\"" + streamerId + "\"");
    }

    String postOf(String postId) throws Exception {
        // code=15 answers with every post as a JSON array. The result is the matching post's JSON
        // text, or null when no post has that id.
        org.json.JSONArray posts = new org.json.JSONArray(get(StreamersActivity.processUrl + "?code=15", ServerApi.cookie));
        for (int i = 0; i < posts.length(); i++) {
            if (posts.getJSONObject(i).getString("id").equals(postId)) return posts.getJSONObject(i).toString();
        }
        return null;
    }

    static View postRow(StreamerPostMainActivity page, String content) {
        // Switches to the posts tab. The poll then re-checks fragment, view and rows, because the
        // list fills only after a network load.
        page.secondTab.performClick();
        return AppRun.until(() -> {
            Fragment f = page.getSupportFragmentManager().findFragmentByTag("StreamerPostSecondFragment");
            if (f == null || f.getView() == null) return null;
            RecyclerView rv = f.getView().findViewById(R.id.rv);
            // Only rows currently attached as children are searched, so a post outside the
            // laid-out area is not found.
            for (int i = 0; i < rv.getChildCount(); i++) {
                View row = rv.getChildAt(i);
                if (content.equals(((TextView) row.findViewById(R.id.post_content)).getText().toString())) return row;
            }
            return null;
        });
    }

    @Test
    public void unfollowFromProfile() throws Exception {
        // Precondition: the stub starts with streamer 1 already followed by this account, so the
        // click below unfollows.
        assertTrue(favours("1"));
        StreamerPostMainActivity page = openPage("1");
        StreamerProfileFragment profile = profileOf(page);
        // streamerMap is filled before the click so the favor button acts on a listed streamer.
        listed();
        profile.favorButton.performClick();
        AppRun.until(() -> {
            try { return !favours("1"); } catch (Exception e) { throw new RuntimeException(e); }
        });
        // The label going back to the follow text shows the screen caught up with the server
        // change.
        AppRun.until(() -> page.getString(R.string.streamer_info_favor).equals(profile.favorButton.getText().toString()));
    }

    @Test
    public void likeAPostFromTheFeed() throws Exception {
        // The post starts unliked ("my_like" is "0"), and the poll below waits for "1" on the
        // server.
        assertTrue(postOf("1002").contains("\"my_like\":\"0\""));
        StreamerPostMainActivity page = openPage("1");
        View row = postRow(page, "New video");
        row.findViewById(R.id.like_button).performClick();
        AppRun.until(() -> {
            try { return postOf("1002").contains("\"my_like\":\"1\""); } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    @Test
    public void sendAGiftFromTheProfile() {
        StreamerPostMainActivity page = openPage("1");
        profileOf(page).giftButton.performClick();
        // The gift picker lives on the platform fragment manager, not the support one the page
        // fragments use.
        GiftSelectFragment gifts = AppRun.until(() -> (GiftSelectFragment) page.getFragmentManager().findFragmentByTag("giftSelectFragment"));
        GridView grid = AppRun.until(() -> {
            GridView g = gifts.getView() == null ? null : gifts.getView().findViewById(R.id.gift_grid);
            // Returns null until the grid has at least one cell, so AppRun.until keeps polling.
            return g != null && g.getAdapter() != null && g.getAdapter().getCount() > 0 ? g : null;
        });
        grid.getAdapter().getView(0, null, grid).performClick();
        Dialog dialog = AppRun.until(() -> ShadowDialog.getLatestDialog());
        ((EditText) dialog.findViewById(R.id.editText2)).setText("for you");
        dialog.findViewById(R.id.conform).performClick();
        AppRun.until(() -> server.points("alice@example.com") == 490.0);
    }

    @Test
    public void actionButtonOfAFreeRoomEntersTheRoom() {
        StreamerPostMainActivity page = openPage("1");
        // the button drops taps within a second of the device's start (elapsedRealtime), as of the last tap
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        page.actionButton.performClick();
        // The room is started from the page itself, so the activity's shadow records the intent.
        Intent room = AppRun.until(() -> shadowOf(page).getNextStartedActivity());
        assertEquals(StreamRoomActivity.class.getName(), room.getComponent().getClassName());
        assertEquals("1", room.getStringExtra("streamerId"));
    }

    /**
     * Depth-first search that returns the view itself if it has click listeners, otherwise the
     * first such descendant, or null.
     */
    static View firstClickable(View v) {
        if (v.hasOnClickListeners()) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View c = firstClickable(((android.view.ViewGroup) v).getChildAt(i));
                if (c != null) return c;
            }
        }
        return null;
    }

    @Test
    public void buyAPaidVideoOfAPostFullScreen() {
        StreamerPostMainActivity page = openPage("1");
        View row = postRow(page, "New video");
        // The row's first line has no fixed clickable id, so the first view with a listener is
        // tapped to open the media viewer.
        firstClickable(row.findViewById(R.id.card_post_ll_first_row)).performClick();
        android.app.DialogFragment viewer = AppRun.until(() -> (android.app.DialogFragment) page.getFragmentManager().findFragmentByTag("streamerInfoImageFragment"));
        AppRun.until(() -> viewer.getView() != null);
        // The purchase bar asks for confirmation, and the positive button pays. The poll waits for
        // the balance the stub should hold after the video's price is taken.
        viewer.getView().findViewById(R.id.purchasebar).performClick();
        android.app.AlertDialog confirm = AppRun.until(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.until(() -> server.points("alice@example.com") == 450.0);
        // Started intents that are not the player are consumed and skipped until the player intent
        // appears.
        Intent play = AppRun.until(() -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return i != null && ExoVideoPlayerActivity.class.getName().equals(i.getComponent().getClassName()) ? i : null;
        });
        org.robolectric.android.controller.ActivityController<ExoVideoPlayerActivity> player =
                Robolectric.buildActivity(ExoVideoPlayerActivity.class, play).setup();
        // Right after setup, the latest dialog is the player's loading dialog.
        Dialog loading = ShadowDialog.getLatestDialog();
        player.pause().stop().destroy();   // left before the video got ready: its loading dialog goes with it
        assertFalse(loading.isShowing());
    }

    @Test
    public void profileDialogOfAListedStreamerOpens() {
        StreamerPostMainActivity page = openPage("1");
        listed();
        StreamerProfileFragment2 profile = new StreamerProfileFragment2();
        profile.setStreamer((Streamer) StreamersActivity.streamerMap.get("1"));
        profile.show(page.getFragmentManager(), "streamerProfileFragment");
        AppRun.until(() -> profile.getView() != null);
    }

    @Test
    public void actionButtonOfAMultiPointRoomAsksThenEnters() {
        // Puts streamer 1 online in mode "8", which the room intent must carry through as its
        // "mode" extra.
        server.setStreamerOnline("1", "8");
        StreamerPostMainActivity page = openPage("1");
        // The same one-second idle as in the free-room test, so the action button accepts the tap.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        page.actionButton.performClick();
        android.app.AlertDialog confirm = AppRun.until(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
        // The confirmation message must contain the text 60.0 before the user agrees to pay.
        assertTrue(shadowOf(confirm).getMessage().toString().contains("60.0"));
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Intent room = AppRun.until(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(StreamRoomActivity.class.getName(), room.getComponent().getClassName());
        assertEquals("8", room.getStringExtra("mode"));
    }

    @Test
    public void giftBeyondThePointsOffersToCharge() throws Exception {
        // Signs in again as a second account, overwriting the session from setup. This account
        // holds 20 points, as the assertion below checks, so the second gift goes beyond its
        // balance.
        logIn("bob@example.com", "502");
        StreamerPostMainActivity page = openPage("1");
        profileOf(page).giftButton.performClick();
        GiftSelectFragment gifts = AppRun.until(() -> (GiftSelectFragment) page.getFragmentManager().findFragmentByTag("giftSelectFragment"));
        GridView grid = AppRun.until(() -> {
            GridView g = gifts.getView() == null ? null : gifts.getView().findViewById(R.id.gift_grid);
            // Needs more than one cell, because the second gift is tapped.
            return g != null && g.getAdapter() != null && g.getAdapter().getCount() > 1 ? g : null;
        });
        grid.getAdapter().getView(1, null, grid).performClick();
        Dialog dialog = AppRun.until(() -> ShadowDialog.getLatestDialog());
        dialog.findViewById(R.id.conform).performClick();
        android.app.AlertDialog charge = AppRun.until(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("not enough points", shadowOf(charge).getMessage().toString());
        // The refused gift leaves the balance at 20.0; nothing is charged.
        assertEquals(20.0, server.points("bob@example.com"), 0);
        charge.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(com.quareno.yesliveclient.fragments.ChargeActivity.class.getName(),
                AppRun.until(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).getComponent().getClassName());
    }

    @Test
    public void offlineCallButtonStartsAVoiceCall() {
        // Mode "0" puts the streamer offline, and the page is opened with isAcceptOffline set so
        // the call button is offered.
        server.setStreamerOnline("1", "0");
        listed();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamerPostMainActivity.class)
                .putExtra("puberid", "1").putExtra("isAcceptOffline", true).putExtra("username", "alice@example.com");
        StreamerPostMainActivity page = Robolectric.buildActivity(StreamerPostMainActivity.class, intent).setup().get();
        // Only registration is awaited, since the tapped view is in the activity layout, not in
        // the fragment.
        AppRun.until(() -> page.getSupportFragmentManager().findFragmentByTag("PostMainFragment") != null);
        page.findViewById(R.id.animation_view).performClick();
        android.app.AlertDialog options = AppRun.until(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(options).clickOnItem(0);
        android.app.AlertDialog confirm = AppRun.until(() -> {
            android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            // Waits for a dialog other than the options list: the confirmation opened by choosing
            // the first option.
            return d != options ? d : null;
        });
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Intent call = AppRun.until(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(com.quareno.yesliveclient.fragments.OfflinePhoneCallActivity.class.getName(), call.getComponent().getClassName());
        // The server must have recorded a call state for the calling account.
        assertNotNull(server.callState("alice@example.com"));
    }

    /** Job 14: a gallery grid built with its list opens the tapped item full-screen. */
    @Test
    public void galleryCellOpensTheItemFullScreen() {
        // A bare Activity hosts the adapter, so the gallery cell is tested without the streamer
        // page.
        android.app.Activity a = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        com.quareno.yesliveclient.domain.StreamerPostGallery item = new com.quareno.yesliveclient.domain.StreamerPostGallery();
        item.setId("102");
        item.setExt("0");
        item.setIsPay("0");
        item.setPrice("0");
        item.setSrc(StreamersActivity.photoUrl + "102.jpg");
        new app.adapter.PostGalleryAdapter(a, new java.util.ArrayList<>(java.util.Arrays.asList(item))).getView(0, null, null).performClick();
        com.quareno.yesliveclient.fragments.PostImageDialogFragment viewer = AppRun.until(() ->
                (com.quareno.yesliveclient.fragments.PostImageDialogFragment) a.getFragmentManager().findFragmentByTag("streamerInfoImageFragment"));
        AppRun.until(() -> viewer.getView() != null);
        // A list of one item gives the viewer's pager exactly one page.
        assertEquals(1, viewer.pagerAdapter.getCount());
    }

    /** Job 14: a video given as a relative plain src plays through the media server, from its play button and when its page opens. */
    @Test
    public void relativeVideoSourcePlays() throws Exception {
        android.app.Activity a = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        java.util.List<View> views = new java.util.ArrayList<>(java.util.Arrays.asList(
                android.view.LayoutInflater.from(a).inflate(R.layout.fragment_items_page_full, null)));
        java.util.List<JSONObject> media = new java.util.ArrayList<>(java.util.Arrays.asList(
                new JSONObject().put("src", "payPic.php?id=103").put("ext", "1")));
        app.adapter.ImagePagerAdapter pager = new app.adapter.ImagePagerAdapter(views, media, a);
        // instantiateItem binds page 0 and sets pager.playButton, which is clicked next.
        pager.instantiateItem(new android.widget.FrameLayout(a), 0);
        String player = com.quareno.yesliveclient.fragments.ExoVideoPlayerActivity.class.getName();
        // The play button path must start the player activity.
        pager.playButton.performClick();
        assertEquals(player, AppRun.until(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).getComponent().getClassName());
        // playItem(0) is the path taken when the page opens, and it must start the player a second
        // time.
        pager.playItem(0);
        assertEquals(player, AppRun.until(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).getComponent().getClassName());
    }
}
