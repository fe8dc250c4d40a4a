/*
 * Stand-in for the Facebook login SDK (com.facebook, com.facebook.login): Facebook's login service
 * cannot be reached here. Written for this project from its callers (Login1Activity,
 * ThirdPartLoginActivity); not the library's code. A LoginButton click starts the login screen
 * for a result; whatever result comes back (CallbackManager.onActivityResult), the account the
 * setting LoginManager.signedInAccount names is logged in (null: the user cancelled), and its
 * access token is "stub-id-token:" + account, which the server stand-in accepts for code=31.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
