/*
 * Offers dice actions inside a StreamRoomActivityHougong stream room and logs a screen view to
 * Firebase Analytics each time its view is created. setRoom must run before the view is built,
 * since onCreateView reads room.fullScreenMode and the buttons call into the room. Roll starts the
 * room's dice game. Boast starts a boast, or only posts a chat notice when one is already active.
 * Each of these buttons then removes this fragment through a fragment transaction.
 */
package com.quareno.yesliveclient.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.StreamRoomActivityHougong;

public class DiceGameDialog extends DialogFragment {

    private DiceGameDialog self = this;
    private StreamRoomActivityHougong room;
    private ImageView closeButton;
    private Button rollButton;
    private Button boastButton;
    private FirebaseAnalytics mFirebaseAnalytics;

    public void setRoom(StreamRoomActivityHougong room) {
        this.room = room;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.room_dice, container);

        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "骰子遊戲");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "RoomDiceFragment");

        this.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

        // Roll is bound to R.id.leaveButton and boast to R.id.confirmButton, so the layout ids do
        // not follow the buttons' roles.
        this.rollButton = (Button) contentView.findViewById(R.id.leaveButton);
        this.rollButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DiceGameDialog.this.room.startDiceGame();

                DiceGameDialog.this.getActivity().getFragmentManager().beginTransaction().remove(DiceGameDialog.this.self).commit();
            }
        });

        this.boastButton = (Button) contentView.findViewById(R.id.confirmButton);
        this.boastButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // When a boast is already active, the room only gets the boast_dice_in string in
                // its chat; otherwise startBoast begins one. The dialog closes in both cases.
                if (DiceGameDialog.this.room.boastActive) {
                    room.addChatMessage(room.getResources().getString(R.string.boast_dice_in), 100, 0, "", "", "");
                } else {
                    DiceGameDialog.this.room.startBoast();
                }
                DiceGameDialog.this.getActivity().getFragmentManager().beginTransaction().remove(DiceGameDialog.this.self).commit();
            }
        });

        // The boast button only shows when the room's fullScreenMode is set.
        if (this.room.fullScreenMode) {
            this.boastButton.setVisibility(View.VISIBLE);
        } else {
            this.boastButton.setVisibility(View.GONE);
        }

        // Close only removes the fragment; unlike the other buttons, it calls nothing on the room.
        this.closeButton = (ImageView) contentView.findViewById(R.id.closeButton);
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DiceGameDialog.this.getActivity().getFragmentManager().beginTransaction().remove(DiceGameDialog.this.self).commit();
            }
        });

        return contentView;
    }
}
