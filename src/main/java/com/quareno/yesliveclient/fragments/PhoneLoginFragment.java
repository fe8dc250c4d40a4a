/*
 * Runs the phone login dialog: an account, a password and a captcha shown as an image.
 * onCreateView pre-fills the account and password from the "yeslive" preferences unless the saved
 * account contains '@'. It loads a captcha image and wires four actions: tap to reload the
 * captcha, close, a link to the forget-password screen, and submit. Submit checks that all three
 * fields are non-empty, then hands them and this fragment to the presenter. setPresenter and
 * setLoginActivity must be called before the user taps submit or the link.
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

import com.quareno.yesliveclient.Login1Activity;
import com.quareno.yesliveclient.R;

import support.LoginCallback;

import network.ServerApi;

public class PhoneLoginFragment extends DialogFragment {

    private ImageView closeButton;
    private Button submitButton;
    private EditText phoneField,passwordField,captchaField;
    private TextView forgotPasswordLink;
    private ImageView captchaImage;
    private LoginCallback presenter;
    private PhoneLoginFragment fragment = this;
    private Login1Activity loginActivity ;

    /**
     * Loads a fresh captcha into the same image view used by the tap handler.
     */
    public void refreshCaptcha() {
        ServerApi.loadCaptchaWithCookie(getActivity(),captchaImage);
    }

    public void setLoginActivity(Login1Activity loginActivity) {
        this.loginActivity = loginActivity;
    }

    public void setPresenter(LoginCallback presenter) {
        this.presenter = presenter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.phone_login_fragment, container);

        phoneField = view.findViewById(R.id.account);
        passwordField = view.findViewById(R.id.password);
        // 保存的账号是邮箱时不自动填入
        if(getActivity().getSharedPreferences("yeslive", Context.MODE_PRIVATE).getString("account","").contains("@")){

        }else{
            phoneField.setText(getActivity().getSharedPreferences("yeslive", Context.MODE_PRIVATE).getString("account",""));
            passwordField.setText(getActivity().getSharedPreferences("yeslive", Context.MODE_PRIVATE).getString("password",""));
        }
        submitButton = view.findViewById(R.id.submit);
        captchaField = view.findViewById(R.id.verify);
        captchaImage = view.findViewById(R.id.captcha);
        forgotPasswordLink = view.findViewById(R.id.switch_auth_type_link_label);
        forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the forget-password screen before dismissing this dialog; the activity
                // reference is required here.
                loginActivity.showForgetPasswordFragment();
                fragment.dismiss();
            }
        });
        // The first captcha loads as soon as the view is built, so the field has an image to
        // match.
        ServerApi.loadCaptchaWithCookie(getActivity(),captchaImage);
        captchaImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServerApi.loadCaptchaWithCookie(getActivity(),captchaImage);
            }
        });
        closeButton = view.findViewById(R.id.left_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the fragment with a transaction instead of dismiss().
                getActivity().getFragmentManager().beginTransaction().remove(fragment).commit();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any empty field reports the alert string through the presenter instead of
                // logging in.
                if(phoneField.getText().toString().length()== 0 || passwordField.getText().toString().length()==0 || captchaField.getText().toString().length()==0){
                    presenter.onError(getResources().getString(R.string.alert_no_login_information));
                }else{
                    presenter.login(phoneField.getText().toString(),passwordField.getText().toString(),captchaField.getText().toString(),null,fragment);
                    // The captcha field is emptied after each attempt, so a new code must be typed
                    // before the next submit.
                    captchaField.setText("");
                }
            }
        });

        return view;
    }
}
