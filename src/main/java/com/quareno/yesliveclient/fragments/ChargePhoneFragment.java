/*
 * Dialog that verifies a phone number in two steps before a payment check. In the first step, the
 * phone number and an image captcha go out through requestVerifyCode. switchToSecondStep then
 * swaps the captcha controls for a code field, and the confirm button sends the phone and code
 * through verifyPhone. Both calls receive this dialog, so its public methods switchToSecondStep,
 * showErrorDialog and startRequest can be called on it. The context, progress dialog and payment
 * ids must be set through the setters before those methods run, as PayOptionsFragment does before
 * showing it.
 */
package com.quareno.yesliveclient.fragments;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quareno.yesliveclient.R;

public class ChargePhoneFragment extends DialogFragment {
    private Context context;
    private ImageView captchaImage;
    private Button requestButton;
    private Button confirmButton;
    private EditText phoneField;
    private EditText captchaField;
    private EditText codeField;
    private ImageView closeImage;
    private ProgressDialog progressDialog;
    private String payId;
    private String payUid;
    /**
     * Lets the anonymous listeners below refer to the dialog, since inside them this is the
     * listener.
     */
    private ChargePhoneFragment self = this;

    public void showErrorDialog(String message){
        // A fresh captcha is loaded before the alert appears, so the next request is made against
        // a new image.
        network.ServerApi.loadCaptchaImage(getActivity(),captchaImage);
        new AlertDialog.Builder(context,R.style.appDialogTheme)
                .setTitle(R.string.dialog_error)
                .setMessage(message)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    public void startRequest(){
        // Needs setProgressDialog, setPayId and setPayUid to have run first. The progress dialog
        // is shown, then handed to checkPayment along with the ids.
        progressDialog.show();
        network.ServerApi.checkPayment(getActivity(),payId,payUid,progressDialog);
    }
    public void setContext(Context context){
        this.context = context;
    }

    public void setProgressDialog(ProgressDialog progressDialog){
        this.progressDialog = progressDialog;
    }

    public void setPayId(String payId){
        this.payId = payId;
    }

    public void setPayUid(String payUid){
        this.payUid = payUid;
    }

    public void switchToSecondStep(){
        // The phone field stays visible because confirm reads it again alongside the code.
        captchaField.setVisibility(View.GONE);
        captchaImage.setVisibility(View.GONE);
        requestButton.setVisibility(View.GONE);
        confirmButton.setVisibility(View.VISIBLE);
        codeField.setVisibility(View.VISIBLE);
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_request_charge_phone,container);

        phoneField = v.findViewById(R.id.account_field);
        requestButton = v.findViewById(R.id.req_button);
        captchaField = v.findViewById(R.id.captcha_field);
        captchaImage = v.findViewById(R.id.captcha_image);
        codeField = v.findViewById(R.id.auth_code_field);
        confirmButton = v.findViewById(R.id.confirm_button);

        // The captcha loads once when the view is built and again on each tap of the image.
        network.ServerApi.loadCaptchaImage(getActivity(),captchaImage);

        captchaImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                network.ServerApi.loadCaptchaImage(getActivity(),captchaImage);
            }
        });

        closeImage = v.findViewById(R.id.close_button);
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getFragmentManager().beginTransaction().remove(self).commit();
            }
        });

        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Phone and captcha are sent as typed, empty or not; no local check is made.
                network.ServerApi.requestVerifyCode(
                        getActivity(),
                        phoneField.getText().toString(),
                        captchaField.getText().toString(),
                        self
                );
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                network.ServerApi.verifyPhone(
                        getActivity(),
                        phoneField.getText().toString(),
                        codeField.getText().toString(),
                        self
                );
            }
        });
        return v;
    }
}
