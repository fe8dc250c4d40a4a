/*
 * Covers the start-up version check and the main screen StreamersActivity under Robolectric with a
 * StubServer. Most tests sign in with SignIn.as and open the screen through open(). open() presets
 * the preferences that would otherwise raise first-run prompts. Each test then drives the UI and
 * checks the result in one of three places: the server (its favourites list and sessions),
 * SharedPreferences under "yeslive", or the next started activity. Teardown stops the server and
 * empties the static streamer maps, lists and session fields that StreamersActivity and ServerApi
 * keep between tests.
 */
package com.quareno.yesliveclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PostAdapter;
import app.adapter.StreamerAdapter;
import com.quareno.yesliveclient.domain.Streamer;
import com.quareno.yesliveclient.fragments.SignIn;
import com.quareno.yesliveclient.service.MyFirebaseMessagingService;

import com.google.firebase.messaging.RemoteMessage;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import network.ServerApi;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StubServer;

/** Job 1, the start-up version check; jobs 9-10, 12 (from the post list), 35-38 on the main screen StreamersActivity. */
@RunWith(RobolectricTestRunner.class)
public class StreamersJobsTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        StubSettings.pointAt(server);
    }

    @After
    public void stopServer() {
        server.stop();
        StreamersActivity.streamerMap.clear();
        StreamersActivity.streamerList.clear();
        StreamersActivity.favoriteStreamerMap.clear();
        StreamersActivity.favoriteStreamerList.clear();
        ServerApi.cookie = "";
        ServerApi.token = "";
    }

    private String get(String query) throws Exception {
        // The URL is built from the server's base URL. It sends ServerApi's current cookie, so
        // server checks see whichever account is signed in.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/process.php?" + query).openConnection();
        c.setRequestProperty("cookie", ServerApi.cookie);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("yeslive", Context.MODE_PRIVATE);
    }

    private static StreamersActivity open() {
        // Asked about notifications once already.
        prefs().edit().putInt("asknotify", 1).putBoolean("upgradeHint", false).commit();
        return Robolectric.buildActivity(StreamersActivity.class).setup().get();
    }

    private JSONArray favorites() throws Exception {
        // code=11 answers with the accounts followed by the current session as a JSON array.
        return new JSONArray(get("code=11"));
    }

    @Test
    public void sameVersionGoesOnToLogin() {
        Robolectric.buildActivity(PermisssionRequestActivity.class).setup();
        // With matching versions, the permission screen is expected to go straight on to
        // Login1Activity.
        assertEquals(Login1Activity.class, AppRun.next().getClass());
    }

    @Test
    public void otherServerVersionShowsTheUpdateDialog() {
        // Makes the server report a version one above the app's own, so the two differ.
        server.setAppVersion(ServerApi.appVersion + 1);
        Robolectric.buildActivity(PermisssionRequestActivity.class).setup();
        AlertDialog dialog = AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void browseAndSearchStreamers() throws Exception {
        SignIn.as(server, "alice@example.com");
        StreamersActivity activity = open();
        GridView grid = activity.findViewById(R.id.streamers);
        // The stub lists three streamers; the search text "mi" must narrow them to the single
        // expected one.
        AppRun.until(() -> grid.getAdapter().getCount() == 3);
        ((EditText) activity.findViewById(R.id.search)).setText("mi");
        AppRun.until(() -> grid.getAdapter().getCount() == 1);
        assertEquals("Mia", ((Streamer) grid.getAdapter().getItem(0)).getNick());
    }

    @Test
    public void followAStreamerFromThePostList() throws Exception {
        SignIn.as(server, "bob@example.com");
        StreamersActivity activity = open();
        ((BottomNavigationBar) activity.findViewById(R.id.bottom_navigation_bar)).selectTab(2);
        RecyclerView posts = activity.findViewById(R.id.msg_list);
        PostAdapter.PostViewHolder row = AppRun.until(() -> {
            // The list is measured and laid out at a fixed 1080x1920 on every poll so it binds its
            // rows. findViewHolderForAdapterPosition returns null until position 0 is bound.
            posts.measure(0, 0);
            posts.layout(0, 0, 1080, 1920);
            return (PostAdapter.PostViewHolder) posts.findViewHolderForAdapterPosition(0);
        });
        row.favoriteButton.performClick();
        AppRun.until(() -> {
            try {
                return favorites().length() == 1;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The server list is checked first, then the local flag in streamerMap, so both sides of
        // the follow are covered.
        AppRun.until(() -> ((Streamer) StreamersActivity.streamerMap.get("1")).getFavor() == 1);

        // And unfollowing from the same card; the heart stays there.
        PostAdapter.PostViewHolder again = AppRun.until(() -> {
            posts.measure(0, 0);
            posts.layout(0, 0, 1080, 1920);
            return (PostAdapter.PostViewHolder) posts.findViewHolderForAdapterPosition(0);
        });
        again.favoriteButton.performClick();
        AppRun.until(() -> ((Streamer) StreamersActivity.streamerMap.get("1")).getFavor() == 0);
        // The server must end with no followed streamers, while the button itself stays visible.
        assertEquals(0, favorites().length());
        assertEquals(android.view.View.VISIBLE, again.favoriteButton.getVisibility());
    }

    @Test
    public void notificationOpensTheStreamersPage() throws Exception {
        SignIn.as(server, "alice@example.com");
        MyFirebaseMessagingService push = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager shown = (NotificationManager) push.getSystemService(Context.NOTIFICATION_SERVICE);
        // The app is in the background with its task still there (Android 10+ lists only the app's own tasks).
        ActivityManager am = (ActivityManager) push.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(push, StreamersActivity.class);
        shadowOf(am).setTasks(List.of(task));
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                push.getPackageName(), android.os.Process.myPid(), new String[] {push.getPackageName()});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(List.of(process));
        // Two streamers, each pushed once, so the test can catch notifications that share one
        // target.
        String[] ids = {"2", "10001"};
        android.app.PendingIntent[] taps = new android.app.PendingIntent[ids.length];
        for (int i = 0; i < ids.length; i++) {   // both pushes first: each notification keeps its own streamer
            push.onMessageReceived(new RemoteMessage.Builder("app").addData("action", "puberOnlineFCM").addData("puber_id", ids[i]).build());
            // Takes the content intent of the only notification, then cancels it so get(0) on the
            // next pass is the new one.
            taps[i] = shadowOf(shown).getAllNotifications().get(0).contentIntent;
            shown.cancelAll();
            android.os.SystemClock.sleep(5);   // the next notification gets another id
        }
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i];
            // Every tap is replayed only after both pushes. Login1Activity must forward to
            // StreamersActivity, which then opens the page of that notification's own streamer.
            Robolectric.buildActivity(Login1Activity.class, shadowOf(taps[i]).getSavedIntent()).setup();
            StreamersActivity main = (StreamersActivity) AppRun.next();
            Intent page = AppRun.until(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            assertEquals(StreamerPostMainActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(id, page.getStringExtra("puberid"));
        }
    }

    @Test
    public void pullToRefreshKeepsStreamersTheMapLacks() throws Exception {
        SignIn.as(server, "alice@example.com");
        StreamersActivity activity = open();
        GridView grid = activity.findViewById(R.id.streamers);
        AppRun.until(() -> grid.getAdapter().getCount() == 3);
        StreamersActivity.streamerMap.clear();   // what another StreamersActivity's onDestroy does
        StreamersActivity.streamerList.clear();
        ServerApi.refreshStreamerList(activity, (StreamerAdapter) grid.getAdapter(), 0, "");   // the pull to refresh
        AppRun.until(() -> !StreamersActivity.streamerList.isEmpty());
        // The refresh must restore all three streamers in both the list and the map, though the
        // map was empty.
        assertEquals(3, StreamersActivity.streamerList.size());
        assertEquals(3, StreamersActivity.streamerMap.size());
    }

    @Test
    public void scatteredServerErrorsKeepTheUserSignedIn() throws Exception {
        SignIn.as(server, "alice@example.com");
        StreamersActivity activity = open();
        String session = ServerApi.cookie;
        for (int i = 0; i < 5; i++) {   // over a session, five point refreshes answered and five failed (HTTP 500) by turns
            ServerApi.cookie = session;
            // The point is cleared so the poll can see the refresh write a fresh value.
            ServerApi.point = "";
            activity.refreshPoints();
            AppRun.until(() -> !ServerApi.point.isEmpty());
            // A cookie the server does not know makes this refresh fail. The loop then waits for
            // expiredRetryCount to change, which shows the failure was handled.
            ServerApi.cookie = "PHPSESSID=lost; path=/";
            int errors = ServerApi.expiredRetryCount;
            activity.refreshPoints();
            AppRun.until(() -> ServerApi.expiredRetryCount != errors);
        }
        // The activity not finishing shows that the failed refreshes did not sign the user out.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void messageNotificationOpensTheMessagesTab() throws Exception {
        SignIn.as(server, "alice@example.com");
        // The isnotify extra, even empty, routes start-up to the messages tab, position 3, with
        // its refresh view shown.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Login1Activity.class).putExtra("isnotify", "");
        Robolectric.buildActivity(Login1Activity.class, intent).setup();
        StreamersActivity main = (StreamersActivity) AppRun.next();
        assertEquals(3, ((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).getCurrentSelectedPosition());
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.refresh_messages).getVisibility());
    }

    @Test
    public void pushNotificationsTurnOffAndOn() throws Exception {
        SignIn.as(server, "alice@example.com");
        StreamersActivity activity = open();
        ToggleButton toggle = activity.findViewById(R.id.toggleButton);
        // Notifications start on; each tap on the notify row flips the toggle and stores "1" for
        // off or "0" for on.
        assertTrue(toggle.isChecked());
        activity.findViewById(R.id.notify).performClick();
        assertFalse(toggle.isChecked());
        assertEquals("1", prefs().getString("notify", ""));
        activity.findViewById(R.id.notify).performClick();
        assertTrue(toggle.isChecked());
        assertEquals("0", prefs().getString("notify", ""));
    }

    @Test
    public void firstRunAsksAboutNotificationsOnce() throws Exception {
        SignIn.as(server, "alice@example.com");
        // asknotify is not preset here, unlike in open(), so the first-run prompt appears.
        prefs().edit().putBoolean("upgradeHint", false).commit();
        StreamersActivity activity = Robolectric.buildActivity(StreamersActivity.class).setup().get();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt text is compared with the string resource the activity uses for this
        // question.
        assertEquals(activity.getString(2131951660), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs work posted by the click before the stored values are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, prefs().getInt("asknotify", 0));
        assertEquals("1", prefs().getString("notify", ""));
        assertFalse(((ToggleButton) activity.findViewById(R.id.toggleButton)).isChecked());
    }

    @Test
    public void logOutEndsTheSessionAndReturnsToLogin() throws Exception {
        SignIn.as(server, "alice@example.com");
        // The token is kept before logout so the server can be asked afterwards whether the
        // session still exists.
        String token = ServerApi.token;
        StreamersActivity activity = open();
        activity.findViewById(R.id.logout).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = AppRun.until(() -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Intents for other screens are consumed and skipped until Login1Activity is started.
            return i == null || i.getComponent() == null || !i.getComponent().getClassName().equals(Login1Activity.class.getName()) ? null : i;
        });
        assertTrue(activity.isFinishing());
        // The server must no longer map the token to an account, and the stored token must be
        // cleared.
        assertNull(server.accountOfSession(token));
        assertEquals("", prefs().getString("token", ""));
    }

    @Test
    public void newVersionAsksToUpdate() throws Exception {
        SignIn.as(server, "alice@example.com");
        server.setAppVersion(ServerApi.appVersion + 1);
        StreamersActivity activity = open();
        AlertDialog dialog = AppRun.until(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Dialogs are filtered by their message, since another dialog may be the latest when
            // the update prompt is not yet shown.
            return d != null && activity.getString(2131951721).equals(shadowOf(d).getMessage().toString()) ? d : null;
        });
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Agreeing to update starts an ACTION_VIEW intent from the activity.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void backAsksThenExits() throws Exception {
        SignIn.as(server, "alice@example.com");
        StreamersActivity activity = open();
        // Back raises a confirmation, and the positive button finishes the main screen.
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
