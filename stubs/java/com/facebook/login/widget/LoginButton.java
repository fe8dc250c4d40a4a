/*
 * Stand-in for the Facebook login SDK (com.facebook, com.facebook.login): Facebook's login service
 * cannot be reached here. Written for this project from its callers (Login1Activity,
 * ThirdPartLoginActivity); not the library's code. A LoginButton click starts the login screen
 * for a result; whatever result comes back (CallbackManager.onActivityResult), the account the
 * setting LoginManager.signedInAccount names is logged in (null: the user cancelled), and its
 * access token is "stub-id-token:" + account, which the server stand-in accepts for code=31.
 */
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

/** The "log in with Facebook" button of a layout (context: its activity). */
public class LoginButton extends Button {
    public LoginButton(Context context) {
        super(context);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The stand-in asks for no permissions. */
    public void setReadPermissions(String... permissions) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.loginCallback = callback;
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().logIn((Activity) getContext());
            }
        });
    }
}
