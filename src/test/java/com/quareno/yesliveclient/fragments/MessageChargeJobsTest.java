package com.quareno.yesliveclient.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.quareno.yesliveclient.AppRun;
import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.StubSettings;
import com.quareno.yesliveclient.domain.MessageDetail;
import com.quareno.yesliveclient.service.MyFirebaseMessagingService;

import network.ServerApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

/** Issue 8: private chat with paid media, mute/block, a gift from the chat, and buying points (jobs 24, 25, 18, 26). */
@RunWith(RobolectricTestRunner.class)
public class MessageChargeJobsTest {
    private static final String ALICE = "alice@example.com";
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        StubSettings.pointAt(server);
        SignIn.as(server, ALICE);
    }

    @After
    public void stopServer() {
        SignIn.out();
        ServerApi.phoneVerify = "";
        MyFirebaseMessagingService.messageDetailActivity = null;
        server.stop();
    }

    /** The chat with Mia (streamer 1: message fee 5), its seeded messages loaded. */
    private Activity openChatWithMia() {
        Intent intent = new Intent().putExtra("room", "1").putExtra("username", "Mia").putExtra("pic", "")
                .putExtra("mute", "0").putExtra("block", "0");
        Activity a = Robolectric.buildActivity(MessageDetailActivity.class, intent).setup().get();
        ListView list = a.findViewById(R.id.messageList);
        AppRun.until(() -> listHas(list, "a photo for you"));
        return a;
    }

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
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            try {
                AppRun.until(done);
                return;
            } catch (IllegalStateException e) {
                if (!"Unable to parse composition".equals(e.getMessage())) throw e;
            }
        }
        throw new AssertionError("timed out");
    }

    private static void clickOk() {
        AlertDialog d = AppRun.until(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != null && latest.isShowing() ? latest : null;
        });
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Job 24: a message goes out (its fee is charged) and a push brings in the streamer's answer. */
    @Test
    public void chatSendsAndReceives() {
        double before = server.points(ALICE);
        Activity a = openChatWithMia();
        ListView list = a.findViewById(R.id.messageList);
        ((EditText) a.findViewById(R.id.messageInput)).setText("Hello Mia");
        a.findViewById(R.id.sendButton).performClick();
        AppRun.until(() -> listHas(list, "Hello Mia"));
        assertEquals(before - 5, server.points(ALICE), 0.001);
        server.streamerSays("1", ALICE, "Nice to see you", null);
        MyFirebaseMessagingService.messageDetailActivity.refreshData();
        AppRun.until(() -> listHas(list, "Nice to see you"));
    }

    /** Job 24: the paid photo in the chat is bought from its row. */
    @Test
    public void paidPhotoInChatIsBought() {
        double before = server.points(ALICE);
        Activity a = openChatWithMia();
        ListView list = a.findViewById(R.id.messageList);
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MessageDetail) list.getAdapter().getItem(i)).getMsg().contains("a photo for you")) row = i;
        }
        list.getAdapter().getView(row, null, list).performClick();
        clickOk();
        AppRun.until(() -> server.points(ALICE) < before);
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
        a.findViewById(R.id.blockButton).performClick();
        AppRun.until(() -> a.findViewById(R.id.blockIcon).getVisibility() == View.INVISIBLE);
    }

    /** Job 18 (from the chat): a picked gift is confirmed, paid for and shows in the conversation. */
    @Test
    public void giftFromChat() {
        double before = server.points(ALICE);
        Activity a = openChatWithMia();
        a.findViewById(R.id.giftButton).performClick();
        Dialog picker = AppRun.until(() -> ShadowDialog.getLatestDialog());
        GridView grid = picker.findViewById(R.id.gift_grid);
        AppRun.until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        grid.getAdapter().getView(0, null, grid).performClick();
        clickOk();
        ListView list = a.findViewById(R.id.messageList);
        untilPastGiftAnimation(() -> listHas(list, "糖果"));
        assertEquals(before - 10, server.points(ALICE), 0.001);
    }

    /** The gift call with a message (as the streamer page sends it): spaces and Chinese reach the server. */
    @Test
    public void giftMessageWithSpacesAndChinese() {
        Activity a = openChatWithMia();
        ServerApi.sendRoomChatMessage(a, 1, 1, "rose", null, (MessageDetailActivity) a, null, "for you 你好");
        ListView list = a.findViewById(R.id.messageList);
        untilPastGiftAnimation(() -> listHas(list, "for you 你好"));
    }

    /** Job 26: picking an amount and a card payment opens the pay page with an unpaid order; marking it paid adds the points. */
    @Test
    public void chargeOrderAddsPointsOnlyWhenPaid() {
        ServerApi.phoneVerify = "1";   // alice's phone is verified (login code 2 gives isPhoneVerify)
        double before = server.points(ALICE);
        Activity a = Robolectric.buildActivity(ChargeActivity.class).setup().get();
        GridView grid = a.findViewById(R.id.charge_grid);
        AppRun.until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        grid.getAdapter().getView(0, null, grid).performClick();
        Dialog options = AppRun.until(() -> ShadowDialog.getLatestDialog());
        android.view.ViewGroup box = options.findViewById(R.id.options_container);
        View card = null;
        for (int i = 0; i < box.getChildCount(); i++) {
            if ("信用卡".contentEquals(((android.widget.TextView) box.getChildAt(i)).getText())) card = box.getChildAt(i);
        }
        card.performClick();
        Activity web = AppRun.next();
        assertEquals(ChargeWebActivity.class, web.getClass());
        String order = server.latestOrderId(ALICE);
        assertNotNull(order);
        assertEquals(before, server.points(ALICE), 0.001);
        assertTrue(server.markPaid(order));
        assertEquals(before + 100, server.points(ALICE), 0.001);
    }
}
