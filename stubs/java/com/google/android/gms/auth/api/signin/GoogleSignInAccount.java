/*
 * Stand-in for Google sign-in (com.google.android.gms.auth.api.signin, play-services-auth): the
 * Google account service cannot be reached here. Written for this project from its callers
 * (Login1Activity, ThirdPartLoginActivity); not the library's code. The app starts the sign-in
 * intent for a result; whatever result comes back, the account the setting
 * GoogleSignIn.signedInAccount names is signed in (null: the user cancelled), and its id token is
 * "stub-id-token:" + account, which the server stand-in accepts for code=31.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String idToken;

    GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
