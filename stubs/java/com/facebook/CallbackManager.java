/*
 * Stand-in for the Facebook login SDK (com.facebook, com.facebook.login): Facebook's login service
 * cannot be reached here. Written for this project from its callers (Login1Activity,
 * ThirdPartLoginActivity); not the library's code. A LoginButton click starts the login screen
 * for a result; whatever result comes back (CallbackManager.onActivityResult), the account the
 * setting LoginManager.signedInAccount names is logged in (null: the user cancelled), and its
 * access token is "stub-id-token:" + account, which the server stand-in accepts for code=31.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

/** Hands the login screen's activity result to the callback a LoginButton registered. */
public class CallbackManager {
    public FacebookCallback<LoginResult> loginCallback;

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.LOGIN_REQUEST_CODE || loginCallback == null) {
            return false;
        }
        LoginManager.getInstance().finishLogIn(loginCallback);
        return true;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
