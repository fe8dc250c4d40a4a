package com.quareno.yesliveclient.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quareno.yesliveclient.AppRun;
import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.StreamersActivity;
import com.quareno.yesliveclient.domain.MessageDetail;
import com.quareno.yesliveclient.service.MyFirebaseMessagingService;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;

import network.ServerApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Issue 8: private chat with paid media, mute/block, a gift from the chat, and buying points (jobs 24, 25, 18, 26). */
@RunWith(RobolectricTestRunner.class)
public class MessageChargeJobsTest extends SignIn {
    /**
     * JUnit runs this before SignIn.stopServer. These statics outlive the activity, so the next
     * test's wait on phoneVerify and any refreshData call must not see this test's values.
     */
    @After
    public void clearAppState() {
        ServerApi.phoneVerify = "";
        MyFirebaseMessagingService.messageDetailActivity = null;
    }

    /** The chat with Mia (streamer 1: message fee 5), its seeded messages loaded. */
    private Activity openChatWithMia() {
        // Every extra is a string. Room "1" is Mia (fee 5), and "0" starts her neither muted nor
        // blocked.
        Intent intent = new Intent().putExtra("room", "1").putExtra("username", "Mia").putExtra("pic", "")
                .putExtra("mute", "0").putExtra("block", "0");
        Activity a = Robolectric.buildActivity(MessageDetailActivity.class, intent).setup().get();
        ListView list = a.findViewById(R.id.messageList);
        // The seeded paid-photo message is the sign that the history has loaded; tests that look
        // at rows rely on this wait.
        AppRun.until(() -> listHas(list, "a photo for you"));
        return a;
    }

    /**
     * Scans the adapter's items, not the rows on screen, and matches substrings. Any item that is
     * not a MessageDetail throws ClassCastException.
     */
    private static boolean listHas(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MessageDetail) list.getAdapter().getItem(i)).getMsg().contains(text)) return true;
        }
        return false;
    }

    /**
     * AppRun.until for the steps after a gift is sent: the app then plays the gift's Lottie animation from
     * the gift's "animation" value, which the server stand-in gives as a bare name (it serves no animation
     * files), so Lottie's default failure listener throws on the main looper; that one failure is passed over.
     */
    private static void untilPastGiftAnimation(java.util.function.Supplier<Boolean> done) {
        // One 20-second limit over all retries, so a repeating animation failure ends in "timed
        // out" rather than looping forever.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            try {
                AppRun.until(done);
                return;
            } catch (IllegalStateException e) {
                // The constant comes first so a null message rethrows instead of throwing
                // NullPointerException; any other IllegalStateException is rethrown as well.
                if (!"Unable to parse composition".equals(e.getMessage())) throw e;
            }
        }
        throw new AssertionError("timed out");
    }

    private static void clickOk() {
        // A dismissed dialog can still be the latest one, so only a showing dialog ends the wait.
        AlertDialog d = AppRun.until(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != null && latest.isShowing() ? latest : null;
        });
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Job 24: a message goes out (its fee is charged) and a push brings in the streamer's answer. */
    @Test
    public void chatSendsAndReceives() {
        // Read from the server, where the charge is stored, not from ServerApi.point.
        double before = server.points(ALICE);
        Activity a = openChatWithMia();
        ListView list = a.findViewById(R.id.messageList);
        ((EditText) a.findViewById(R.id.messageInput)).setText("Hello Mia");
        a.findViewById(R.id.sendButton).performClick();
        AppRun.until(() -> listHas(list, "Hello Mia"));
        // 5 is Mia's message fee. Points are doubles, hence the 0.001 delta.
        assertEquals(before - 5, server.points(ALICE), 0.001);
        server.streamerSays("1", ALICE, "Nice to see you", null);
        // Refreshes the chat as the push would. The reference is reset to null after each test, so
        // it can only point at the chat opened here.
        MyFirebaseMessagingService.messageDetailActivity.refreshData();
        AppRun.until(() -> listHas(list, "Nice to see you"));
    }

    /** Job 24: the paid photo in the chat is bought from its row. */
    @Test
    public void paidPhotoInChatIsBought() {
        double before = server.points(ALICE);
        Activity a = openChatWithMia();
        ListView list = a.findViewById(R.id.messageList);
        // Stays -1 if nothing matches, which openChatWithMia's wait rules out; if several rows
        // match, the last one wins.
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MessageDetail) list.getAdapter().getItem(i)).getMsg().contains("a photo for you")) row = i;
        }
        // Builds a fresh row from the adapter and clicks it, which exercises the click handling
        // that getView sets.
        list.getAdapter().getView(row, null, list).performClick();
        clickOk();
        // The purchase completes asynchronously, so wait for any drop before checking the exact
        // amount.
        AppRun.until(() -> server.points(ALICE) < before);
        // 20 is the seeded photo's price.
        assertEquals(before - 20, server.points(ALICE), 0.001);
    }

    /** Job 25: mute and block from the chat are stored and shown. */
    @Test
    public void muteAndBlockFromChat() {
        Activity a = openChatWithMia();
        a.findViewById(R.id.muteButton).performClick();
        AppRun.until(() -> a.findViewById(R.id.muteIcon).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.blockButton).performClick();
        AppRun.until(() -> a.findViewById(R.id.blockIcon).getVisibility() == View.VISIBLE);
        server.streamerSays("1", ALICE, "While blocked", null);   // a blocked streamer's message never arrives
        // A second click on block undoes it; the icon then becomes INVISIBLE, not GONE.
        a.findViewById(R.id.blockButton).performClick();
        AppRun.until(() -> a.findViewById(R.id.blockIcon).getVisibility() == View.INVISIBLE);
        server.streamerSays("1", ALICE, "After unblocking", null);
        MyFirebaseMessagingService.messageDetailActivity.refreshData();
        ListView list = a.findViewById(R.id.messageList);
        AppRun.until(() -> listHas(list, "After unblocking"));
        // Checked only after the later message has shown, so a late delivery of the blocked one
        // could not be missed.
        assertFalse(listHas(list, "While blocked"));
    }

    /** Job 18 (from the chat): a picked gift is confirmed, paid for and shows in the conversation. */
    @Test
    public void giftFromChat() {
        double before = server.points(ALICE);
        Activity a = openChatWithMia();
        a.findViewById(R.id.giftButton).performClick();
        // The lambda yields null until a dialog exists, so this waits for the picker.
        Dialog picker = AppRun.until(() -> ShadowDialog.getLatestDialog());
        GridView grid = picker.findViewById(R.id.gift_grid);
        AppRun.until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // The first gift in the grid is the one named "糖果", costing 10 points.
        grid.getAdapter().getView(0, null, grid).performClick();
        clickOk();
        ListView list = a.findViewById(R.id.messageList);
        untilPastGiftAnimation(() -> listHas(list, "糖果"));
        // Checked before the second gift, so only the first charge is counted.
        assertEquals(before - 10, server.points(ALICE), 0.001);
        // The gift call with a message (as the streamer page sends it): spaces and Chinese reach the server.
        ServerApi.sendGift(a, 1, 1, "rose", null, (MessageDetailActivity) a, null, "for you 你好");
        untilPastGiftAnimation(() -> listHas(list, "for you 你好"));
    }

    /** Picks the first pack and the pay option with that title; returns the screen it opens. */
    private static Activity payWith(Activity charge, String title) {
        GridView grid = charge.findViewById(R.id.charge_grid);
        AppRun.until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        grid.getAdapter().getView(0, null, grid).performClick();
        // The lambda yields null until a showing dialog with the pay options exists.
        android.view.ViewGroup box = AppRun.until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() ? d.findViewById(R.id.options_container) : null;
        });
        for (int i = 0; i < box.getChildCount(); i++) {
            // getText returns a CharSequence, hence contentEquals. Every child with that title is
            // clicked.
            if (title.contentEquals(((TextView) box.getChildAt(i)).getText())) box.getChildAt(i).performClick();
        }
        // The screen the chosen pay option starts.
        return AppRun.next();
    }

    /** Job 26 from the me tab: a card order is settled only by markPaid; ATM shows its QR, amount and countdown; USDT its address. */
    @Test
    public void chargeOrderAddsPointsOnlyWhenPaid() {
        double before = server.points(ALICE);
        StreamersActivity main = Robolectric.buildActivity(StreamersActivity.class).setup().get();
        ((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(4);
        // The tab has loaded the account once phoneVerify is "1". Because it is reset to "" after
        // each test, a value left from an earlier test cannot pass this wait.
        AppRun.until(() -> ServerApi.phoneVerify.equals("1"));
        main.findViewById(R.id.online_charge).performClick();
        Activity charge = AppRun.next();
        assertEquals(ChargeWebActivity.class, payWith(charge, "信用卡").getClass());
        String order = server.latestOrderId(ALICE);
        assertNotNull(order);
        // Placing the order alone adds no points.
        assertEquals(before, server.points(ALICE), 0.001);
        assertTrue(server.markPaid(order));
        // The first pack adds 100 points once the order is paid.
        assertEquals(before + 100, server.points(ALICE), 0.001);

        // The same charge screen is reused for a second order, this time paid by ATM.
        ChargeWebActivity qr = (ChargeWebActivity) payWith(charge, "ATM");
        TextView countdown = qr.findViewById(R.id.pay_countdown);
        // Both QR images and the countdown text fill in asynchronously.
        AppRun.until(() -> qr.qrcode.getDrawable() != null && qr.qrcode1.getDrawable() != null && countdown.length() > 0);
        assertEquals(View.VISIBLE, qr.findViewById(R.id.qr_panel).getVisibility());
        // The amount of the first pack, formatted as a double.
        assertTrue(qr.priceMsg.getText().toString().contains("100.0"));
        String left = countdown.getText().toString();
        // Proves that the countdown ticks, not just that it is shown.
        AppRun.until(() -> !left.contentEquals(countdown.getText()));
        qr.qrcode.performClick();
        // Tapping the QR saves it as <order id>.png in the files dir; latestOrderId is now the ATM
        // order.
        assertTrue(new java.io.File(qr.getFilesDir(), server.latestOrderId(ALICE) + ".png").exists());

        ChargeWebActivity usdt = (ChargeWebActivity) payWith(charge, "USDT");
        AppRun.until(() -> usdt.usdtPanel.getVisibility() == View.VISIBLE);
        usdt.copyText.performClick();
        assertEquals(usdt.copyText.getText().toString(), ((android.content.ClipboardManager) usdt.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        // Neither the ATM nor the USDT order was marked paid, so the total is still the card
        // order's +100.
        assertEquals(before + 100, server.points(ALICE), 0.001);
    }

    /** Job 24: a message-list row recycled from one gift message shows only the next gift's points, and the gift tag is taken out of the text. */
    @Test
    public void recycledGiftRowShowsItsOwnPoints() {
        // A plain Activity is enough as context; the adapter is tested apart from
        // MessageDetailActivity.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        app.adapter.MessageListAdapter adapter = new app.adapter.MessageListAdapter(a, java.util.Arrays.asList(
                new com.quareno.yesliveclient.domain.Message("1", "1", "a rose *-Gift-Msg-10*", "", "0", "", "Mia", "1", "0", "0", 0),
                new com.quareno.yesliveclient.domain.Message("2", "2", "2 cakes *-Gift-Msg-50*", "", "0", "", "Lena", "2", "0", "0", 0)));
        androidx.recyclerview.widget.RecyclerView list = new androidx.recyclerview.widget.RecyclerView(a);
        list.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(a));
        // One holder is bound to row 0, then to row 1, the way a recycled row would be.
        app.adapter.MessageListAdapter.MessageViewHolder row = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        // 50 comes from the second message's "*-Gift-Msg-50*" tag; nothing may be left over from
        // row 0's 10.
        assertEquals("+50", row.giftPointText.getText().toString());
    }
}
