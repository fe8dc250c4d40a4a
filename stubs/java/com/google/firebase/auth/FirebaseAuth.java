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

/** The signed-in user of the app: set by signInWithCredential, cleared by signOut. */
public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        // Sets the user at once; the library does so asynchronously.
        currentUser = new FirebaseUser(credential.getToken());
        return Tasks.forResult(new AuthResult());
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }
}
