/*
 * Drives StreamRoomActivity under Robolectric against a local StubServer. Each test signs in
 * through StreamerPageJobsTest.logIn and opens the room with the extras the activity reads. It
 * then waits until the server lists the account as a room member before it acts. One test waits
 * for a rendered video frame and for a chat line to reach both the server and the chat list; the
 * other buys the first gift and checks the balance the server holds. Teardown destroys the room
 * before stopping the server, then resets the static session fields and the gift list so the next
 * test starts empty.
 */
package com.quareno.yesliveclient;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import network.ServerApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StubServer;

/** Issue 11: the live room of a streamer up to 10000 (job 15, and the room's gifts). */
@RunWith(RobolectricTestRunner.class)
public class StreamRoomJobsTest {
    private StubServer server;
    private ActivityController<StreamRoomActivity> room;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port. pointAt must aim the app's URLs at this server
        // before logIn calls it.
        server = StubServer.start(0);
        StubSettings.pointAt(server);
        StreamerPageJobsTest.logIn("alice@example.com", "501");
    }

    @After
    public void stopServer() {
        // room is still null when a test failed before enter built the activity.
        if (room != null) room.destroy();
        server.stop();
        ServerApi.cookie = "";
        ServerApi.myId = "";
        ServerApi.point = "0";
        ServerApi.token = "";
        StreamRoomActivity.giftList.clear();
    }

    /**
     * Returns only after the server has seen this account join the room, so the steps that follow
     * do not race the room connection.
     */
    private StreamRoomActivity enter(String streamerId, String mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamRoomActivity.class)
                .putExtra("streamerId", streamerId).putExtra("mode", mode).putExtra("nick", "Mia").putExtra("avatar", "")
                .putExtra("like", 1).putExtra("point1", "1").putExtra("point2", "0.5");
        // setup() takes the activity through create, start and resume with the given intent; the
        // controller is kept so teardown can destroy it.
        room = Robolectric.buildActivity(StreamRoomActivity.class, intent).setup();
        StreamRoomActivity activity = room.get();
        AppRun.until(() -> server.roomMembers(streamerId).contains("alice@example.com"));
        return activity;
    }

    @Test
    public void freeRoomPlaysTheStreamAndCarriesChat() throws Exception {
        StreamRoomActivity activity = enter("1", "9");
        org.webrtc.SurfaceViewRenderer video = activity.findViewById(R.id.stream_room_video);
        // The renderer's private frameWidth is read by reflection; a value above zero is taken as
        // proof that a video frame has reached the view.
        java.lang.reflect.Field width = org.webrtc.SurfaceViewRenderer.class.getDeclaredField("frameWidth");
        width.setAccessible(true);
        AppRun.until(() -> {
            try { return width.getInt(video) > 0; } catch (IllegalAccessException e) { throw new RuntimeException(e); }
        });
        ((EditText) activity.findViewById(R.id.stream_room_input)).setText("hello Mia");
        activity.findViewById(R.id.stream_room_send).performClick();
        // The server's record of the room chat is checked first, then the on-screen list. This
        // covers both the send and the binding of chat rows.
        AppRun.until(() -> server.roomChat("1").stream().anyMatch(line -> line.contains("hello Mia")));
        android.widget.ListView chat = activity.findViewById(R.id.stream_room_chat);
        AppRun.until(() -> chat.getAdapter().getCount() > 0);
    }

    @Test
    public void giftInTheRoomCostsItsPoints() {
        StreamRoomActivity activity = enter("1", "9");
        GridView gifts = activity.findViewById(R.id.stream_room_gifts);
        AppRun.until(() -> gifts.getAdapter().getCount() > 0);
        // getView with a null convertView builds a fresh first cell, and clicking it raises the
        // purchase confirmation.
        gifts.getAdapter().getView(0, null, gifts).performClick();
        AlertDialog confirm = AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 490.0 is the exact balance the stub is expected to report after the first gift's price
        // is taken from this account.
        AppRun.until(() -> server.points("alice@example.com") == 490.0);
    }
}
