/*
 * Dialog that renders the upgrade notes stored under "upgradeText" in the "yeslive" shared
 * preferences as HTML. When it is closed with the checkbox ticked, it stores false under
 * "upgradeHint" before removing itself.
 */
package com.quareno.yesliveclient.fragments;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.quareno.yesliveclient.R;

public class UpgradeHintDialogFragment extends DialogFragment {
    private UpgradeHintDialogFragment self=this;
    private TextView upgradeText;
    private ImageView closeButton;
    private CheckBox hintCheckBox;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view= inflater.inflate(R.layout.dialog_upgradehint,container);
        upgradeText=view.findViewById(R.id.upgrade_text);
        closeButton=view.findViewById(R.id.btncancel);
        hintCheckBox=view.findViewById(R.id.hint_noupgrade);
        // If the key is missing, the text "none" is shown. Any decoding error is logged and leaves
        // the text view unchanged.
        try{
            // the stored text is re-decoded from ISO-8859-1 bytes as UTF-8
            upgradeText.setText(Html.fromHtml(new String(getActivity().getSharedPreferences("yeslive",Context.MODE_PRIVATE).getString("upgradeText","none").getBytes("ISO-8859-1"),"utf-8")));
        }catch(Exception e){e.printStackTrace();}
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit writes the preference synchronously, before the dialog is removed.
                if(hintCheckBox.isChecked())
                    getActivity().getSharedPreferences("yeslive",Context.MODE_PRIVATE).edit().putBoolean("upgradeHint",false).commit();
                // Uses self because this inside the listener refers to the listener, not the
                // fragment.
                getActivity().getFragmentManager().beginTransaction().remove(self).commit();
            }
        });
        return view;
    }

}
