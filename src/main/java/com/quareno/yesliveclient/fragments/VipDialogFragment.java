/*
 * Dialog in a stream room for requesting a VIP session; it shows the room's per-minute price and
 * two switches. setRoomActivity must be called before the dialog is shown, otherwise onCreateView
 * dismisses it. Confirming sends vipRequire on the shared stream socket and posts a chat line. It
 * then copies both switch states into the room activity's joinWithMic and joinWithCamera fields
 * and closes.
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

import androidx.appcompat.widget.SwitchCompat;

import app.config.AppConfig;

import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.StreamRoomActivityHougong;

public class VipDialogFragment extends android.app.DialogFragment {
    private ImageView closeButton;
    private Button confirmButton;
    private SwitchCompat inviteSwitch;
    private SwitchCompat secondInviteSwitch;
    private TextView minutesText;
    private StreamRoomActivityHougong roomActivity;

    public void setRoomActivity(StreamRoomActivityHougong roomActivity) {
        this.roomActivity = roomActivity;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (roomActivity == null) {
            // Recreated by the system (e.g. after a rotation) without setRoomActivity.
            setShowsDialog(false); // dismiss drops the dialog: onActivityCreated must leave it alone
            dismiss();
            return null;
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.vip_dialog, container);
        closeButton = (ImageView) view.findViewById(R.id.crossButton);
        inviteSwitch = (SwitchCompat) view.findViewById(R.id.inviteSwitch);
        secondInviteSwitch = (SwitchCompat) view.findViewById(R.id.secondInviteSwitch);
        minutesText = (TextView) view.findViewById(R.id.minutesText);
        // The price is the room activity's privatePoint followed by a literal per-minute suffix.
        minutesText.setText(roomActivity.privatePoint + "/分鐘");

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing here sends nothing and leaves the room activity's join flags unchanged.
                getActivity().getFragmentManager().beginTransaction().remove(VipDialogFragment.this).commit();
            }
        });

        confirmButton = (Button)view.findViewById(R.id.vip_confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request carries no switch values; the choices are kept only on the room
                // activity, as the next lines set.
                AppConfig.getStreamSocket().send("{\"code\":\"vipRequire\"}");
                roomActivity.addChatMessage(getResources().getString(R.string.vipInviteSend),100,0,"","","");
                // secondInviteSwitch feeds joinWithCamera and inviteSwitch feeds joinWithMic, so
                // swapping them in the layout would swap the meanings.
                roomActivity.joinWithCamera = secondInviteSwitch.isChecked();
                roomActivity.joinWithMic = inviteSwitch.isChecked();
                getActivity().getFragmentManager().beginTransaction().remove(VipDialogFragment.this).commit();
            }
        });

        return view;
    }
}
