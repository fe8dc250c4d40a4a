package com.quareno.yesliveclient.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkDispatcher;
import com.android.volley.toolbox.Volley;
import com.quareno.yesliveclient.AppRun;
import com.quareno.yesliveclient.CooperActivity;
import com.quareno.yesliveclient.LanguageActivity;
import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.StreamersActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import network.ServerApi;
import network.VolleySingleton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import support.AppHttpStack;

/** Issue 7: the "me" tab screens (jobs 27 to 34). */
@RunWith(RobolectricTestRunner.class)
public class MeTabJobsTest extends SignIn {
    /**
     * photos is static, so bought photos would carry into the next test's grid count, which
     * expects exactly one.
     */
    @After
    public void clearAppState() {
        PurchasedPhotoActivity.photos.clear();
    }

    /**
     * String.valueOf turns a dialog with no message into "null", so text comparisons fail instead
     * of throwing.
     */
    private static String latestDialogText() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Volley's network threads alive now (each request queue made starts four and never stops them). */
    private static long volleyThreads() {
        // Counting by class leaves out threads of other pools.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    /** Crops and uploads an avatar from the me tab, to processUrl; returns the main screen. */
    private static StreamersActivity uploadAvatar(String processUrl) {
        // processUrl is set after main's setup, so only the upload started by the confirm click
        // uses it; the failure test aims it at a missing page.
        StreamersActivity main = Robolectric.buildActivity(StreamersActivity.class).setup().get();
        StreamersActivity.processUrl = processUrl;
        // CooperActivity takes its inputs through static setters before it is built; they outlive
        // the test, so callers clear them after.
        CooperActivity.setStreamersActivity(main);
        CooperActivity.setBannerMode(false);
        CooperActivity.setSourceBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        CooperActivity.setTargetImageView(new ImageView(main));
        Activity crop = Robolectric.buildActivity(CooperActivity.class).setup().get();
        crop.findViewById(R.id.confirm_button).performClick();
        return main;
    }

    /** Idles the main looper until the dialog with this text shows; returns the longest single idle it took, in ms. */
    private static long untilDialog(String text) throws InterruptedException {
        // 20 s deadline for the dialog.
        long longest = 0, end = System.currentTimeMillis() + 20000;
        while (ShadowAlertDialog.getLatestAlertDialog() == null || !text.equals(latestDialogText())) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            long t = System.currentTimeMillis();
            // Each pass runs up to 100 ms of main-looper work; if the upload ran on the main
            // thread, one idle would take as long as the upload.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            longest = Math.max(longest, System.currentTimeMillis() - t);
            // The pause lets the background upload move between idles.
            Thread.sleep(20);
        }
        // Once the result dialog shows, no progress dialog may still be visible.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse("progress still shown", d instanceof ProgressDialog && d.isShowing());
        }
        return longest;
    }

    /** Job 27: the web charge page opens with a purchase token from the server. */
    @Test
    public void purchasePointPageOpensWithToken() {
        Activity a = Robolectric.buildActivity(PurchasePointActivity.class).setup().get();
        WebView web = a.findViewById(R.id.chargewebview);
        String url = AppRun.until(() -> shadowOf(web).getLastLoadedUrl());
        assertTrue(url, url.startsWith(PurchasePointActivity.chargePageUrl));
        // A URL longer than the prefix means the token after the "#" is not empty.
        assertTrue(url, url.length() > PurchasePointActivity.chargePageUrl.length());
    }

    /** Job 28: the records load, and the paid-message and photo filters keep their one record each. */
    @Test
    public void purchaseRecordsListAndFilterPaidMessages() {
        Activity a = Robolectric.buildActivity(PurchaseRecordActivity.class).setup().get();
        ListView list = a.findViewById(R.id.listview_purchase_record);
        // The server holds two records, one paid message and one photo, so each filter leaves one.
        AppRun.until(() -> list.getAdapter().getCount() == 2);
        ((CheckBox) a.findViewById(R.id.filtShortMessageCheckBox)).performClick();
        // Waiting for the count to change keeps the next check from passing on the unfiltered
        // list.
        AppRun.until(() -> list.getAdapter().getCount() != 2);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(a.getString(R.string.menu_charged_message),
                ((com.quareno.yesliveclient.domain.PurchaseRecord) list.getAdapter().getItem(0)).getKind());
        // The photo filter matches a kind by its first two characters ("寫真照片").
        ((CheckBox) a.findViewById(R.id.filtPhotoCheckBox)).performClick();
        // The count stays 1 when switching filters, so the wait is on the kind instead.
        AppRun.until(() -> ((com.quareno.yesliveclient.domain.PurchaseRecord) list.getAdapter().getItem(0)).getKind().startsWith("寫真"));
        assertEquals(1, list.getAdapter().getCount());
    }

    /** Job 29: a photo bought through the app (code 16) is shown in the grid. */
    @Test
    public void purchasedPhotosShowTheBoughtOne() {
        double before = server.points(ALICE);
        // Points dropping shows the purchase went through before the grid is loaded.
        ServerApi.showMediaDialog(Robolectric.buildActivity(Activity.class).setup().get(), "101", 0, 0);
        AppRun.until(() -> server.points(ALICE) < before);
        Activity a = Robolectric.buildActivity(PurchasedPhotoActivity.class).setup().get();
        GridView grid = a.findViewById(R.id.yourPhotoGrid);
        AppRun.until(() -> grid.getAdapter().getCount() == 1);
        assertEquals(View.VISIBLE, grid.getVisibility());
    }

    /** Job 30: a cropped avatar is uploaded and the me tab says so, without holding up the screen meanwhile. */
    @Test
    public void croppedAvatarIsUploaded() throws Exception {
        StreamersActivity main = uploadAvatar(StreamersActivity.processUrl);
        long longest = untilDialog(main.getString(0x7f130128));
        // 1500 ms cap on any single idle of the main looper.
        assertTrue("main thread held " + longest + " ms", longest < 1500);
        CooperActivity.setSourceBitmap(null);
        CooperActivity.setStreamersActivity(null);
        CooperActivity.setTargetImageView(null);
    }

    /** Job 30: an upload the server fails closes the progress dialog and says so. */
    @Test
    public void failedAvatarUploadIsReported() throws Exception {
        // A missing page makes the upload fail.
        StreamersActivity main = uploadAvatar(server.baseUrl() + "/gone.php");
        untilDialog(main.getString(R.string.titel_UnCon));
        CooperActivity.setSourceBitmap(null);
        CooperActivity.setStreamersActivity(null);
        CooperActivity.setTargetImageView(null);
    }

    /** Job 30: a banner picked from a gallery that gives no file path for it is still uploaded. */
    @Test
    public void bannerWithoutAFilePathIsUploaded() {
        StreamersActivity main = Robolectric.buildActivity(StreamersActivity.class).setup().get();
        // A content Uri with no file path; the picture is readable only as the stream registered
        // on the resolver.
        Uri picked = Uri.parse("content://pictures.example/banner/1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        // The gallery result is delivered straight to the activity.
        main.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(picked));
        String done = main.getString(0x7f130128);
        AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && done.equals(latestDialogText()));
    }

    /** Job 31: a new nickname is saved on the server. */
    @Test
    public void nicknameIsChanged() throws Exception {
        // The "edit" extra of 1 opens the nickname form; without it the password form opens.
        Activity a = Robolectric.buildActivity(ModifyUserActivity.class, new Intent().putExtra("edit", 1)).setup().get();
        // Lets work posted during setup finish before the field is filled.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((EditText) a.findViewById(R.id.input_field)).setText("Alicia");
        a.findViewById(R.id.submit_button).performClick();
        AppRun.until(() -> "Alicia".equals(ServerApi.nick));
        assertEquals(a.getString(R.string.modify_success), AppRun.until(() -> latestDialogText()));
        // Signing in again reloads nick from the server, so the check shows the name was stored
        // there and not only in the client.
        SignIn.as(server, ALICE);
        assertEquals("Alicia", ServerApi.nick);
    }

    /** Job 31: the password is changed; a wrong old password is refused with an error. No password is in a URL. */
    @Test
    public void passwordChangeNeedsTheOldPassword() {
        List<String> urls = new CopyOnWriteArrayList<>();
        // A fresh queue, so the listener sees only this test's requests.
        ServerApi.requestQueue = Volley.newRequestQueue(RuntimeEnvironment.getApplication(), new AppHttpStack());
        // Records each finished request's URL, for the check that no password is in one.
        ServerApi.requestQueue.addRequestFinishedListener(r -> urls.add(r.getUrl()));
        Activity a = Robolectric.buildActivity(ModifyUserActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((EditText) a.findViewById(R.id.input_field)).setText("wrong-pass");
        ((EditText) a.findViewById(R.id.new_password_field)).setText("Zq81xwTp");
        ((EditText) a.findViewById(R.id.confirm_password_field)).setText("Zq81xwTp");
        a.findViewById(R.id.submit_button).performClick();
        AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(a.getString(R.string.modify_success).equals(latestDialogText()));
        // Cleared so the next wait sees only the dialog from the second submit, not the refusal.
        ShadowAlertDialog.reset();
        ((EditText) a.findViewById(R.id.input_field)).setText("alice-pass");
        a.findViewById(R.id.submit_button).performClick();
        String saved = a.getString(R.string.modify_success);
        AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && saved.equals(latestDialogText()));
        // Both the old and the new password are checked.
        assertFalse(urls.toString(), urls.toString().contains("alice-pass") || urls.toString().contains("Zq81xwTp"));
    }

    /** Job 32: a picked language is stored, closes the screen, and the missions screen opened next shows it. */
    @Test
    public void languageIsStored() {
        // Nothing is stored yet, so the first pick, tw, must be a change too.
        String[][] picks = {{"tw", "任務"}, {"cn", "任务"}, {"en", "Missions"}};
        int[] buttons = {R.id.language_tw, R.id.language_cn, R.id.language_en};
        // A new mission screen is built after each pick, so it reads the language just stored; its
        // title must appear exactly once.
        for (int i = 0; i < picks.length; i++) {
            Activity a = Robolectric.buildActivity(LanguageActivity.class).setup().get();
            ((RadioButton) a.findViewById(buttons[i])).performClick();
            // Mode 0 is the private preferences mode.
            assertEquals(picks[i][0], a.getSharedPreferences("yeslive", 0).getString("language", ""));
            assertTrue(a.isFinishing());
            java.util.ArrayList<View> shown = new java.util.ArrayList<>();
            Robolectric.buildActivity(MissionActivity.class).setup().get().getWindow().getDecorView()
                    .findViewsWithText(shown, picks[i][1], View.FIND_VIEWS_WITH_TEXT);
            assertEquals(picks[i][1], 1, shown.size());
        }
    }

    /** Job 33: the finished login mission's reward is claimed and the points go up; the calls and the badge refresh share one request queue. */
    @Test
    public void missionRewardIsClaimed() {
        double before = server.points(ALICE);
        Activity a = Robolectric.buildActivity(MissionActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.mission_list);
        AppRun.until(() -> list.getAdapter().getItemCount() > 0);
        // Creates the shared queue before counting, so its threads are in the baseline; any later
        // new queue would raise the count.
        VolleySingleton.getInstance(a);
        long threads = volleyThreads();
        // RecyclerView makes no child views until measured and laid out; 5000 px is tall enough to
        // lay out every mission.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        boolean clicked = false;
        for (int i = 0; i < list.getChildCount() && !clicked; i++) {
            View button = list.getChildAt(i).findViewById(R.id.mission_button);
            // Only a claimable mission's button has a click listener; the first such one is
            // clicked.
            if (button.hasOnClickListeners()) {
                clicked = button.performClick();
            }
        }
        assertTrue("no claimable mission", clicked);
        AppRun.until(() -> server.points(ALICE) > before);
        // The login mission pays exactly 5 points.
        assertEquals(before + 5, server.points(ALICE), 0.001);
        Robolectric.buildActivity(StreamersActivity.class).setup().pause().resume();   // the badge counts missions on each resume
        // An equal count means the resume reused the shared queue instead of starting another.
        assertEquals(threads, volleyThreads());
    }

    /** Job 34: a complaint is filed, the service answers, and the user replies in the thread. */
    @Test
    public void complaintThreadWithCustomerService() {
        Activity a = Robolectric.buildActivity(ComplaintActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.complaint_input)).setText("My points are missing");
        a.findViewById(R.id.send_button).performClick();
        RecyclerView list = a.findViewById(R.id.complaint_list);
        AppRun.until(() -> list.getAdapter().getItemCount() == 2); // the seeded thread and the new one
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        java.util.ArrayList<View> rows = new java.util.ArrayList<>();
        list.findViewsWithText(rows, "My points are missing", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, rows.size());
        View row = rows.get(0);
        // Climbs from the text view to the list's direct child, the row item that takes the click.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        row.performClick();
        Intent open = AppRun.until(() -> shadowOf(a).getNextStartedActivity());
        // The server adds a reply to the thread named by serviceId, so the detail shows the
        // complaint and the reply.
        assertTrue(server.serviceReplies(open.getStringExtra("serviceId"), "We are checking"));
        Activity detail = Robolectric.buildActivity(ComplaintDetailActivity.class, open).setup().get();
        ListView messages = detail.findViewById(R.id.messageList);
        AppRun.until(() -> messages.getAdapter().getCount() == 2);
        ((EditText) detail.findViewById(R.id.messageInput)).setText("Thanks");
        detail.findViewById(R.id.sendButton).performClick();
        // The user's reply is the third message.
        AppRun.until(() -> messages.getAdapter().getCount() == 3);
    }

    /** Job 28: a record row that showed a photo record, recycled for another kind, opens no dialog of the photo record. */
    @Test
    public void recycledRecordRowOpensNoStaleDialog() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        app.adapter.PurchaseRecordAdapter adapter = new app.adapter.PurchaseRecordAdapter(a, new java.util.ArrayList<>(java.util.Arrays.asList(
                new com.quareno.yesliveclient.domain.PurchaseRecord("2025/05/20 10:00:00", "1", "寫真照片", "30", "Mia"),
                new com.quareno.yesliveclient.domain.PurchaseRecord("2025/05/21 10:00:00", "2", "私聊", "5", "Mia"))));
        // The row is bound to the photo record, then rebound to the other kind through
        // convertView; a click must act for the second record only.
        View row = adapter.getView(0, null, null);
        adapter.getView(1, row, null);
        row.performClick();
        // Null means no dialog was shown by the click.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Job 34: a complaint dated by day only is listed with a blank time. */
    @Test
    public void complaintDatedByDayOnlyIsListed() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        com.quareno.yesliveclient.domain.Complaint c = new com.quareno.yesliveclient.domain.Complaint();
        c.setServiceId("1");
        c.setMsg("My points are missing");
        // A date with no time part must give a blank time, not an error.
        c.setAdate("2025-05-20");
        c.setUnreadCount("0");
        app.adapter.ComplaintAdapter adapter = new app.adapter.ComplaintAdapter(a, java.util.Arrays.asList(c));
        RecyclerView list = new RecyclerView(a);
        list.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(a));
        app.adapter.ComplaintAdapter.ComplaintViewHolder row = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(row, 0);
        assertEquals("", row.time.getText().toString());
    }

    /** Job 34: a thread message without a date is shown with a blank time. */
    @Test
    public void threadMessageWithoutADateIsShown() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        com.quareno.yesliveclient.domain.ComplaintDetail d = new com.quareno.yesliveclient.domain.ComplaintDetail();
        d.setSend_role("2");
        d.setMsg("We are checking");
        // No date is set on the message.
        View line = new app.adapter.ComplaintDetailAdapter(a, java.util.Arrays.asList(d), new ListView(a)).getView(0, null, null);
        assertEquals("", ((android.widget.TextView) line.findViewById(R.id.tv_detail_time)).getText().toString());
    }
}
