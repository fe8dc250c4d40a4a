/*
 * Shows a room's gifts in a grid docked at the bottom of the screen. setGifts and setRoom must run
 * before the view is built. onCreateView then filters the list and hands either the filtered or
 * the full list, chosen by the static StreamRoomActivityHougong.vipReady, to a GiftAdapter2
 * together with the room and this dialog. onStart styles the dialog window, refreshGifts later
 * swaps the adapter's items, and onDestroy clears the static giftOpened flag.
 */
package com.quareno.yesliveclient.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;

import app.adapter.GiftAdapter2;

import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.StreamRoomActivityHougong;
import com.quareno.yesliveclient.domain.GiftHougong;

import java.util.ArrayList;
import java.util.List;

public class GiftGridDialog extends DialogFragment {

    private GridView gridView;
    private GiftGridDialog self = this;
    public GiftAdapter2 adapter;

    private List gifts;
    private StreamRoomActivityHougong room;
    private List visibleGifts;

    public void setGifts(List gifts) {
        this.gifts = gifts;
    }

    public void setRoom(StreamRoomActivityHougong room) {
        this.room = room;
    }

    /**
     * adapter exists only after onCreateView, so calling this earlier throws; the list given here
     * reaches the adapter without the index and points filter.
     */
    public void refreshGifts(List gifts) {
        adapter.updateItems(gifts);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (gifts == null) {
            // Recreated by the system (e.g. after a rotation) without setGifts and setRoom.
            setShowsDialog(false); // dismiss drops the dialog: onActivityCreated must leave it alone
            dismiss();
            return null;
        }
        View contentView = inflater.inflate(R.layout.gift_grid, container);

        this.gridView = (GridView) contentView.findViewById(R.id.gift_gridView_service);

        this.visibleGifts = new ArrayList<>();

        // For example, with giftMin 100, a gift with index 900005 and 50 points is kept only if
        // toy is 1, while a gift with index 12 is kept whatever its points.
        for (int i = 0; i < gifts.size(); i++) {


            // Indexes below 900000 always show. Higher ones show when their points reach
            // room.giftMin or when toy is 1.
            if (((GiftHougong) gifts.get(i)).getIndex() < 900000) {

                this.visibleGifts.add(((GiftHougong) gifts.get(i)));
            } else {

                if (((GiftHougong) gifts.get(i)).getPoints() >= this.room.giftMin) {

                    this.visibleGifts.add(((GiftHougong) gifts.get(i)));
                } else if (((GiftHougong) gifts.get(i)).getToy() == 1) {

                    this.visibleGifts.add(((GiftHougong) gifts.get(i)));
                }
            }
        }

        // The filtered list is used only when vipReady is set; otherwise the full gifts list goes
        // to the adapter and the filtering above has no effect.
        if (StreamRoomActivityHougong.vipReady) {
            this.adapter = new GiftAdapter2(this.getActivity(), this.visibleGifts, this.room, self);
        } else {

            this.adapter = new GiftAdapter2(this.getActivity(), this.gifts, this.room, self);
        }
        this.gridView.setAdapter(adapter);


        return contentView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Runs on every destroy, including the early dismiss when gifts was null.
        StreamRoomActivityHougong.giftOpened = false;


    }

    @Override
    public void onStart() {
        super.onStart();
        // No dialog exists when the fragment is not shown as one, as after setShowsDialog(false),
        // so there is no window to style.
        if (getDialog() == null) {
            return;
        }

        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setGravity(Gravity.BOTTOM);

            dialog.getWindow().setWindowAnimations(R.style.DialogSlideAnim);

            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // The soft keyboard stays hidden while the gift grid is open.
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;

            dialog.getWindow().setAttributes(params);
        }

    }

}
