/*
 * Switches between the nickname and password forms in R.id.modify_container. Each tab tap builds a
 * fresh fragment that replaces the one shown, and the tabs' selected state follows which form is
 * open. Each fragment gets this activity through setHostActivity and reports back through
 * showMessage, showError or onModifySuccess. Any "edit" value other than 1, a missing extra
 * included, opens the password tab.
 */
package com.quareno.yesliveclient.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quareno.yesliveclient.R;

/**
 * Account screen with two tabs, nickname and password, each a fragment that sends its change
 * through ServerApi and reports back here. The extra "edit" = 1 opens the nickname tab.
 */
public class ModifyUserActivity extends AppCompatActivity {
    private ImageView backButton;
    private TextView nicknameTab;
    private TextView passwordTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_user);

        backButton = (ImageView) findViewById(R.id.back_icon);
        nicknameTab = (TextView) findViewById(R.id.nickname_tab);
        passwordTab = (TextView) findViewById(R.id.password_tab);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        nicknameTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNicknameTab();
            }
        });
        passwordTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPasswordTab();
            }
        });

        if (getIntent().getIntExtra("edit", 0) == 1) {
            showNicknameTab();
        } else {
            showPasswordTab();
        }
    }

    private void showNicknameTab() {
        // A new fragment on every tap, so text typed in the form being left is dropped when
        // switching.
        ChangeNicknameFragment fragment = new ChangeNicknameFragment();
        fragment.setHostActivity(this);
        // The nickname form starts from the nick currently held in ServerApi.nick.
        fragment.setCurrentValue(network.ServerApi.nick);
        // replace removes whatever the container held, so one form at most is shown at a time.
        getSupportFragmentManager().beginTransaction().replace(R.id.modify_container, fragment).commit();
        nicknameTab.setSelected(true);
        passwordTab.setSelected(false);
    }

    private void showPasswordTab() {
        PasswordChangeFragment fragment = new PasswordChangeFragment();
        fragment.setHostActivity(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.modify_container, fragment).commit();
        nicknameTab.setSelected(false);
        passwordTab.setSelected(true);
    }

    public void showMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    public void showError(String message) {
        // Errors use the same OK-only dialog as plain messages.
        showMessage(message);
    }

    /** The change was saved: say so and close the screen. */
    public void onModifySuccess() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.modify_success)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                        // finish runs only after OK, so the user reads the result before the
                        // screen closes.
                        finish();
                    }
                });
        builder.create().show();
    }
}
