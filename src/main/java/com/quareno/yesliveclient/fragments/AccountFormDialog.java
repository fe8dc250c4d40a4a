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
 * Account form dialog: register with name, id, email and phone, then verify with a code for the
 * account shown in displayInput.
 */
public class AccountFormDialog extends DialogFragment {

    private LoginCallback callback;
    private String initialText;

    private EditText nameInput;
    private EditText idInput;
    private EditText emailInput;
    private EditText phoneInput;
    private EditText codeInput;

    private ImageView closeButton;
    private ImageView pickerButton;

    private Button submitButton;
    private Button sendCodeButton;

    private CheckBox agreeCheckBox;
    private TextView timeView;
    private EditText displayInput;

    private RelativeLayout formLayout;
    private RelativeLayout resultLayout;

    private AccountFormDialog self = this;

    /**
     * Must be called before the view is created; it only fills displayInput in onCreateView.
     */
    public void setInitialText(String initialText) {
        this.initialText = initialText;
    }

    public void setCallback(LoginCallback callback) {
        this.callback = callback;
    }

    /**
     * Switches to the verify step and shows the entered name, which sendCodeButton then sends
     * along with the code.
     */
    public void showResult() {
        this.formLayout.setVisibility(View.GONE);
        this.resultLayout.setVisibility(View.VISIBLE);

        this.displayInput.setText(this.nameInput.getText());
        this.displayInput.setClickable(false);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.account_form, container);

        this.nameInput = (EditText) contentView.findViewById(R.id.nameInput);
        this.emailInput = (EditText) contentView.findViewById(R.id.emailInput);
        this.idInput = (EditText) contentView.findViewById(R.id.idInput);
        this.submitButton = (Button) contentView.findViewById(R.id.submitButton);
        this.agreeCheckBox = (CheckBox) contentView.findViewById(R.id.agreeCheckBox);
        this.timeView = (TextView) contentView.findViewById(R.id.timeView);
        this.closeButton = (ImageView) contentView.findViewById(R.id.closeButton);
        this.phoneInput = (EditText) contentView.findViewById(R.id.phoneInput);
        this.pickerButton = (ImageView) contentView.findViewById(R.id.pickerButton);
        this.formLayout = (RelativeLayout) contentView.findViewById(R.id.formLayout);
        this.resultLayout = (RelativeLayout) contentView.findViewById(R.id.resultLayout);
        this.sendCodeButton = (Button) contentView.findViewById(R.id.sendCodeButton);
        this.codeInput = (EditText) contentView.findViewById(R.id.codeInput);
        this.displayInput = (EditText) contentView.findViewById(R.id.displayInput);

        this.displayInput.setText(this.initialText);
        this.displayInput.setClickable(false);


        // Enables the verify button only while the code box holds at least one character.
        this.codeInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.length() > 0) {

                    AccountFormDialog.this.sendCodeButton.setClickable(true);
                    AccountFormDialog.this.sendCodeButton.setBackgroundResource(R.color.rounded_button);
                } else {
                    AccountFormDialog.this.sendCodeButton.setClickable(false);
                    AccountFormDialog.this.sendCodeButton.setBackgroundResource(R.color.rounded_button_disabled);
                }
            }
        });

        this.sendCodeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Checked again here because the button starts clickable before any text change
                // runs.
                if (AccountFormDialog.this.codeInput.getText().length() > 0) {

                    network.ServerApi.verifyAccount(AccountFormDialog.this.getActivity(), AccountFormDialog.this.displayInput.getText().toString(), AccountFormDialog.this.codeInput.getText().toString(), AccountFormDialog.this.callback, null, AccountFormDialog.this);
                }


            }
        });

        // Loaded once on open; tapping the image loads a new one.
        network.ServerApi.loadCaptchaWithCookie(this.getActivity(), this.pickerButton);

        this.pickerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                network.ServerApi.loadCaptchaWithCookie(AccountFormDialog.this.getActivity(), AccountFormDialog.this.pickerButton);


            }
        });

        this.closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Removes the fragment directly instead of dismiss(), so the dialog's own dismiss
                // callbacks are not run.
                AccountFormDialog.this.getActivity().getFragmentManager().beginTransaction().remove(AccountFormDialog.this.self).commit();
            }
        });
        this.timeView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DialogFragment newFragment = new WebViewFragment();
                newFragment.setCancelable(true);


                // Casts to AppCompatActivity, so the host must be one or this throws
                // ClassCastException.
                newFragment.show(((AppCompatActivity) AccountFormDialog.this.getActivity()).getFragmentManager(), "timePicker");


            }
        });

        // Submit is only enabled while the box is ticked; the layout's first state is not set
        // here.
        this.agreeCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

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
                // clickable) and name, id and email non-empty; phone is sent even when blank.
                if (agreeCheckBox.isChecked() && nameInput.getText().toString().length() != 0 && idInput.getText().toString().length() != 0 && emailInput.getText().toString().length() != 0) {
                    network.ServerApi.registerAccount(AccountFormDialog.this.getActivity(), nameInput.getText().toString(), emailInput.getText().toString(), idInput.getText().toString(), AccountFormDialog.this.callback, AccountFormDialog.this.phoneInput.getText().toString(), AccountFormDialog.this);

                }
            }

        });

        return contentView;
    }
}
