/*
 * Stand-in for Firebase Auth (com.google.firebase.auth): the library is not served here and its
 * sign-in service cannot be reached. Written for this project from its callers (Login1Activity,
 * ThirdPartLoginActivity); not the library's code. It needs no FirebaseApp or Google services
 * config: a credential from the Google or Facebook stand-in signs its account in, and the user's
 * id token is that provider token ("stub-id-token:" + account), which the server stand-in accepts
 * for code=31.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseNetworkException;

/** A signed-in user; its id token is the token of the credential it signed in with. */
public class FirebaseUser {
    /** Setting: while true, a token refresh fails as it does with no network. */
    public static boolean tokenRefreshFails;
    private final String idToken;

    FirebaseUser(String idToken) {
        this.idToken = idToken;
    }

    /**
     * forceRefresh is ignored; the library then always fetches a new token.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (tokenRefreshFails) {
            return Tasks.forException(new FirebaseNetworkException("no network"));
        }
        return Tasks.forResult(new GetTokenResult(idToken));
    }
}
