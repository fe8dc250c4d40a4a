/*
 * Shows one streamer's profile, posts and gallery under three tabs, and starts offline calls, room
 * entries, gifts and charging from dialogs. onCreate binds views and reads the intent, then asks
 * ServerApi to update the streamer's media host; bindStreamer later builds the fragments, wires
 * the tab buttons and sets the action button by the streamer's online status. Room and call
 * choices go through confirmation dialogs that call ServerApi or start StreamRoomActivity or
 * StreamRoomActivityHougong. Other classes see this class through its public widget fields and the
 * static finishRequested and acceptOffline flags.
 */
package com.quareno.yesliveclient;

import network.ServerApi;

import account.AccountGate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.snackbar.Snackbar;
import com.quareno.yesliveclient.domain.Streamer;
import com.quareno.yesliveclient.fragments.StreamerProfileFragment;
import com.quareno.yesliveclient.fragments.ChargeActivity;
import com.quareno.yesliveclient.fragments.StreamerPostGridFragment;
import com.quareno.yesliveclient.fragments.StreamerPostListFragment;
import com.quareno.yesliveclient.fragments.LoadingAnimationFragment;

import java.util.Date;

public class StreamerPostMainActivity extends AppCompatActivity {
    /**
     * Streamer id read from the "puberid" intent extra in onCreate; it must parse as an int,
     * because onCreate compares it with 10000.
     */
    public String publisherId;
    /**
     * Created in bindStreamer; until then it is null, and code that reads statusButton or theme
     * relies on it being set.
     */
    StreamerProfileFragment postMainFragment;
    StreamerPostListFragment postListFragment;
    StreamerPostGridFragment galleryFragment;
    public FragmentManager fragmentManager;
    /**
     * Which tab's fragment is in the container: 1 profile, 2 posts, 3 gallery. The tab listeners
     * use the old value to pick a slide direction before they overwrite it.
     */
    public int currentTab;
    public TextView statusText;
    /**
     * Sent unchanged as the "freeRoom" extra by enterFreeRoom; nothing in this class assigns it.
     */
    public String freeRoom = "";
    public ImageView statusIcon;
    public TextView secondTabLabel;
    public ImageView secondTabIcon;
    public LinearLayout secondTab;
    public TextView galleryTabLabel;
    public ImageView galleryTabIcon;
    public LinearLayout galleryTab;
    public TextView mainTabLabel;
    public ImageView mainTabIcon;
    public LinearLayout mainTab;
    public LinearLayout profileButton;
    public LinearLayout actionButton;
    /**
     * Looping animation shown only when acceptOffline is true; tapping it opens showStartOptions.
     */
    private LottieAnimationView animationView;
    /**
     * Static, so it outlives any one instance: onResume finishes the activity while it is true,
     * and onDestroy sets it back to false.
     */
    public static boolean finishRequested;
    /**
     * Static and overwritten from the "isAcceptOffline" extra on each onCreate; bindStreamer reads
     * it again to show or hide the animation.
     */
    public static boolean acceptOffline;
    /**
     * Time in ms of the last room launch that got past the 5000 ms cooldown in enterFreeRoom; 0
     * lets the first attempt through.
     */
    long lastAttemptTime= 0;
    private Streamer streamer;
    /**
     * Set through setFreeMinutes and shown times 60 in the call confirmation; sent as text by
     * sendStreamerInfo.
     */
    private double freeMinutes;
    private double paidMinutes;
    /**
     * SystemClock.elapsedRealtime of the last action button tap that was accepted; used for the
     * 1000 ms tap guard in bindStreamer.
     */
    private long lastTapTime= 0;



    /**
     * Asks whether to start the offline call on free minutes (item 0) or paid minutes (item 1). If
     * AccountGate requires a login, finish() is requested and the pending message code is set to 9.
     * The dialog is still built after that.
     */
    public void showStartOptions(){
        if(AccountGate.isLoginRequired(StreamerPostMainActivity.this, null)){
            StreamersActivity.pendingNoticeCode=9;
            finish();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The order of this array fixes the indexes the click switch below checks: 0 is the voice
        // call label, 1 is the video call label.
        String[] items = {
                getResources().getString(R.string.voice_call),
                getResources().getString(R.string.video_call)
        };
        builder.setTitle(R.string.choose_call_type);
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton){
                switch(whichButton) {
                    case 0:
                        showSilentModeDialog();
                        break;
                    case 1:
                        showPaidMinutesDialog();
                        break;
                }

            }
        });
        AlertDialog alert = builder.create();

        alert.show();
    }
    /**
     * Builds the free-minute call confirmation according to the ringer mode; confirming calls
     * checkCallStatusForPost with flag "1". Example: freeMinutes 1.5 gives 1.5*60 = 90.0,
     * formatted into the message as "90.0".
     */
    public void showSilentModeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        NotificationManager nm = (NotificationManager)getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Normal and vibrate modes, and silent mode once notification policy access is granted,
        // all build the same confirmation. A ringer value outside these three cases leaves the
        // builder with no message or buttons.
        int ringer = am.getRingerMode();
        switch(ringer){
            case AudioManager.RINGER_MODE_NORMAL:
                builder.setMessage(String.format(getResources().getString(R.string.voice_call_price_confirm), freeMinutes*60+""))
                        .setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ServerApi.checkCallStatusForPost(getApplicationContext(), publisherId, StreamerPostMainActivity.this, "1");

                    }
                }) .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                break;
            case AudioManager.RINGER_MODE_SILENT:
                // in silent mode the user must first grant notification policy access
                if(!nm.isNotificationPolicyAccessGranted()){
                    // Only an OK button is added here and the dialog can't be cancelled, so the
                    // user must go to the settings screen and then start again.
                    builder.setMessage(R.string.allow_do_not_disturb_access)
                            .setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                            startActivity(intent);

                        }
                    });
                    // Leaves the switch so the price confirmation is not added until access has
                    // been granted.
                    break;
                }
                builder.setMessage(String.format(getResources().getString(R.string.voice_call_price_confirm), freeMinutes*60+""))
                        .setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ServerApi.checkCallStatusForPost(getApplicationContext(), publisherId, StreamerPostMainActivity.this, "1");

                    }
                }) .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                builder.setMessage(String.format(getResources().getString(R.string.voice_call_price_confirm), freeMinutes*60+""))
                        .setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ServerApi.checkCallStatusForPost(getApplicationContext(), publisherId, StreamerPostMainActivity.this, "1");

                    }
                }) .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                break;
        }



        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Asks for a message to send with the gift and sends both with sendGift. The text is passed on as typed.
     * roomId must be an integer string: Integer.parseInt throws when the confirm button is pressed
     * if it is not.
     */
    public void showGiftMessageDialog(String giftName, int giftId, String roomId, String animation) {
        // The dialog can't be cancelled, so it closes only through the confirm or cancel button.
        final Dialog dialog = new Dialog(StreamerPostMainActivity.this, R.style.CustomDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_gift_message);
        TextView messageTextView = (TextView) dialog.findViewById(R.id.text);
        final EditText messageInput = (EditText) dialog.findViewById(R.id.editText2);
        messageTextView.setText(String.format(StreamerPostMainActivity.this.getResources().getString(R.string.send_gift_message), giftName));

        Button yesButton = (Button) dialog.findViewById(R.id.conform);
        Button noButton = (Button) dialog.findViewById(R.id.cancel);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("qqqqqq", messageInput.getText().toString());
                // The text is read when the button is pressed, not when the dialog is built; the
                // two null arguments are passed straight to ServerApi.sendGift.
                ServerApi.sendGift(getApplicationContext(), giftId, Integer.parseInt(roomId), animation, StreamerPostMainActivity.this,
                        null, null, messageInput.getText().toString());
                dialog.dismiss();

            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Showing is posted through runOnUiThread so this method can be called from a callback off
        // the main thread; on the main thread it runs at once.
        StreamerPostMainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });


    }

    /**
     * Paid-minute counterpart of showSilentModeDialog: no ringer check, the price is paidMinutes
     * times 60, and confirming sends flag "0" to checkCallStatusForPost.
     */
    public void showPaidMinutesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(String.format(getResources().getString(R.string.video_call_price_confirm), paidMinutes*60+""))
                .setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ServerApi.checkCallStatusForPost(getApplicationContext(), publisherId, StreamerPostMainActivity.this, "0");
            }
        }) .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }


    /**
     * Maps a back stack entry name to the tab highlight via selectTab. It uses the same tags that
     * bindStreamer gives the fragments; any other name changes nothing.
     */
    public void restoreTabByName(String tagName) {
        switch (tagName) {
            case "PostMainFragment": {
                selectTab(1);
                break;
            }
            case "StreamerPostSecondFragment": {
                selectTab(2);
                break;
            }
            case "StreamerPostGalleryFragment" : {
                selectTab(3);
                break;
            }
        }
    }




    public void openChargeActivity() {
        Intent intent = new Intent(this, ChargeActivity.class);
        startActivity(intent);
    }
    /**
     * Starts the offline call on the server with the current user id, the full avatar URL and both
     * minute values as text. Example: freeMinutes 2.0 is sent as "2.0". streamer must already be
     * set by bindStreamer.
     */
    public void sendStreamerInfo(String audioOnly){
        ServerApi.startOfflineCall(getApplicationContext(), ServerApi.myId, StreamersActivity.photoUrl + streamer.getHeadPic(), publisherId, freeMinutes + "", paidMinutes+"", streamer.getNick(), this, audioOnly);
    }

    /**
     * Opens the mode "9" room, with a 5000 ms gap required between launches; the profile button
     * label is changed first, even when the launch is refused.
     */
    public void enterFreeRoom(){
        // The profile fragment's statusButton is changed only while tab 1 is current, since that
        // fragment is the one on screen then.
        if (currentTab == 1) {
            postMainFragment.statusButton.setText(R.string.phone_appointment);
        }
        // Wall-clock time, unlike the elapsedRealtime tap guard in bindStreamer. Example:
        // lastAttemptTime 10000 and now 13000 gives a 3000 ms gap, under 5000, so only the message
        // dialog is shown.
        long now = new Date().getTime();

        // lastAttemptTime is updated only when the launch is allowed, so repeated refused taps
        // don't push the next allowed time later.
        if(now - lastAttemptTime > 5000){
            lastAttemptTime = now;
            statusIcon.setImageResource(R.drawable.ic_status_online);
            statusText.setTextColor(Color.parseColor("#FFD54A"));

            try {
                Intent intent = new Intent(this, StreamRoomActivity.class);
                intent.putExtra("streamerId", streamer.getId());
                intent.putExtra("mode", "9");
                intent.putExtra("nick", streamer.getNick());
                intent.putExtra("avatar", streamer.getHeadPic());
                intent.putExtra("like", streamer.getFavor());
                intent.putExtra("freeRoom", freeRoom);
                intent.putExtra("point2", streamer.getOnePoint());
                startActivity(intent);
                StreamerPostMainActivity.this.overridePendingTransition(R.anim.room_enter, R.anim.room_exit);
            }catch (Exception e){
                StreamersActivity.pendingNoticeCode=8;
                finish();

            }
        }
        else {
            showMessageDialog("客官您進出得太快了, 冷靜點!");

        }

    }

    /**
     * Opens the mode "8" room after a price confirmation. The StreamersActivity socket is closed
     * and the header is shown as online before the dialog is built.
     */
    public void enterMultiPointRoom(){
        if (currentTab == 1) {
            postMainFragment.statusButton.setText(R.string.single_room);
        }
        if(AccountGate.isLoginRequired(StreamerPostMainActivity.this, null)){
            StreamersActivity.pendingNoticeCode=9;
            finish();
        }
        try {
            // Close code 1000 is the WebSocket normal-closure code; a failure, including a missing
            // socket, is only logged so the room flow goes on.
            StreamersActivity.getWebSocket().close(1000, "trying to close");

        } catch (Exception e) {
            Log.e("websocket", "close fail");
        }
        statusIcon.setImageResource(R.drawable.ic_status_online);
        statusText.setTextColor(Color.parseColor("#FFD54A"));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // getMultiPoint must parse as a double, or this throws before any dialog appears. Example:
        // "3" becomes 3.0*60 = 180.0, shown as "180.0".
        builder.setMessage(String.format(getResources().getString(R.string.room_price_confirm), Double.parseDouble(streamer.getMultiPoint())*60+""))
                .setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    Intent intent = new Intent(getApplicationContext(), StreamRoomActivity.class);
                    intent.putExtra("streamerId", streamer.getId());

                    try {
                        // theme may be missing when the profile fragment is absent; the empty
                        // catch keeps the room launch going without the "pic" extra.
                        intent.putExtra("pic", postMainFragment.theme);

                    }catch (Exception e){}
                    // The room mode sent here is "8"; enterFreeRoom sends "9" and enterPrivateRoom
                    // sends "7". Both point values go along, and point1 is the multi-point rate.
                    intent.putExtra("mode", "8");
                    intent.putExtra("nick", streamer.getNick());
                    intent.putExtra("like", streamer.getFavor());
                    intent.putExtra("avatar", streamer.getHeadPic());
                    intent.putExtra("point1", streamer.getMultiPoint());
                    intent.putExtra("point2", streamer.getOnePoint());
                    startActivity(intent);
                    StreamerPostMainActivity.this.overridePendingTransition(R.anim.room_enter, R.anim.room_exit);
                }catch (Exception e){
                    StreamersActivity.pendingNoticeCode=8;
                    finish();

                }
            }
        })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // A new one-element array is made on each call, so the check below always finds it null
        // and posts the create-and-show to the UI thread.
        final AlertDialog[] dialog = {null};
        if(dialog[0] ==null || !dialog[0].isShowing()){
            StreamerPostMainActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    dialog[0] = builder.create();
                    dialog[0].show();
                }
            });
        }

    }

    /**
     * Picks the confirmation text from the streamer's current status: 9 free room at price 0, 8
     * multi-point room, 7 private room. Any other status shows showOfflineMessage instead and
     * returns.
     */
    public void enterHougongRoom(){
        String msg="";
        switch (streamer.getOnline()){
            case "9":
                msg = String.format(getResources().getString(R.string.hougong_room_confirm), getResources().getString(R.string.free_room), "0");
                break;
            case "8":
                msg = String.format(getResources().getString(R.string.hougong_room_confirm), getResources().getString(R.string.multi_point_room), "" + streamer.getMultiPoint());
                break;
            case "7":
                msg = String.format(getResources().getString(R.string.hougong_room_confirm), getResources().getString(R.string.private_room), "" + streamer.getOnePoint());
                break;
            default:
                showOfflineMessage();
                return;

        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(msg)
                .setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The Hougong room gets the status as its mode, and the two prices as ints; on
                // confirm, Integer.parseInt throws if either point string holds a decimal such as
                // "2.5".
                Intent intent = new Intent(getApplicationContext(), StreamRoomActivityHougong.class);
                intent.putExtra("streamerId", ""+streamer.getId());
                intent.putExtra("mode", streamer.getOnline());
                intent.putExtra("nick", streamer.getNick());
                intent.putExtra("avatar", streamer.getHeadPic());
                intent.putExtra("multiPoint", Integer.parseInt(streamer.getMultiPoint()));
                intent.putExtra("privatePoint", Integer.parseInt(streamer.getOnePoint()));
                intent.putExtra("giftMin", streamer.getGiftPointsMinimum());
                //0 not trace 1 is trace
                if (streamer.getFavor() == 1) {
                    intent.putExtra("trace", true);
                } else {
                    intent.putExtra("trace", false);
                }
                // The status is read again when OK is pressed. If it changed outside 7 to 9 while
                // the dialog was open, for example through requestStreamerAction, no room is
                // started.
                if (streamer.getOnline().equals("9") || streamer.getOnline().equals("8") || streamer.getOnline().equals("7")) {
                    startActivity(intent);
                }

            }
        })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Only statuses "0" and "6" get a message; any other status shows the dialog with an empty
     * message.
     */
    public void showOfflineMessage() {
        String msg = "";

        switch (streamer.getOnline()) {
            case "0":
                msg = getResources().getString(R.string.streamer_offline_message);
                break;
            case "6":
                msg = getResources().getString(R.string.online);
                break;

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(msg)
                .setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();


    }
    /**
     * Example: action 8 stores "8" as the streamer's status before fetchRoomSession is called with
     * the same number.
     */
    public void requestStreamerAction( int action) {
        // enterHougongRoom reads the room mode from streamer, so the status just checked is kept.
        streamer.setOnline("" + action);
        ServerApi.fetchRoomSession(this, streamer.getId(), action, this);
    }

    public void showNoticeDialog() {


                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.call_not_started).setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }



    /**
     * Turns the header to the online look and the profile button to an online label on green; the
     * button is changed only when tab 1 is shown. The snackbar is anchored to actionButton.
     */
    public void showOfflineSnackbar() {
        if (currentTab == 1) {
            postMainFragment.statusButton.setText(R.string.online);
            postMainFragment.statusButton.setBackgroundResource(R.drawable.green_rounded);
        }
        statusIcon.setImageResource(R.drawable.ic_status_online);
        statusText.setTextColor(Color.parseColor("#FFD54A"));

        Snackbar.make(actionButton, String.format(getResources().getString(R.string.streamer_status_now), getResources().getString(R.string.online)), Snackbar.LENGTH_LONG).show();
    }
    /**
     * Mirror of showOfflineSnackbar with the offline label, gray background, offline icon and gray
     * text colour.
     */
    public void showDisabledSnackbar() {
        if (currentTab == 1) {
            postMainFragment.statusButton.setText(R.string.offline);
            postMainFragment.statusButton.setBackgroundResource(R.drawable.gray_rounded);
        }
        statusIcon.setImageResource(R.drawable.ic_status_offline);
        statusText.setTextColor(Color.parseColor("#919191"));

        Snackbar.make(actionButton, String.format(getResources().getString(R.string.streamer_status_now), getResources().getString(R.string.offline)), Snackbar.LENGTH_LONG).show();
    }

    /**
     * Opens the mode "7" room priced by getOnePoint. Example: "5" is shown as 5.0*60 = "300.0".
     * The socket is closed and the header set before the login check runs.
     */
    public void enterPrivateRoom() {
        if (currentTab == 1) {
            postMainFragment.statusButton.setText(R.string.exclusive_room);
        }
        try {
            StreamersActivity.getWebSocket().close(1000, "trying to close");

        } catch (Exception e) {
            Log.e("websocket", "close fail");
        }
        statusIcon.setImageResource(R.drawable.ic_status_online);
        statusText.setTextColor(Color.parseColor("#FFD54A"));

        // On a required login, notice code 9 is set and finish() is requested; the dialog below is
        // still built.
        if(AccountGate.isLoginRequired(StreamerPostMainActivity.this, null)){
            StreamersActivity.pendingNoticeCode=9;
            finish();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(String.format(getResources().getString(R.string.room_price_confirm), Double.parseDouble(streamer.getOnePoint())*60+""))
                .setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    Intent intent = new Intent(getApplicationContext(), StreamRoomActivity.class);
                    intent.putExtra("streamerId", streamer.getId());

                    try {
                        // Any exception from reading the profile fragment's theme is ignored, so
                        // the intent is sent without "pic".
                        intent.putExtra("pic", postMainFragment.theme);

                    }catch (Exception e){}
                    intent.putExtra("mode", "7");
                    intent.putExtra("nick", streamer.getNick());
                    intent.putExtra("avatar", streamer.getHeadPic());
                    intent.putExtra("like", streamer.getFavor());
                    intent.putExtra("point1", streamer.getMultiPoint());
                    intent.putExtra("point2", streamer.getOnePoint());
                    startActivity(intent);

                    StreamerPostMainActivity.this.overridePendingTransition(R.anim.room_enter, R.anim.room_exit);
                }catch (Exception e){
                    StreamersActivity.pendingNoticeCode=8;
                    finish();

                }
            }
        })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        final AlertDialog[] dialog = {null};
        if(dialog[0] ==null || !dialog[0].isShowing()){
            StreamerPostMainActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    dialog[0] = builder.create();
                    dialog[0].show();
                }
            });
        }
    }
    /**
     * The animation fragment is shown with the framework getFragmentManager(), not the support
     * fragmentManager field the tabs use. It can't be cancelled, so it must close itself.
     */
    public void showGiftFragment(String gifUrl) {

        LoadingAnimationFragment loadingAnimationFragment = new LoadingAnimationFragment();
        loadingAnimationFragment.setAnimationUrl(gifUrl);
        loadingAnimationFragment.setCancelable(false);
        loadingAnimationFragment.show(getFragmentManager(),"giftFragment");

    }


    /**
     * Confirming opens ChargeActivity through openChargeActivity; "later" only cancels the dialog.
     */
    public void showChargeDialog(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message).setCancelable(false).setPositiveButton(R.string.go_charge, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                openChargeActivity();
            }
        }).setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        // Same single-use holder as in enterMultiPointRoom: the null check always passes, and
        // create and show happen on the UI thread.
        final AlertDialog[] dialog = {null};
        if (dialog[0] == null || !dialog[0].isShowing()) {
            StreamerPostMainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog[0] = builder.create();
                    dialog[0].show();
                }
            });
        }
    }

    /**
     * Stores the streamer and builds new tab fragments, each holding the same Streamer object.
     * Then it shows the profile tab and installs the tab, profile and action listeners.
     * fragmentManager and the views from onCreate must already be set; each call replaces the
     * previous fragments and listeners.
     */
    public void bindStreamer(Streamer newStreamer) {
        streamer = newStreamer;
        postMainFragment = new StreamerProfileFragment();
        postMainFragment.setPostActivity(StreamerPostMainActivity.this);
        postMainFragment.setStreamer(newStreamer);
        postMainFragment.setStreamerId(publisherId);
        postListFragment = new StreamerPostListFragment();
        postListFragment.setHeadPic(newStreamer.getHeadPic());
        postListFragment.setMainActivity(StreamerPostMainActivity.this);
        postListFragment.setStreamer(newStreamer);
        galleryFragment = new StreamerPostGridFragment();
        galleryFragment.setHeadPic(newStreamer.getHeadPic());
        galleryFragment.setMainActivity(StreamerPostMainActivity.this);
        galleryFragment.setStreamer(newStreamer);
        // Repeats the animation setup from onCreate, so a change to acceptOffline since onCreate
        // is applied here too.
        if(acceptOffline){
            animationView.setVisibility(View.VISIBLE);
            animationView.setAnimation(R.raw.offline_call);
            animationView.loop(true);
            animationView.playAnimation();
            animationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showStartOptions();

                }
            });

        }
        else {
            animationView.setVisibility(View.GONE);
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragmentContainer, postMainFragment, "PostMainFragment");
        // Only this first profile transaction goes on the back stack; tab clicks replace without
        // adding, so pressing back pops this entry and not a tab switch.
        transaction.addToBackStack("PostMainFragment");
        transaction.commit();
        // currentTab is set here, but the tab highlight is not; selectTab runs only on tab clicks
        // and on back presses.
        currentTab = 1;
        // Each tab listener replaces the container, then records the new tab, then updates the
        // highlight. Slide direction depends on the tab being left: the main tab always slides in
        // from the left.
        mainTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_from_left_b, R.anim.slide_out_to_right_b);
                transaction.replace(R.id.fragmentContainer, postMainFragment, "PostMainFragment");
                transaction.commit();
                currentTab = 1;
                selectTab(1);
            }
        });
        secondTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // From tab 1 the posts slide in from the right, and from tab 3 from the left. A
                // click while already on tab 2 sets no animation.
                if (currentTab == 1) {
                    transaction.setCustomAnimations(R.anim.slide_in_from_right_a, R.anim.slide_out_to_left_a);
                } else if (currentTab == 3) {
                    transaction.setCustomAnimations(R.anim.slide_in_from_left_a, R.anim.slide_out_to_right_a);
                }
                transaction.replace(R.id.fragmentContainer, postListFragment, "StreamerPostSecondFragment");
                transaction.commit();
                currentTab = 2;
                selectTab(2);
            }
        });
        galleryTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                if (currentTab == 1) {
                    transaction.setCustomAnimations(R.anim.slide_in_from_right_a, R.anim.slide_out_to_left_a);

                } else if (currentTab == 2) {
                    transaction.setCustomAnimations(R.anim.slide_in_from_right_b, R.anim.slide_out_to_left_b);
                }
                transaction.replace(R.id.fragmentContainer, galleryFragment, "StreamerPostGalleryFragment");
                transaction.commit();
                currentTab = 3;
                selectTab(3);
            }
        });
        // Opens a chat with the bound streamer through ServerApi, using the application context.
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ServerApi.openChatWithStreamer(getApplicationContext(), newStreamer);
            }
        });

        // Minimum gap in ms between accepted action button taps, measured with elapsedRealtime so
        // clock changes don't affect it. Example: a tap 600 ms after the last accepted one is
        // ignored.
        final long MIN_TAP_INTERVAL = 1000;

        // The listener is chosen once from the status at bind time, and each branch also sets the
        // header icon and colour. Statuses 0, 6, 7 and 8 need a balance above 5 before
        // refreshStreamerStatus runs; any other status leaves actionButton without a listener.
        if (newStreamer.getOnline().equals("0")) {
            statusIcon.setImageResource(R.drawable.ic_status_offline);
            statusText.setTextColor(Color.parseColor("#919191"));
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // lastTapTime is updated before the balance check, so a tap refused for low
                    // balance still starts the 1000 ms guard.
                    if((SystemClock.elapsedRealtime() - lastTapTime) < MIN_TAP_INTERVAL) return;
                    lastTapTime = SystemClock.elapsedRealtime();
                    try {
                        // The balance must be strictly above 5: a balance of exactly 5 shows the
                        // snackbar. If ServerApi.point won't parse, the exception is swallowed and
                        // the tap does nothing.
                        if(Float.parseFloat(ServerApi.point)>5){
                            ServerApi.refreshStreamerStatus(getApplicationContext(), newStreamer, StreamerPostMainActivity.this, postMainFragment);
                        }
                        else {
                            Snackbar.make(actionButton, R.string.balance_less_than_5, Snackbar.LENGTH_LONG).show();

                        }
                    }catch (Exception e){}
                }
            });
        } else if (newStreamer.getOnline().equals("6")) {
            statusIcon.setImageResource(R.drawable.ic_status_online);
            statusText.setTextColor(Color.parseColor("#FFD54A"));
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if((SystemClock.elapsedRealtime() - lastTapTime) < MIN_TAP_INTERVAL) return;
                    lastTapTime = SystemClock.elapsedRealtime();

                    try {
                        if(Float.parseFloat(ServerApi.point)>5){
                            ServerApi.refreshStreamerStatus(getApplicationContext(), newStreamer, StreamerPostMainActivity.this, postMainFragment);
                        }
                        else {
                            Snackbar.make(actionButton, R.string.balance_less_than_5, Snackbar.LENGTH_LONG).show();
                        }
                    }catch (Exception e){}
                }
            });
        }
        else if (newStreamer.getOnline().equals("7")) {
            statusIcon.setImageResource(R.drawable.ic_status_online);
            statusText.setTextColor(Color.parseColor("#FFD54A"));
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if((SystemClock.elapsedRealtime() - lastTapTime) < MIN_TAP_INTERVAL) return;
                    lastTapTime = SystemClock.elapsedRealtime();

                    try {
                        if(Float.parseFloat(ServerApi.point)>5){
                            ServerApi.refreshStreamerStatus(getApplicationContext(), newStreamer, StreamerPostMainActivity.this, postMainFragment);
                        }
                        else {
                            Snackbar.make(actionButton, R.string.balance_less_than_5, Snackbar.LENGTH_LONG).show();
                        }
                    }catch (Exception e){}
                }
            });
        }
        else if (newStreamer.getOnline().equals("8")) {
            statusIcon.setImageResource(R.drawable.ic_status_online);
            statusText.setTextColor(Color.parseColor("#FFD54A"));
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if((SystemClock.elapsedRealtime() - lastTapTime) < MIN_TAP_INTERVAL) return;
                    lastTapTime = SystemClock.elapsedRealtime();

                    try {
                        if(Float.parseFloat(ServerApi.point)>5){
                            ServerApi.refreshStreamerStatus(getApplicationContext(), newStreamer, StreamerPostMainActivity.this, postMainFragment);
                        }
                        else {
                            Snackbar.make(actionButton, R.string.balance_less_than_5, Snackbar.LENGTH_LONG).show();
                        }
                    }catch (Exception e){}
                }
            });
        }
        else if (newStreamer.getOnline().equals("9")) {
            statusIcon.setImageResource(R.drawable.ic_status_online);
            statusText.setTextColor(Color.parseColor("#FFD54A"));
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if((SystemClock.elapsedRealtime() - lastTapTime) < MIN_TAP_INTERVAL) return;
                    lastTapTime = SystemClock.elapsedRealtime();

                    // For status "9" there is no balance check, so refreshStreamerStatus runs on
                    // every tap that passes the interval guard.
                    ServerApi.refreshStreamerStatus(getApplicationContext(), newStreamer, StreamerPostMainActivity.this, postMainFragment);
                }
            });
        }
    }

    /**
     * Only stores the value; it takes effect the next time a confirmation dialog or
     * sendStreamerInfo reads it.
     */
    public void setFreeMinutes(double freeMinutes) {
        this.freeMinutes =freeMinutes;

    }
    public void setPaidMinutes(double paidMinutes) {
        this.paidMinutes =paidMinutes;

    }
    /**
     * Shows the streamer status message with the online label in a dialog that closes only through
     * OK.
     */
    public void showUnavailableDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(String.format(getResources().getString(R.string.streamer_status_now), getResources().getString(R.string.online)))
                .setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Highlights one tab and grays the other two; any position other than 1, 2 or 3 changes
     * nothing.
     */
    public void selectTab(int position) {
        switch (position) {
            case 1: {
                mainTabIcon.setImageResource(R.drawable.ic_tab_profile_selected);
                mainTabLabel.setTextColor(getResources().getColor(R.color.text_highlight));
                secondTabIcon.setImageResource(R.drawable.ic_tab_posts);
                secondTabLabel.setTextColor(getResources().getColor(R.color.text_gray));
                galleryTabIcon.setImageResource(R.drawable.ic_tab_gallery);
                galleryTabLabel.setTextColor(getResources().getColor(R.color.text_gray));
                break;
            }
            case 2: {
                mainTabIcon.setImageResource(R.drawable.ic_tab_profile);
                mainTabLabel.setTextColor(getResources().getColor(R.color.text_gray));
                secondTabIcon.setImageResource(R.drawable.ic_tab_posts_selected);
                secondTabLabel.setTextColor(getResources().getColor(R.color.text_highlight));
                galleryTabIcon.setImageResource(R.drawable.ic_tab_gallery);
                galleryTabLabel.setTextColor(getResources().getColor(R.color.text_gray));
                break;
            }
            case 3: {
                mainTabIcon.setImageResource(R.drawable.ic_tab_profile);
                mainTabLabel.setTextColor(getResources().getColor(R.color.text_gray));
                secondTabIcon.setImageResource(R.drawable.ic_tab_posts);
                secondTabLabel.setTextColor(getResources().getColor(R.color.text_gray));
                galleryTabIcon.setImageResource(R.drawable.ic_tab_gallery_selected);
                galleryTabLabel.setTextColor(getResources().getColor(R.color.text_highlight));
            }
        }

    }
    /**
     * General message dialog that closes only through OK. It is built on the calling thread and
     * shown on the UI thread, so callbacks can use it.
     */
    public void showMessageDialog(String msg){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(msg).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        final AlertDialog[] dialog = {null};
        if(dialog[0] ==null || !dialog[0].isShowing()){
            StreamerPostMainActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    dialog[0] = builder.create();
                    dialog[0].show();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, so the count below is what remains after it; with
        // only the entry bindStreamer pushed, one press pops it and the count falls to 0.
        super.onBackPressed();
        // If entries remain, the highlight follows the name of the entry now on top. If none
        // remain, the activity finishes.
        if (fragmentManager.getBackStackEntryCount() >= 1) {
            FragmentManager.BackStackEntry backEntry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
            restoreTabByName(backEntry.getName());
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_streamer_post_main);
        // The Integer.parseInt check below throws if this extra is missing or not numeric.
        publisherId = getIntent().getStringExtra("puberid");
        acceptOffline = getIntent().getBooleanExtra("isAcceptOffline", false);

        // Must be set before bindStreamer runs, since bindStreamer starts its transactions with
        // this manager.
        fragmentManager = getSupportFragmentManager();

        actionButton = (LinearLayout) findViewById(R.id.actionButton);
        profileButton = (LinearLayout) findViewById(R.id.profileButton);
        secondTab = (LinearLayout) findViewById(R.id.secondTab);
        mainTab = (LinearLayout) findViewById(R.id.mainTab);
        galleryTab = (LinearLayout) findViewById(R.id.galleryTab);
        animationView = (LottieAnimationView) findViewById(R.id.animation_view);


        statusText = (TextView) findViewById(R.id.statusText);
        statusIcon = (ImageView) findViewById(R.id.statusIcon);


        secondTabLabel = (TextView) findViewById(R.id.secondTabLabel);
        secondTabIcon = (ImageView) findViewById(R.id.secondTabIcon);
        galleryTabLabel = (TextView) findViewById(R.id.galleryTabLabel);
        galleryTabIcon = (ImageView) findViewById(R.id.galleryTabIcon);
        mainTabLabel = (TextView) findViewById(R.id.mainTabLabel);
        mainTabIcon = (ImageView) findViewById(R.id.mainTabIcon);
        // acceptOffline was just read from the intent, so the animation's visibility matches this
        // launch. bindStreamer applies the same logic again later.
        if(acceptOffline){
            animationView.setVisibility(View.VISIBLE);
            animationView.setAnimation(R.raw.offline_call);
            animationView.loop(true);
            animationView.playAnimation();
            animationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showStartOptions();

                }
            });
        }
        else {
            animationView.setVisibility(View.GONE);
        }
        // Publisher ids above 10000 hide the posts and gallery tabs, leaving only the profile tab
        // reachable. Example: 10001 hides both, and 10000 keeps them.
        if(Integer.parseInt(publisherId)>10000){
            secondTab.setVisibility(View.GONE);
            galleryTab.setVisibility(View.GONE);
        }
        // Fragments and listeners are not set up here; they come from bindStreamer once a Streamer
        // is supplied.
        ServerApi.updateStreamerMediaHost(this,publisherId, this);
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared flag so the next instance of this activity is not closed by it in
        // onResume.
        finishRequested=false;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Checked on each resume, so a flag set while this screen was in the background closes it
        // as soon as it comes back.
        if(finishRequested){
            finish();

        }
    }


}
