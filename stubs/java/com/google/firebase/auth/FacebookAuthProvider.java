/*
 * Stand-in for Firebase Auth (com.google.firebase.auth): the library is not served here and its
 * sign-in service cannot be reached. Written for this project from its callers (Login1Activity,
 * ThirdPartLoginActivity); not the library's code. It needs no FirebaseApp or Google services
 * config: a credential from the Google or Facebook stand-in signs its account in, and the user's
 * id token is that provider token ("stub-id-token:" + account), which the server stand-in accepts
 * for code=31.
 */
package com.google.firebase.auth;

/** Credentials from a Facebook access token. */
public class FacebookAuthProvider {
    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(accessToken);
    }
}
