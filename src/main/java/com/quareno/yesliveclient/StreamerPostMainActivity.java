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

/**
 * Shows one streamer's page with three tabs (profile, post list, gallery) under
 * R.id.fragmentContainer, and starts free, multi-point, private or offline call flows. The statics
 * finishRequested and acceptOffline are shared by every instance of this activity.
 */
public class StreamerPostMainActivity extends AppCompatActivity {
    public String publisherId;
    StreamerProfileFragment postMainFragment;
    StreamerPostListFragment secondFragment;
    StreamerPostGridFragment galleryFragment;
    public FragmentManager fragmentManager;
    public int currentTab;
    public TextView statusText;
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
    private LottieAnimationView animationView;
    /**
     * When set, the next onResume of any instance finishes it; onDestroy clears it again.
     */
    public static boolean finishRequested;
    public static boolean acceptOffline;
    /**
     * Wall-clock time of the last accepted enterFreeRoom attempt. It starts at 0, so the first
     * attempt always passes the 5000 ms gate.
     */
    long lastAttemptTime= 0;
    private Streamer streamer;
    private double freeMinutes;
    private double paidMinutes;
    /**
     * Boot-relative time of the last accepted action-button tap. The listeners set in bindStreamer
     * use it to drop taps closer than one second apart.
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

        String[] items = {
                getResources().getString(2131951806),
                getResources().getString(2131951809)
        };
        builder.setTitle(2131951808);
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton){
                // The order of the two items fixes the index: 0 goes to the free-minutes dialog
                // and 1 to the paid-minutes dialog. Reordering the array means swapping these
                // cases.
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
     * Confirms a free-minutes offline call. The confirm button sends "1" as the last argument to
     * checkCallStatusForPost; the paid flow sends "0". In silent mode without notification policy
     * access, only the settings shortcut is offered and no call is started.
     */
    public void showSilentModeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        NotificationManager nm = (NotificationManager)getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Any ringer mode other than these three leaves the builder without a message or buttons,
        // so an empty dialog is shown.
        int ringer = am.getRingerMode();
        switch(ringer){
            case AudioManager.RINGER_MODE_NORMAL:
                // The value shown is freeMinutes times 60, turned into a string with a decimal
                // part. For example 1.5 becomes "90.0" and 2 becomes "120.0".
                builder.setMessage(String.format(getResources().getString(2131951959), freeMinutes*60+""))
                        .setCancelable(false).setPositiveButton(2131951997, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ServerApi.checkCallStatusForPost(getApplicationContext(), publisherId, StreamerPostMainActivity.this, "1");

                    }
                }) .setNegativeButton(2131951983, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                break;
            case AudioManager.RINGER_MODE_SILENT:
                // in silent mode the user must first grant notification policy access
                if(!nm.isNotificationPolicyAccessGranted()){
                    builder.setMessage(2131951811)
                            .setCancelable(false).setPositiveButton(2131951997, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                            startActivity(intent);

                        }
                    });
                    // Breaking here skips the confirm message below. The user has to grant access
                    // in settings and open this dialog again.
                    break;
                }
                builder.setMessage(String.format(getResources().getString(2131951959), freeMinutes*60+""))
                        .setCancelable(false).setPositiveButton(2131951997, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ServerApi.checkCallStatusForPost(getApplicationContext(), publisherId, StreamerPostMainActivity.this, "1");

                    }
                }) .setNegativeButton(2131951983, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                builder.setMessage(String.format(getResources().getString(2131951959), freeMinutes*60+""))
                        .setCancelable(false).setPositiveButton(2131951997, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ServerApi.checkCallStatusForPost(getApplicationContext(), publisherId, StreamerPostMainActivity.this, "1");

                    }
                }) .setNegativeButton(2131951983, new DialogInterface.OnClickListener() {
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
     * Asks for an amount and sends it with sendGift. The text is passed on as typed.
     * code must be an integer string: Integer.parseInt throws when the confirm button is pressed
     * if it is not.
     */
    public void showAmountInputDialog(String address, int user_type, String code, String streamId) {
        final Dialog dialog = new Dialog(StreamerPostMainActivity.this, 2132017538);
        dialog.setCancelable(false);
        dialog.setContentView(2131558490);
        TextView messageTextView = (TextView) dialog.findViewById(R.id.text);
        final EditText amountInput = (EditText) dialog.findViewById(R.id.editText2);
        messageTextView.setText(String.format(StreamerPostMainActivity.this.getResources().getString(2131951938), address));

        Button yesButton = (Button) dialog.findViewById(R.id.conform);
        Button noButton = (Button) dialog.findViewById(R.id.cancel);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("qqqqqq", amountInput.getText().toString());
                ServerApi.sendGift(getApplicationContext(), user_type, Integer.parseInt(code), streamId, StreamerPostMainActivity.this,
                        null, null, amountInput.getText().toString());
                dialog.dismiss();

            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Showing through runOnUiThread lets this method be called from a background callback. The
        // dialog and its views are still created on the calling thread.
        StreamerPostMainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });


    }

    /**
     * Paid-minutes version of the confirm dialog. The value shown is paidMinutes times 60, so 0.5
     * becomes "30.0", and "0" is passed to checkCallStatusForPost.
     */
    public void showPaidMinutesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(String.format(getResources().getString(2131951958), paidMinutes*60+""))
                .setCancelable(false).setPositiveButton(2131951997, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ServerApi.checkCallStatusForPost(getApplicationContext(), publisherId, StreamerPostMainActivity.this, "0");
            }
        }) .setNegativeButton(2131951983, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }


    /**
     * Maps a back-stack entry name to the tab to highlight. These names must match the tags and
     * back-stack names used in bindStreamer. An unknown name leaves the tabs as they are, and a
     * null name throws in the switch.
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
     * Starts the offline call with the current free and paid minute values sent as strings, for
     * example 1.0 becomes "1.0". bindStreamer must have run first, because streamer is read here.
     */
    public void sendStreamerInfo(String streamerId){
        ServerApi.startOfflineCall(getApplicationContext(), ServerApi.myId, StreamersActivity.photoUrl + streamer.getHeadPic(), publisherId, freeMinutes + "", paidMinutes+"", streamer.getNick(), this, streamerId);
    }

    /**
     * Opens the free room (mode "9"). Attempts less than 5000 ms after the last accepted one only
     * get a message. Any exception while building or starting the intent sets pending message code
     * 8 and closes this page.
     */
    public void enterFreeRoom(){
        if (currentTab == 1) {
            postMainFragment.statusButton.setText(2131951936);
        }
        long now = new Date().getTime();

        // Uses Date wall-clock time, so moving the device clock back can block entry until the
        // difference passes 5000 again.
        if(now - lastAttemptTime > 5000){
            lastAttemptTime = now;
            statusIcon.setImageResource(2131231405);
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
                StreamerPostMainActivity.this.overridePendingTransition(2130771983, 2130771980);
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
     * Opens the multi-point room (mode "8") after a confirm dialog. The StreamersActivity
     * websocket is closed first with the normal-closure code 1000; a failed close is only logged.
     * The price shown is getMultiPoint times 60, so "2" becomes "120.0". A value that is not a
     * number throws here, before any dialog is shown.
     */
    public void enterMultiPointRoom(){
        if (currentTab == 1) {
            postMainFragment.statusButton.setText(2131951617);
        }
        if(AccountGate.isLoginRequired(StreamerPostMainActivity.this, null)){
            StreamersActivity.pendingNoticeCode=9;
            finish();
        }
        try {
            StreamersActivity.getWebSocket().close(1000, "trying to close");

        } catch (Exception e) {
            Log.e("websocket", "close fail");
        }
        statusIcon.setImageResource(2131231405);
        statusText.setTextColor(Color.parseColor("#FFD54A"));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(String.format(getResources().getString(2131951841), Double.parseDouble(streamer.getMultiPoint())*60+""))
                .setCancelable(false).setPositiveButton(2131951997, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    Intent intent = new Intent(getApplicationContext(), StreamRoomActivity.class);
                    intent.putExtra("streamerId", streamer.getId());

                    try {
                        // remark may be missing when the profile fragment is absent; the empty
                        // catch keeps the room launch going without the "pic" extra.
                        intent.putExtra("pic", postMainFragment.remark);

                    }catch (Exception e){}
                    intent.putExtra("mode", "8");
                    intent.putExtra("nick", streamer.getNick());
                    intent.putExtra("like", streamer.getFavor());
                    intent.putExtra("avatar", streamer.getHeadPic());
                    intent.putExtra("point1", streamer.getMultiPoint());
                    intent.putExtra("point2", streamer.getOnePoint());
                    startActivity(intent);
                    StreamerPostMainActivity.this.overridePendingTransition(2130771983, 2130771980);
                }catch (Exception e){
                    StreamersActivity.pendingNoticeCode=8;
                    finish();

                }
            }
        })
                .setNegativeButton(2131951983, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // A one-element array so the Runnable can assign the dialog. It is always null when
        // checked, so the dialog is always shown.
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
     * Builds the price message from the online code: "9" shows 0, "8" shows the multi-point price
     * and "7" shows the one-point price. Any other code shows the offline message instead.
     */
    public void enterHougongRoom(){
        String msg="";
        switch (streamer.getOnline()){
            case "9":
                msg = String.format(getResources().getString(2131951842), getResources().getString(2131952208), "0");
                break;
            case "8":
                msg = String.format(getResources().getString(2131951842), getResources().getString(2131952210), "" + streamer.getMultiPoint());
                break;
            case "7":
                msg = String.format(getResources().getString(2131951842), getResources().getString(2131952212), "" + streamer.getOnePoint());
                break;
            default:
                showOfflineMessage();
                return;

        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(msg)
                .setCancelable(false).setPositiveButton(2131951997, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(getApplicationContext(), StreamRoomActivityHougong.class);
                intent.putExtra("streamerId", ""+streamer.getId());
                intent.putExtra("mode", streamer.getOnline());
                intent.putExtra("nick", streamer.getNick());
                intent.putExtra("avatar", streamer.getHeadPic());
                // Both prices are parsed as integers here, so a decimal value such as "1.5" throws
                // when the button is pressed.
                intent.putExtra("multiPoint", Integer.parseInt(streamer.getMultiPoint()));
                intent.putExtra("privatePoint", Integer.parseInt(streamer.getOnePoint()));
                intent.putExtra("giftMin", streamer.getGiftPointsMinimum());
                //0 not trace 1 is trace
                if (streamer.getFavor() == 1) {
                    intent.putExtra("trace", true);
                } else {
                    intent.putExtra("trace", false);
                }
                // The code is read again at click time because bindStreamer can replace streamer
                // while the dialog is open. If the new code is not 9, 8 or 7, no room is started.
                if (streamer.getOnline().equals("9") || streamer.getOnline().equals("8") || streamer.getOnline().equals("7")) {
                    startActivity(intent);
                }

            }
        })
                .setNegativeButton(2131951983, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Only codes "0" and "6" have text. Any other code shows a dialog with an empty message.
     */
    public void showOfflineMessage() {
        String msg = "";

        switch (streamer.getOnline()) {
            case "0":
                msg = getResources().getString(2131951715);
                break;
            case "6":
                msg = getResources().getString(2131951929);
                break;

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(msg)
                .setCancelable(false).setPositiveButton(2131951997, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();


    }
    public void requestStreamerAction( int action) {
        // enterHougongRoom reads the room mode from streamer, so the status just checked is kept.
        streamer.setOnline("" + action);
        ServerApi.fetchRoomSession(this, streamer.getId(), action, this);
    }

    public void showNoticeDialog() {


                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(2131951824).setCancelable(false)
                        .setPositiveButton(2131951997, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }



    public void showOfflineSnackbar() {
        if (currentTab == 1) {
            postMainFragment.statusButton.setText(2131951929);
            postMainFragment.statusButton.setBackgroundResource(2131230903);
        }
        statusIcon.setImageResource(2131231405);
        statusText.setTextColor(Color.parseColor("#FFD54A"));

        Snackbar.make(actionButton, String.format(getResources().getString(2131951954), getResources().getString(2131951929)), Snackbar.LENGTH_LONG).show();
    }
    public void showDisabledSnackbar() {
        if (currentTab == 1) {
            postMainFragment.statusButton.setText(2131951952);
            postMainFragment.statusButton.setBackgroundResource(2131230910);
        }
        statusIcon.setImageResource(2131231402);
        statusText.setTextColor(Color.parseColor("#919191"));

        Snackbar.make(actionButton, String.format(getResources().getString(2131951954), getResources().getString(2131951952)), Snackbar.LENGTH_LONG).show();
    }

    /**
     * Opens the private room (mode "7"). The steps match enterMultiPointRoom, but the price comes
     * from getOnePoint times 60, so "3" becomes "180.0". Here the websocket is closed before the
     * access check.
     */
    public void enterPrivateRoom() {
        if (currentTab == 1) {
            postMainFragment.statusButton.setText(2131951950);
        }
        try {
            StreamersActivity.getWebSocket().close(1000, "trying to close");

        } catch (Exception e) {
            Log.e("websocket", "close fail");
        }
        statusIcon.setImageResource(2131231405);
        statusText.setTextColor(Color.parseColor("#FFD54A"));

        if(AccountGate.isLoginRequired(StreamerPostMainActivity.this, null)){
            StreamersActivity.pendingNoticeCode=9;
            finish();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(String.format(getResources().getString(2131951841), Double.parseDouble(streamer.getOnePoint())*60+""))
                .setCancelable(false).setPositiveButton(2131951997, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    Intent intent = new Intent(getApplicationContext(), StreamRoomActivity.class);
                    intent.putExtra("streamerId", streamer.getId());

                    try {
                        intent.putExtra("pic", postMainFragment.remark);

                    }catch (Exception e){}
                    intent.putExtra("mode", "7");
                    intent.putExtra("nick", streamer.getNick());
                    intent.putExtra("avatar", streamer.getHeadPic());
                    intent.putExtra("like", streamer.getFavor());
                    intent.putExtra("point1", streamer.getMultiPoint());
                    intent.putExtra("point2", streamer.getOnePoint());
                    startActivity(intent);

                    StreamerPostMainActivity.this.overridePendingTransition(2130771983, 2130771980);
                }catch (Exception e){
                    StreamersActivity.pendingNoticeCode=8;
                    finish();

                }
            }
        })
                .setNegativeButton(2131951983, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // Same pattern as in enterMultiPointRoom: the array is always null when checked, so the
        // dialog is always shown.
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
    public void showGiftFragment(String gifUrl) {

        LoadingAnimationFragment loadingAnimationFragment = new LoadingAnimationFragment();
        loadingAnimationFragment.setAnimationUrl(gifUrl);
        loadingAnimationFragment.setCancelable(false);
        loadingAnimationFragment.show(getFragmentManager(),"giftFragment");

    }


    /**
     * The positive button opens ChargeActivity; the negative button only closes the dialog.
     */
    public void showChargeDialog(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message).setCancelable(false).setPositiveButton(2131951647, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                openChargeActivity();
            }
        }).setNegativeButton(2131951724, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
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
     * Sets up all three tab fragments and every click listener for a new streamer, and shows the
     * profile tab. Each call replaces the fragments and listeners. The profile entry is pushed on
     * the back stack again, so repeated calls stack entries.
     */
    public void bindStreamer(Streamer newStreamer) {
        streamer = newStreamer;
        postMainFragment = new StreamerProfileFragment();
        postMainFragment.setPostActivity(StreamerPostMainActivity.this);
        postMainFragment.setStreamer(newStreamer);
        postMainFragment.setStreamerId(publisherId);
        secondFragment = new StreamerPostListFragment();
        secondFragment.setHeadPic(newStreamer.getHeadPic());
        secondFragment.setMainActivity(StreamerPostMainActivity.this);
        secondFragment.setStreamer(newStreamer);
        galleryFragment = new StreamerPostGridFragment();
        galleryFragment.setHeadPic(newStreamer.getHeadPic());
        galleryFragment.setMainActivity(StreamerPostMainActivity.this);
        galleryFragment.setStreamer(newStreamer);
        if(acceptOffline){
            animationView.setVisibility(View.VISIBLE);
            animationView.setAnimation(2131886092);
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
        // Only this initial profile entry is added to the back stack. Tab switches use replace
        // without addToBackStack, so onBackPressed reads this entry's name.
        transaction.addToBackStack("PostMainFragment");
        transaction.commit();
        currentTab = 1;
        mainTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(2130772024, 2130772025);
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
                // The slide animation depends on the previous tab. Tapping the tab that is already
                // shown replaces it with no animation.
                if (currentTab == 1) {
                    transaction.setCustomAnimations(2130772021, 2130772028);
                } else if (currentTab == 3) {
                    transaction.setCustomAnimations(2130772022, 2130772027);
                }
                transaction.replace(R.id.fragmentContainer, secondFragment, "StreamerPostSecondFragment");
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
                    transaction.setCustomAnimations(2130772021, 2130772028);

                } else if (currentTab == 2) {
                    transaction.setCustomAnimations(2130772023, 2130772026);
                }
                transaction.replace(R.id.fragmentContainer, galleryFragment, "StreamerPostGalleryFragment");
                transaction.commit();
                currentTab = 3;
                selectTab(3);
            }
        });
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ServerApi.openChatWithStreamer(getApplicationContext(), newStreamer);
            }
        });

        // Minimum gap in milliseconds between accepted action-button taps, measured with
        // elapsedRealtime.
        final long LONG_CLICK_DELAY = 1000;

        if (newStreamer.getOnline().equals("0")) {
            statusIcon.setImageResource(2131231402);
            statusText.setTextColor(Color.parseColor("#919191"));
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if((SystemClock.elapsedRealtime() - lastTapTime) < LONG_CLICK_DELAY) return;
                    lastTapTime = SystemClock.elapsedRealtime();
                    try {
                        // A refresh needs a balance above 5, so "5" is refused and "5.1" passes.
                        // If ServerApi.point is null or not a number, the exception is swallowed
                        // and the tap does nothing.
                        if(Float.parseFloat(ServerApi.point)>5){
                            ServerApi.refreshStreamerStatus(getApplicationContext(), newStreamer, StreamerPostMainActivity.this, postMainFragment);
                        }
                        else {
                            Snackbar.make(actionButton, 2131952164, Snackbar.LENGTH_LONG).show();

                        }
                    }catch (Exception e){}
                }
            });
        } else if (newStreamer.getOnline().equals("6")) {
            statusIcon.setImageResource(2131231405);
            statusText.setTextColor(Color.parseColor("#FFD54A"));
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if((SystemClock.elapsedRealtime() - lastTapTime) < LONG_CLICK_DELAY) return;
                    lastTapTime = SystemClock.elapsedRealtime();

                    try {
                        if(Float.parseFloat(ServerApi.point)>5){
                            ServerApi.refreshStreamerStatus(getApplicationContext(), newStreamer, StreamerPostMainActivity.this, postMainFragment);
                        }
                        else {
                            Snackbar.make(actionButton, 2131952164, Snackbar.LENGTH_LONG).show();
                        }
                    }catch (Exception e){}
                }
            });
        }
        else if (newStreamer.getOnline().equals("7")) {
            statusIcon.setImageResource(2131231405);
            statusText.setTextColor(Color.parseColor("#FFD54A"));
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if((SystemClock.elapsedRealtime() - lastTapTime) < LONG_CLICK_DELAY) return;
                    lastTapTime = SystemClock.elapsedRealtime();

                    try {
                        if(Float.parseFloat(ServerApi.point)>5){
                            ServerApi.refreshStreamerStatus(getApplicationContext(), newStreamer, StreamerPostMainActivity.this, postMainFragment);
                        }
                        else {
                            Snackbar.make(actionButton, 2131952164, Snackbar.LENGTH_LONG).show();
                        }
                    }catch (Exception e){}
                }
            });
        }
        else if (newStreamer.getOnline().equals("8")) {
            statusIcon.setImageResource(2131231405);
            statusText.setTextColor(Color.parseColor("#FFD54A"));
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if((SystemClock.elapsedRealtime() - lastTapTime) < LONG_CLICK_DELAY) return;
                    lastTapTime = SystemClock.elapsedRealtime();

                    try {
                        if(Float.parseFloat(ServerApi.point)>5){
                            ServerApi.refreshStreamerStatus(getApplicationContext(), newStreamer, StreamerPostMainActivity.this, postMainFragment);
                        }
                        else {
                            Snackbar.make(actionButton, 2131952164, Snackbar.LENGTH_LONG).show();
                        }
                    }catch (Exception e){}
                }
            });
        }
        else if (newStreamer.getOnline().equals("9")) {
            statusIcon.setImageResource(2131231405);
            statusText.setTextColor(Color.parseColor("#FFD54A"));
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if((SystemClock.elapsedRealtime() - lastTapTime) < LONG_CLICK_DELAY) return;
                    lastTapTime = SystemClock.elapsedRealtime();

                    ServerApi.refreshStreamerStatus(getApplicationContext(), newStreamer, StreamerPostMainActivity.this, postMainFragment);
                }
            });
        }
    }

    public void setFreeMinutes(double freeMinutes) {
        this.freeMinutes =freeMinutes;

    }
    public void setPaidMinutes(double paidMinutes) {
        this.paidMinutes =paidMinutes;

    }
    public void showUnavailableDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(String.format(getResources().getString(2131951954), getResources().getString(2131951929)))
                .setCancelable(false).setPositiveButton(2131951997, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Highlights one tab and dims the other two. Values other than 1, 2 and 3 change nothing. Case
     * 3 has no break, which is harmless because it is last.
     */
    public void selectTab(int position) {
        switch (position) {
            case 1: {
                mainTabIcon.setImageResource(2131231384);
                mainTabLabel.setTextColor(getResources().getColor(2131099678));
                secondTabIcon.setImageResource(2131231087);
                secondTabLabel.setTextColor(getResources().getColor(2131099676));
                galleryTabIcon.setImageResource(2131231362);
                galleryTabLabel.setTextColor(getResources().getColor(2131099676));
                break;
            }
            case 2: {
                mainTabIcon.setImageResource(2131231383);
                mainTabLabel.setTextColor(getResources().getColor(2131099676));
                secondTabIcon.setImageResource(2131231088);
                secondTabLabel.setTextColor(getResources().getColor(2131099678));
                galleryTabIcon.setImageResource(2131231362);
                galleryTabLabel.setTextColor(getResources().getColor(2131099676));
                break;
            }
            case 3: {
                mainTabIcon.setImageResource(2131231383);
                mainTabLabel.setTextColor(getResources().getColor(2131099676));
                secondTabIcon.setImageResource(2131231087);
                secondTabLabel.setTextColor(getResources().getColor(2131099676));
                galleryTabIcon.setImageResource(2131231363);
                galleryTabLabel.setTextColor(getResources().getColor(2131099678));
            }
        }

    }
    public void showMessageDialog(String msg){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(msg).setCancelable(false).setPositiveButton(2131951997, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        // Always null when checked, so every call shows a new dialog.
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
     * super pops the back stack first. The code then reads the entry that is now on top, so the
     * highlighted tab matches the fragment that is showing again. With an empty stack the page
     * closes.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
        // acceptOffline is static and is overwritten from each launching intent. bindStreamer
        // reads it later.
        setContentView(2131558452);
        publisherId = getIntent().getStringExtra("puberid");
        acceptOffline = getIntent().getBooleanExtra("isAcceptOffline", false);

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
        if(acceptOffline){
            animationView.setVisibility(View.VISIBLE);
            animationView.setAnimation(2131886092);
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
        // publisherId must be a numeric string; null or any other text throws here and stops
        // onCreate. IDs above 10000 hide the post-list and gallery tabs, so 10001 hides them and
        // 10000 keeps them.
        if(Integer.parseInt(publisherId)>10000){
            secondTab.setVisibility(View.GONE);
            galleryTab.setVisibility(View.GONE);
        }
        // The streamer data arrives later. Until bindStreamer runs, streamer and the fragments are
        // null, and the tab and action buttons have no listeners.
        ServerApi.updateStreamerMediaHost(this,publisherId, this);
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared flag so a later instance is not finished when it resumes.
        finishRequested=false;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Lets other screens close this page by setting the static flag before it returns to the
        // foreground.
        if(finishRequested){
            finish();

        }
    }


}
