/*
 * Shows a gift grid in a dialog anchored to the bottom of the screen. onCreateView builds a
 * GiftAdapter over an empty list and gives it the room id and whichever streamer or message
 * activity was set. It then asks ServerApi to fetch the gift list into that adapter. The fragment
 * passes itself to the adapter as its GiftSendListener, so the adapter can call closePanel to
 * remove the dialog.
 */
package com.quareno.yesliveclient.fragments;

import app.adapter.GiftAdapter;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;

import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.StreamerPostMainActivity;

import helper.GiftSendListener;

import java.util.ArrayList;
import java.util.List;

import network.ServerApi;

public class GiftSelectFragment extends DialogFragment implements GiftSendListener {

    private GridView gridView;
    GiftAdapter adapter = null;

    private StreamerPostMainActivity streamerActivity ;
    private MessageDetailActivity messageActivity ;
    private String roomId;
    private GiftSelectFragment fragment = this;
    private List items = new ArrayList<>();
    /**
     * Removes the fragment through the hosting activity's fragment manager. getActivity() is only
     * non-null while the fragment is attached.
     */
    @Override
    public void closePanel() {
        getActivity().getFragmentManager().beginTransaction().remove(fragment).commit();
    }

    public void setMessageActivity(MessageDetailActivity activity) {
        this.messageActivity = activity;
    }

    /**
     * This value and both activity setters are read only in onCreateView, so they must be called
     * before the dialog is shown.
     */
    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setStreamerActivity(StreamerPostMainActivity activity) {
        this.streamerActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        View view = inflater.inflate(R.layout.giftselect_fragment, container);
        gridView = view.findViewById(R.id.gift_grid);
        adapter = new GiftAdapter(getActivity(),items,this,streamerActivity,messageActivity);
        adapter.setRoomId(roomId);
        gridView.setAdapter(adapter);
        ServerApi.fetchGiftList(getActivity(),adapter);
        return view;
    }

    @Override
    public void onResume() {
        // 设置Dialog大小
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        super.onResume();
    }
}
