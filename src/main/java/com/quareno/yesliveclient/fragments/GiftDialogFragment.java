/*
 * Shows the detail dialog for one gift in a live-stream room, where the user picks a count from 1
 * to 10 and sees the total points before sending. The caller sets the gift with setGift before the
 * dialog is created, because onCreateView reads it at once. It also sets the sender and the room
 * activity, which the send handler uses. Sending writes a JSON SendGift message on the shared
 * stream socket, or posts a prompt to the room chat while a countdown is running. Either way it
 * then closes both the gift grid and this dialog.
 */
package com.quareno.yesliveclient.fragments;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.aigestudio.wheelpicker.WheelPicker;
import com.bumptech.glide.Glide;
import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.StreamRoomActivityHougong;
import com.quareno.yesliveclient.domain.GiftHougong;

import app.config.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class GiftDialogFragment extends android.app.DialogFragment {
    private ImageView closeButton;
    private TextView totalText;
    private GiftGridDialog sender;
    private WheelPicker countPicker;
    private Button sendButton;
    private TextView selectedCount;
    private StreamRoomActivityHougong roomActivity;
    private ImageView giftImage;
    private TextView pointsText;
    private TextView labelText;
    private GiftHougong gift;

    /**
     * A null gift makes onCreateView dismiss the dialog instead of building it, so this must be
     * called before the dialog is shown.
     */
    public void setGift(GiftHougong gift) {
        this.gift = gift;
    }

    /**
     * Valid only after onCreateView has assigned selectedCount; before that the field is null and
     * this call throws.
     */
    public void setSelectedCount(String count) {
        this.selectedCount.setText(count);
    }

    public void setSender(GiftGridDialog gridDialog) {
        this.sender = gridDialog;
    }

    public void setRoomActivity(StreamRoomActivityHougong roomActivity) {
        this.roomActivity = roomActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (gift == null) {
            // Recreated by the system (e.g. after a rotation) without setGift and the other setters.
            setShowsDialog(false); // dismiss drops the dialog: onActivityCreated must leave it alone
            dismiss();
            return null;
        }
        // Clearing the window's default background leaves only the inflated layout visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.gift_detail_dialog, container);
        closeButton = (ImageView) view.findViewById(R.id.crossButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the fragment through the activity's fragment manager closes the dialog
                // without sending anything or touching the gift grid.
                getActivity().getFragmentManager().beginTransaction().remove(GiftDialogFragment.this).commit();
            }
        });
        giftImage = (ImageView)view.findViewById(R.id.gift_image);
        pointsText = (TextView)view.findViewById(R.id.giftPoints);
        totalText = (TextView) view.findViewById(R.id.totalText);
        selectedCount = (TextView)view.findViewById(R.id.selectedCount);
        labelText = (TextView)view.findViewById(R.id.labelText);

        Glide.with(getActivity()).load(gift.getImgUrl()).into(giftImage);
        pointsText.setText(gift.getPoints()+"");
        labelText.setText(gift.getLabel());

        selectedCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the count label reveals the wheel picker so a quantity can be chosen.
                countPicker.setVisibility(View.VISIBLE);
            }
        });
        sendButton = (Button)view.findViewById(R.id.giftSendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gifts can only be sent while no countdown is running
                if(roomActivity.countdown == 0) {
                    // The count comes from the picker's current position, not from the
                    // selectedCount label, and is spliced in unquoted as a JSON number. For
                    // example, gift index 3 with the wheel on "5" sends
                    // {"code":"SendGift","giftIndex":3, "count": 5}.
                    AppConfig.getStreamSocket().send("{\"code\":\"SendGift\",\"giftIndex\":" + gift.getIndex() + ", \"count\": " + countItems.get(countPicker.getCurrentItemPosition()) + "}");
                }else {
                    roomActivity.addChatMessage(getResources().getString(R.string.giftPrompt),100,0,"","","");
                }
                // Both branches end here, so the grid and this dialog close whether or not the
                // gift went out.
                sender.dismiss();
                getActivity().getFragmentManager().beginTransaction().remove(GiftDialogFragment.this).commit();
            }
        });
        // Picker position i holds the string for i+1, and the listener below relies on that
        // mapping to read the count.
        countItems.add("1");
        countItems.add("2");
        countItems.add("3");
        countItems.add("4");
        countItems.add("5");
        countItems.add("6");
        countItems.add("7");
        countItems.add("8");
        countItems.add("9");
        countItems.add("10");
        this.countPicker = (WheelPicker) view.findViewById(R.id.countPicker);
        countPicker.setData(countItems);

        // The starting total uses the first entry, "1", so a 20-point gift first shows 20.
        int total = Integer.parseInt((String) countItems.get(0)) * gift.getPoints();

        this.totalText.setText(total+"");

        this.countPicker.setOnItemSelectedListener(new WheelPicker.OnItemSelectedListener() {
            @Override
            public void onItemSelected(WheelPicker picker, Object data, int position) {
                setSelectedCount(countItems.get(position).toString());
                // Each selection recomputes the total from the chosen string; for example,
                // position 4 ("5") with a 20-point gift shows 100.
                int total = Integer.parseInt((String) countItems.get(position)) * gift.getPoints();
                totalText.setText(total+"");
            }
        });

        return view;
    }

    /**
     * Raw list of count strings shared by the picker, the send handler and the selection listener;
     * entries are cast to String when read.
     */
    List countItems = new ArrayList();
}
