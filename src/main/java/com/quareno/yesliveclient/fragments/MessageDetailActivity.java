/*
 * Drives one chat screen from its intent extras. onCreate reads msgId, room, username, pic, mute,
 * block and isOtherPuber, wires the views, and asks ServerApi for the room's fee hint and call
 * buttons. onResume registers the activity with the push service and reloads the conversation.
 * ServerApi answers through ChatCallbacks (setMsgId, setOtherPuber) and the public methods here,
 * so the msgId, isOtherPuber and messageCode held here choose the requests that later loads and
 * sends use. Gifts and calls each pass a confirm dialog before ServerApi acts; results come back
 * through onSendSucceeded, onSendFailed, startCall, showCallUnavailable or onOfflineCallFailed.
 */
package com.quareno.yesliveclient.fragments;

import support.ChatCallbacks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.adapter.MessageDetailAdapter;

import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.domain.MessageDetail;
import com.quareno.yesliveclient.service.MyFirebaseMessagingService;

import java.util.ArrayList;
import java.util.List;

import network.ServerApi;

/**
 * One private conversation with a streamer: the messages, a reply box, gifts, mute and block
 * toggles and the streamer's offline voice / video call buttons. While it is in front a push
 * refreshes it through MyFirebaseMessagingService.messageDetailActivity.
 */
public class MessageDetailActivity extends AppCompatActivity implements ChatCallbacks {

    private Button backButton;
    private Button sendButton;
    private Button giftButton;
    private ImageView audioButton;
    private ImageView videoButton;
    private TextView titleView;
    private TextView statusText;
    private ListView messageList;
    private View muteButton;
    private View blockButton;

    /**
     * Public, so any code handed this activity can change these views directly; their state is not
     * kept by this class alone.
     */
    public View muteIcon;
    public TextView muteText;
    public View blockIcon;
    public TextView blockText;
    public EditText inputField;

    /** Set by the HG conversation load (code 17601); messages of such a conversation are sent with it. */
    public String messageCode;
    /**
     * The same list object is given to MessageDetailAdapter in onCreate. It must be changed in
     * place: assigning a new list here would leave the adapter showing the old one.
     */
    public List<MessageDetail> messages = new ArrayList<>();
    private MessageDetailAdapter messageAdapter;

    /**
     * Starts from the "msgId" extra and may be null. setMsgId overwrites it, and the fee-checked
     * send uses it.
     */
    private String msgId;
    private String room;
    private String username;
    private String pic;
    private String mute;
    private String block;
    /**
     * 0 when the extra is missing. 1 sends refreshData to the HG load instead of the list sync.
     */
    private int isOtherPuber;

    /**
     * Stays 0.0 until setAudioCallPoint / setVideoCallPoint are called, so a price dialog shown
     * before then shows 0.0.
     */
    private double audioCallPoint;
    private double videoCallPoint;
    private boolean offlineCallEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail);

        // A missing string extra comes back as null. The "1".equals checks below then treat a
        // missing mute or block as off.
        msgId = getIntent().getStringExtra("msgId");
        room = getIntent().getStringExtra("room");
        username = getIntent().getStringExtra("username");
        pic = getIntent().getStringExtra("pic");
        mute = getIntent().getStringExtra("mute");
        block = getIntent().getStringExtra("block");
        isOtherPuber = getIntent().getIntExtra("isOtherPuber", 0);

        backButton = (Button) findViewById(R.id.backButton);
        titleView = (TextView) findViewById(R.id.title);
        statusText = (TextView) findViewById(R.id.statusText);
        audioButton = (ImageView) findViewById(R.id.audioButton);
        videoButton = (ImageView) findViewById(R.id.videoButton);
        giftButton = (Button) findViewById(R.id.giftButton);
        muteButton = findViewById(R.id.muteButton);
        muteIcon = findViewById(R.id.muteIcon);
        muteText = (TextView) findViewById(R.id.muteText);
        blockButton = findViewById(R.id.blockButton);
        blockIcon = findViewById(R.id.blockIcon);
        blockText = (TextView) findViewById(R.id.blockText);
        messageList = (ListView) findViewById(R.id.messageList);
        inputField = (EditText) findViewById(R.id.messageInput);
        sendButton = (Button) findViewById(R.id.sendButton);

        titleView.setText(username);
        // The adapter gets the shared messages list, the ListView and the streamer's picture.
        messageAdapter = new MessageDetailAdapter(this, messages, messageList, pic);
        messageList.setAdapter(messageAdapter);

        // The extras give the starting mute / block state ("1" = on); updateLevelStatus shows later changes.
        if ("1".equals(mute)) {
            muteIcon.setVisibility(View.VISIBLE);
            muteText.setText(R.string.message_muted);
        } else {
            muteIcon.setVisibility(View.INVISIBLE);
            muteText.setText(R.string.message_mute);
        }
        if ("1".equals(block)) {
            blockIcon.setVisibility(View.VISIBLE);
            blockText.setText(R.string.message_blocked);
        } else {
            blockIcon.setVisibility(View.INVISIBLE);
            blockText.setText(R.string.message_block);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The text is sent as typed, empty text included.
                String content = inputField.getText().toString();
                // Once the HG load has set messageCode, every send takes the verified path. Until
                // then the fee check uses msgId, which is still null when neither the extra nor
                // setMsgId has given one.
                if (messageCode != null) {
                    ServerApi.sendVerifiedMessage(MessageDetailActivity.this, messageAdapter, messageCode, content, room, MessageDetailActivity.this);
                } else {
                    // Code 22 checks the fee first, then sends with code 18.
                    ServerApi.checkFeeAndSendRoomMessage(MessageDetailActivity.this, messageAdapter, msgId, content, room, MessageDetailActivity.this);
                }
            }
        });

        giftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picker gets this activity so that a pick comes back through
                // showConfirmDialog, and the room so the gift goes to this streamer.
                GiftSelectFragment giftSelectFragment = new GiftSelectFragment();
                giftSelectFragment.setMessageActivity(MessageDetailActivity.this);
                giftSelectFragment.setRoomId(room);
                giftSelectFragment.show(getFragmentManager(), "giftSelectFragment");
            }
        });

        // Level "0" is mute and "1" is block; the last argument but one is the new state.
        muteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The field flips before the request and is not restored here, so each tap sends
                // the opposite of the last one. For example, "0" becomes "1" and "1" is sent.
                mute = "1".equals(mute) ? "0" : "1";
                ServerApi.updateLevelStatus(MessageDetailActivity.this, room, "0", mute, MessageDetailActivity.this);
            }
        });

        blockButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                block = "1".equals(block) ? "0" : "1";
                ServerApi.updateLevelStatus(MessageDetailActivity.this, room, "1", block, MessageDetailActivity.this);
            }
        });

        // Both run once per creation, not on each resume: the input gets the room's fee hint, and
        // the call buttons load with this activity as the callback target.
        ServerApi.showRoomFeeHint(this, inputField, room);
        ServerApi.loadStreamerCallButtons(this, room, audioButton, videoButton, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while the screen is in front; onPause clears it, so a push that arrives
        // in the background does not refresh this screen.
        MyFirebaseMessagingService.messageDetailActivity = this;
        // onResume also follows onCreate, so this covers the first load as well as every return to
        // the screen.
        refreshData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyFirebaseMessagingService.messageDetailActivity = null;
    }

    /**
     * Reloads the conversation: an HG conversation directly (code 17601), any other through the
     * message list (code 20), which finds its msg_id, loads it (code 19) and marks it read (code 21).
     */
    public void refreshData() {
        if (isOtherPuber == 1) {
            ServerApi.fetchHgMessageDetail(this, messageAdapter, room, this);
        } else {
            ServerApi.syncMessageStatus(this, messageAdapter, room, this, this);
        }
    }

    /**
     * The conversation's msg_id, found by the message list or given by a send.
     */
    @Override
    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    /**
     * 1 when the conversation is of the HG kind (codes 17601 / 17602).
     */
    @Override
    public void setOtherPuber(int isOtherPuber) {
        this.isOtherPuber = isOtherPuber;
    }

    /**
     * The dialog cannot be cancelled; only OK closes it, and the null listener just dismisses it.
     */
    public void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, null);
        builder.create().show();
    }

    /**
     * Called by GiftAdapter when a gift is picked; sends it to this conversation's streamer
     * (code 9, or 9001 above 10000) after the user confirms.
     */
    public void showConfirmDialog(String giftName, final int giftId, final String roomId, final String ani) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(String.format(getResources().getString(R.string.message_gift_confirm), giftName))
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // roomId must be a decimal number: Integer.parseInt throws
                        // NumberFormatException for a value such as "12a". The application context
                        // is passed, not this activity.
                        ServerApi.sendGift(getApplicationContext(), giftId, Integer.parseInt(roomId), ani,
                                null, MessageDetailActivity.this, null, "");
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * The gift went out: plays its animation and reloads the conversation, which now shows it.
     */
    public void onSendSucceeded(String animationUrl) {
        LoadingAnimationFragment loadingAnimationFragment = new LoadingAnimationFragment();
        loadingAnimationFragment.setAnimationUrl(animationUrl);
        loadingAnimationFragment.setCancelable(false);
        loadingAnimationFragment.show(getFragmentManager(), "giftFragment");
        // The animation is shown first; the reload runs alongside it.
        refreshData();
    }

    public void onSendFailed(String err) {
        showErrorDialog(err);
    }

    public void setOnlineStatus(String online) {
        // Only "0" means offline; any other value, for example "2", shows online.
        statusText.setText(online.equals("0") ? R.string.offline : R.string.online);
    }

    public void setAudioCallPoint(double point) {
        this.audioCallPoint = point;
    }

    public void setVideoCallPoint(double point) {
        this.videoCallPoint = point;
    }

    public void setOfflineCallEnabled(boolean enabled) {
        this.offlineCallEnabled = enabled;
    }

    /**
     * The per-minute price is the stored price times 60; "1" asks for a voice-only call.
     */
    public void callOfflineAudio() {
        // The double is turned into text by concatenation, so an audioCallPoint of 0.5 fills the
        // message with "30.0".
        confirmCall(String.format(getResources().getString(R.string.voice_call_price_confirm), audioCallPoint * 60 + ""), "1");
    }

    public void callOfflineVideo() {
        // Same as the voice call, but "0" asks for a video call.
        confirmCall(String.format(getResources().getString(R.string.video_call_price_confirm), videoCallPoint * 60 + ""), "0");
    }

    /**
     * OK passes audioOnly on to the streamer status check, together with both call buttons; Cancel
     * only dismisses.
     */
    private void confirmCall(String message, final String audioOnly) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ServerApi.checkCallStatusForMessage(getApplicationContext(), room, audioButton, videoButton,
                                MessageDetailActivity.this, audioOnly);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * The streamer can take the call (code 58): ring them (code 54), which opens the call screen.
     */
    public void startCall(String audioOnly) {
        // The prices go as text of the stored per-unit values, not times 60; for example, 0.5 is
        // sent as "0.5". ServerApi.myId goes first.
        ServerApi.startOfflineCallFromMessage(getApplicationContext(), ServerApi.myId, pic, room, audioCallPoint + "",
                videoCallPoint + "", username, this, audioOnly);
    }

    public void showCallUnavailable() {
        showErrorDialog(getResources().getString(R.string.message_call_unavailable));
    }

    public void onOfflineCallFailed() {
        showErrorDialog(getResources().getString(R.string.call_not_started));
    }
}
