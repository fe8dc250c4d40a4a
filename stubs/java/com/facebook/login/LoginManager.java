/*
 * Stand-in for the Facebook login SDK (com.facebook, com.facebook.login): Facebook's login service
 * cannot be reached here. Written for this project from its callers (Login1Activity,
 * ThirdPartLoginActivity); not the library's code. A LoginButton click starts the login screen
 * for a result; whatever result comes back (CallbackManager.onActivityResult), the account the
 * setting LoginManager.signedInAccount names is logged in (null: the user cancelled), and its
 * access token is "stub-id-token:" + account, which the server stand-in accepts for code=31.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;

public class LoginManager {
    /** Setting: the account (a "user" of the server stand-in's data) that a Facebook login logs in; null = cancelled. */
    public static String signedInAccount = "alice@example.com";
    /** Request code of the login screen's activity result. */
    public static final int LOGIN_REQUEST_CODE = 64206;
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    /** Starts the login screen; no activity answers it here, its result goes to CallbackManager.onActivityResult. */
    public void logIn(Activity activity) {
        activity.startActivityForResult(new Intent("com.facebook.LOGIN"), LOGIN_REQUEST_CODE);
    }

    public void finishLogIn(FacebookCallback<LoginResult> callback) {
        if (signedInAccount == null) {
            callback.onCancel();
        } else {
            callback.onSuccess(new LoginResult(new AccessToken("stub-id-token:" + signedInAccount)));
        }
    }

    /** Nothing stays logged in here. */
    public void logOut() {
    }
}
