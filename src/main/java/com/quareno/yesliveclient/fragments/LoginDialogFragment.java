/*
 * Login is delegated to the LoginCallback, and account verification to network.ServerApi, and both
 * receive this dialog. setCallback must run before any button is tapped, and setLoginActivity
 * before the forgot-password link is tapped, since the handlers read those fields. The widget
 * fields are public so other code holding this dialog can read or change them. refreshCaptcha
 * reloads the captcha the same way that creation and image taps do.
 */
package com.quareno.yesliveclient.fragments;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import support.LoginCallback;

import com.quareno.yesliveclient.Login1Activity;
import com.quareno.yesliveclient.R;

/**
 * Login dialog with account, password and image captcha, plus an account verification code sent by
 * the verify button.
 */
public class LoginDialogFragment extends DialogFragment {
    public EditText accountField;
    public EditText passwordField;
    public ImageView captchaImage;
    public EditText captchaField;
    public Button loginButton;
    private ImageView closeImage;
    public TextView forgotPasswordLink;
    public EditText codeField;
    public Button verifyButton;
    private Login1Activity loginActivity;
    private LoginCallback callback;
    /**
     * Used inside the anonymous listeners, where this is the listener.
     */
    private LoginDialogFragment self = this;

    public void refreshCaptcha(){
        // Uses the same cookie-based captcha load as at creation.
        network.ServerApi.loadCaptchaWithCookie(getActivity(),captchaImage);
    }

    public void setLoginActivity(Login1Activity loginActivity){
        this.loginActivity = loginActivity;
    }

    public void setCallback(LoginCallback callback){
        this.callback = callback;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login_dialog,container);
        accountField = v.findViewById(R.id.account_field);
        passwordField = v.findViewById(R.id.password_field);
        // Saved credentials are filled in only when the stored account contains an @. With no
        // saved account, the empty default fails the test and both fields stay blank.
        if(getActivity().getSharedPreferences("yeslive",Context.MODE_PRIVATE).getString("account","").contains("@")){
            accountField.setText(getActivity().getSharedPreferences("yeslive",Context.MODE_PRIVATE).getString("account",""));
            passwordField.setText(getActivity().getSharedPreferences("yeslive",Context.MODE_PRIVATE).getString("password",""));
        }
        loginButton = (Button) v.findViewById(R.id.req_button);
        captchaField = (EditText) v.findViewById(R.id.captcha_field);
        captchaImage = (ImageView)v.findViewById(R.id.captcha_image);
        codeField = (EditText)v.findViewById(R.id.auth_code_field);
        verifyButton = (Button) v.findViewById(R.id.send_button);

        forgotPasswordLink = v.findViewById(R.id.link_text);
        forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host activity shows the reset screen first, then this dialog closes.
                loginActivity.showForgetPasswordFragment();
                dismiss();
            }
        });

        network.ServerApi.loadCaptchaWithCookie(getActivity(),captchaImage);
        captchaImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                network.ServerApi.loadCaptchaWithCookie(getActivity(),captchaImage);
            }
        });

        closeImage = (ImageView)v.findViewById(R.id.close_button);
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getFragmentManager().beginTransaction().remove(self).commit();
            }
        });
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike login, the account and code are sent without an empty-input check.
                network.ServerApi.verifyAccount(getActivity(),accountField.getText().toString(),codeField.getText().toString(),callback,self,null);
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Account, password and captcha must all be non-empty. Otherwise the callback gets
                // the input error and nothing is sent.
                if(accountField.getText().toString().length() == 0 || passwordField.getText().toString().length() == 0 || captchaField.getText().toString().length() == 0){
                    callback.onError(getResources().getString(R.string.input_error));
                }else {
                    callback.login(accountField.getText().toString(), passwordField.getText().toString(), captchaField.getText().toString(),self,null);
                    // The captcha is cleared after every login attempt, so each retry needs it
                    // typed again.
                    captchaField.setText("");
                }
            }
        });
        return v;
    }
}
