/*
 * Dialog for resetting a password in two steps. In the first step, the phone number and captcha go
 * out through requestPasswordReset. showNextStep then hides the captcha controls and reveals the
 * new-password fields and submit, which sends the phone and both password entries through
 * resetPassword. Both server calls receive the callback and this dialog, so setCallback must run
 * first; showNextStep is public so code holding the dialog can call it.
 */
package com.quareno.yesliveclient.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import support.LoginCallback;

import com.quareno.yesliveclient.R;

public class PasswordResetFragment extends DialogFragment {
    private ImageView closeImage;
    public EditText phoneField;
    public Button requestCodeButton;
    public EditText captchaField;
    public ImageView captchaImage;
    public EditText newPasswordField;
    public EditText confirmPasswordField;
    public Button submitButton;
    private LoginCallback callback;

    /**
     * Lets the anonymous listeners pass this dialog, since inside them this is the listener.
     */
    private PasswordResetFragment self = this;

    public void setCallback(LoginCallback callback){
        this.callback = callback;
    }

    public void showNextStep(){
        captchaField.setVisibility(View.GONE);
        captchaImage.setVisibility(View.GONE);
        requestCodeButton.setVisibility(View.GONE);
        // The phone field stays visible with its text because submit sends it again; only its
        // clickability is turned off.
        phoneField.setClickable(false);
        confirmPasswordField.setVisibility(View.VISIBLE);
        newPasswordField.setVisibility(View.VISIBLE);
        submitButton.setVisibility(View.VISIBLE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pw_reset,container);

        phoneField = v.findViewById(R.id.account_field);
        requestCodeButton = v.findViewById(R.id.req_button);
        closeImage = v.findViewById(R.id.close_button);
        captchaField = v.findViewById(R.id.captcha_field);
        captchaImage = (ImageView)v.findViewById(R.id.captcha_image);
        newPasswordField = v.findViewById(R.id.reset_new_password_field);
        confirmPasswordField = v.findViewById(R.id.reset_confirm_password_field);
        submitButton = v.findViewById(R.id.reset_button);

        // The captcha loads with the cookie-based call at creation and again on each tap of the
        // image.
        network.ServerApi.loadCaptchaWithCookie(getActivity(),captchaImage);
        captchaImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                network.ServerApi.loadCaptchaWithCookie(getActivity(),captchaImage);
            }
        });
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getFragmentManager().beginTransaction().remove(self).commit();
            }
        });
        requestCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty phone number does nothing and shows no message. The captcha is sent as
                // typed, even if empty.
                if(phoneField.getText().toString().length() != 0){
                    network.ServerApi.requestPasswordReset(getActivity(), phoneField.getText().toString(),callback,captchaField.getText().toString(),self);
                }
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both password entries are passed as typed; this handler compares nothing itself.
                network.ServerApi.resetPassword(getActivity(),
                        phoneField.getText().toString(),
                        newPasswordField.getText().toString(),
                        confirmPasswordField.getText().toString(),
                        callback,
                        self);
            }
        });
        return v;
    }
}
