/*
 * Runs a two-step sign-up dialog. The form step collects account, password, nickname and a captcha
 * and submits them with network.ServerApi.registerAccount. Once showResult is called, the verify
 * step sends the displayed account plus a typed code to ServerApi.verifyAccount. Both server calls
 * receive this dialog and the LoginCallback from setCallback. initialText is read only in
 * onCreateView, while callback is read at click time; showResult uses views bound in onCreateView,
 * so it must run after the view exists.
 */
package com.quareno.yesliveclient.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quareno.yesliveclient.R;

import support.LoginCallback;

/**
 * Account form dialog: register with account, password, nickname and captcha, then verify with a
 * code for the account shown in displayInput.
 */
public class AccountFormDialog extends DialogFragment {

    /**
     * Read at each submit or verify click, so setCallback only has to run before the user presses
     * a button.
     */
    private LoginCallback callback;
    /**
     * Copied into displayInput once in onCreateView, so setting it later has no visible effect
     * until the view is built again.
     */
    private String initialText;

    private EditText accountInput;
    private EditText nickInput;
    private EditText passwordInput;
    private EditText captchaInput;
    private EditText codeInput;

    private ImageView closeButton;
    private ImageView captchaImage;

    private Button submitButton;
    private Button verifyButton;

    private CheckBox agreeCheckBox;
    private TextView termsLink;
    private EditText displayInput;

    private RelativeLayout formLayout;
    private RelativeLayout resultLayout;

    /**
     * Handed to the fragment transaction by the close button so the listener can remove this
     * fragment.
     */
    private AccountFormDialog self = this;

    public void setInitialText(String initialText) {
        this.initialText = initialText;
    }

    public void setCallback(LoginCallback callback) {
        this.callback = callback;
    }

    /**
     * Switches to the verify step and shows the entered account, which verifyButton then sends
     * along with the code.
     */
    public void showResult() {
        this.formLayout.setVisibility(View.GONE);
        this.resultLayout.setVisibility(View.VISIBLE);

        this.displayInput.setText(this.accountInput.getText());
        this.displayInput.setClickable(false);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.account_form, container);

        // Layout ids do not match the field names (passwordInput is bound to R.id.emailInput,
        // captchaImage to R.id.pickerButton, verifyButton to R.id.sendCodeButton), so a layout
        // change must keep this mapping.
        this.accountInput = (EditText) contentView.findViewById(R.id.nameInput);
        this.passwordInput = (EditText) contentView.findViewById(R.id.emailInput);
        this.nickInput = (EditText) contentView.findViewById(R.id.idInput);
        this.submitButton = (Button) contentView.findViewById(R.id.submitButton);
        this.agreeCheckBox = (CheckBox) contentView.findViewById(R.id.agreeCheckBox);
        this.termsLink = (TextView) contentView.findViewById(R.id.timeView);
        this.closeButton = (ImageView) contentView.findViewById(R.id.closeButton);
        this.captchaInput = (EditText) contentView.findViewById(R.id.phoneInput);
        this.captchaImage = (ImageView) contentView.findViewById(R.id.pickerButton);
        this.formLayout = (RelativeLayout) contentView.findViewById(R.id.formLayout);
        this.resultLayout = (RelativeLayout) contentView.findViewById(R.id.resultLayout);
        this.verifyButton = (Button) contentView.findViewById(R.id.sendCodeButton);
        this.codeInput = (EditText) contentView.findViewById(R.id.codeInput);
        this.displayInput = (EditText) contentView.findViewById(R.id.displayInput);

        // The verify step starts out showing initialText; showResult later overwrites it with the
        // account typed in the form.
        this.displayInput.setText(this.initialText);
        this.displayInput.setClickable(false);


        // Keeps verifyButton's clickability and background in step with the code field: one
        // character or more turns it on, and clearing the field turns it off.
        this.codeInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.length() > 0) {

                    AccountFormDialog.this.verifyButton.setClickable(true);
                    AccountFormDialog.this.verifyButton.setBackgroundResource(R.color.rounded_button);
                } else {
                    AccountFormDialog.this.verifyButton.setClickable(false);
                    AccountFormDialog.this.verifyButton.setBackgroundResource(R.color.rounded_button_disabled);
                }
            }
        });

        this.verifyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // setOnClickListener makes the button clickable even before any code is typed, so
                // this length check is what stops an empty code from being sent.
                if (AccountFormDialog.this.codeInput.getText().length() > 0) {

                    // The account comes from displayInput, not accountInput, so what is verified
                    // is whatever the verify step shows: initialText, or the form's account after
                    // showResult.
                    network.ServerApi.verifyAccount(AccountFormDialog.this.getActivity(), AccountFormDialog.this.displayInput.getText().toString(), AccountFormDialog.this.codeInput.getText().toString(), AccountFormDialog.this.callback, null, AccountFormDialog.this);
                }


            }
        });

        // The first captcha is fetched straight into captchaImage when the view is built, and
        // tapping the image fetches a fresh one.
        network.ServerApi.loadCaptchaWithCookie(this.getActivity(), this.captchaImage);

        this.captchaImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                network.ServerApi.loadCaptchaWithCookie(AccountFormDialog.this.getActivity(), AccountFormDialog.this.captchaImage);


            }
        });

        this.closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closes by removing the fragment in a transaction rather than by calling dismiss.
                AccountFormDialog.this.getActivity().getFragmentManager().beginTransaction().remove(AccountFormDialog.this.self).commit();
            }
        });
        this.termsLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DialogFragment newFragment = new WebViewFragment();
                newFragment.setCancelable(true);


                // The host activity must be an AppCompatActivity or this cast throws; the terms
                // page opens as a separate cancellable dialog under the tag "timePicker".
                newFragment.show(((AppCompatActivity) AccountFormDialog.this.getActivity()).getFragmentManager(), "timePicker");


            }
        });

        this.agreeCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Mirrors the agreement box onto submitButton's clickability and background on
                // every tap.
                if (AccountFormDialog.this.agreeCheckBox.isChecked()) {
                    AccountFormDialog.this.submitButton.setClickable(true);
                    AccountFormDialog.this.submitButton.setBackgroundResource(R.color.rounded_button);
                } else {
                    AccountFormDialog.this.submitButton.setClickable(false);
                    AccountFormDialog.this.submitButton.setBackgroundResource(R.color.rounded_button_disabled);
                }
            }
        });

        this.submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The agreement box must be ticked (setting this listener made the button
                // clickable) and account, password and nickname non-empty; the captcha is sent
                // even when blank.
                if (agreeCheckBox.isChecked() && accountInput.getText().toString().length() != 0 && nickInput.getText().toString().length() != 0 && passwordInput.getText().toString().length() != 0) {
                    // Argument order is account, password and nickname, then the callback, then
                    // the captcha, with this dialog last.
                    network.ServerApi.registerAccount(AccountFormDialog.this.getActivity(), accountInput.getText().toString(), passwordInput.getText().toString(), nickInput.getText().toString(), AccountFormDialog.this.callback, AccountFormDialog.this.captchaInput.getText().toString(), AccountFormDialog.this);

                }
            }

        });

        return contentView;
    }
}
