/*
 * Stand-in for Google sign-in (com.google.android.gms.auth.api.signin, play-services-auth): the
 * Google account service cannot be reached here. Written for this project from its callers
 * (Login1Activity, ThirdPartLoginActivity); not the library's code. The app starts the sign-in
 * intent for a result; whatever result comes back, the account the setting
 * GoogleSignIn.signedInAccount names is signed in (null: the user cancelled), and its id token is
 * "stub-id-token:" + account, which the server stand-in accepts for code=31.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {
    /** Setting: the account (a "user" of the server stand-in's data) that a Google sign-in picks; null = cancelled. */
    public static String signedInAccount = "alice@example.com";

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (signedInAccount == null) {
            // Cancelling gives status CANCELED here; the library gives SIGN_IN_CANCELLED.
            return Tasks.forException(new ApiException(Status.RESULT_CANCELED));
        }
        return Tasks.forResult(new GoogleSignInAccount("stub-id-token:" + signedInAccount));
    }
}
