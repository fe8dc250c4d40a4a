/*
 * Signs a user in through Google or Facebook, exchanges that sign-in for a Firebase ID token,
 * passes the token to ServerApi, then saves the session values and opens StreamersActivity.
 * onCreate wires both buttons. The Google button starts the sign-in activity for a result. The
 * Facebook LoginButton reports through callbackManager, so onActivityResult routes each result by
 * request code. Both paths end in loginWithGoogle or loginWithFacebook. Each of these shows a
 * spinner, signs in to Firebase with the provider credential, fetches a fresh ID token and calls
 * ServerApi.loginWithAccessToken with the device's ANDROID_ID and a provider name. onLoginSuccess
 * saves cookie, token, nick and point and closes this screen and the earlier login screen.
 */
package com.quareno.yesliveclient;

import network.ServerApi;

import support.LoginCallback;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GoogleAuthProvider;
import com.quareno.yesliveclient.fragments.LoginDialogFragment;
import com.quareno.yesliveclient.fragments.PhoneLoginFragment;

import org.json.JSONObject;

public class ThirdPartLoginActivity extends AppCompatActivity implements LoginCallback {
    private TextView googleLoginView;
    private ImageView backButton;
    private LoginButton facebookLoginButton;
    private String androidId;
    private FirebaseAuth auth;
    /**
     * Each login attempt creates a new dialog, and the shown code dismisses it only in
     * onLoginSuccess. It is cancelable, so the user can close it when a sign-in step fails and
     * only a log line is written.
     */
    public Dialog progressDialog;
    /**
     * Request code for the Google sign-in intent; onActivityResult treats any other code as a
     * Facebook result.
     */
    private int googleSignInRequestCode = 100;
    /**
     * Created in onCreate before the Facebook callback is registered. onActivityResult forwards
     * non-Google results to it, and that is how they reach the registered callback.
     */
    CallbackManager callbackManager;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Example: the Google picker returns with code 100, so its intent is decoded here. A
        // Facebook result arrives with a different code and falls to the else branch.
        if (requestCode == googleSignInRequestCode) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when sign-in failed or was cancelled. That case is
                // only logged, and no progress dialog has been shown yet.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                loginWithGoogle(account);
            } catch (ApiException err) {
                Log.e("ggggonActivityResult1", err.toString());
            }
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initializes the Facebook SDK before the layout that holds the LoginButton is inflated.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_third_part_login);

        googleLoginView = findViewById(R.id.phone_register);
        facebookLoginButton = findViewById(R.id.login_button);
        backButton = findViewById(R.id.backButton);

        FirebaseApp.initializeApp(this);
        auth = FirebaseAuth.getInstance();

        // Requests an ID token for the given web client ID plus the email scope; loginWithGoogle
        // turns that ID token into a Firebase credential.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, gso);
        googleLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent signInIntent = googleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, googleSignInRequestCode);
            }
        });

        // Facebook results reach the registered callback only through this manager, which is fed
        // from onActivityResult. onSuccess passes the access token on; cancel and error are only
        // logged.
        callbackManager = CallbackManager.Factory.create();
        facebookLoginButton.setReadPermissions("email", "public_profile");

        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                loginWithFacebook(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                Log.e("gggg","facebook:onCancel");
            }

            @Override
            public void onError(FacebookException error) {
                Log.e("gggg","facebook:onError", error);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Read once here and sent with every server login from either provider.
        androidId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Signs out of Firebase and Facebook whenever the activity is destroyed, including right
        // after a successful login finishes it. After that, only the values saved in
        // SharedPreferences carry the session.
        FirebaseAuth.getInstance().signOut();
        LoginManager.getInstance().logOut();
    }

    /**
     * The Facebook access token becomes a Firebase credential. Once Firebase sign-in succeeds,
     * getIdToken(true) forces a fresh ID token instead of a cached one. That Firebase token, not
     * the Facebook token, goes to ServerApi with the provider name facebook.
     */
    private void loginWithFacebook(AccessToken accessToken) {
        progressDialog = new ProgressDialog(ThirdPartLoginActivity.this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        ((ProgressDialog)progressDialog).setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(R.string.loading);
        ((ProgressDialog)progressDialog).setMessage(getResources().getString(R.string.login_loading_hint));
        progressDialog.setCancelable(true);
        progressDialog.show();

        AuthCredential credential = FacebookAuthProvider.getCredential(accessToken.getToken());
        auth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            auth.getCurrentUser().getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                @Override
                                public void onComplete(@NonNull Task<GetTokenResult> task) {
                                    // A failed token fetch is only logged, like a failed sign-in.
                                    if (!task.isSuccessful()) {
                                        Log.e("ggggfb", "getIdToken:failure", task.getException());
                                        return;
                                    }
                                    GetTokenResult result = task.getResult();
                                    String firebaseToken = result.getToken();
                                    ServerApi.loginWithAccessToken(getApplicationContext(), firebaseToken, androidId, ThirdPartLoginActivity.this, "facebook");
                                }
                            });
                        } else {
                            Log.e("ggggfb", "signInWithCredential:failure", task.getException());
                        }
                    }
                });
    }

    /**
     * Same flow as loginWithFacebook, except the credential is built from the Google account's ID
     * token with no access token, and the provider name sent is google.
     */
    private void loginWithGoogle(GoogleSignInAccount account) {
        progressDialog = new ProgressDialog(ThirdPartLoginActivity.this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        ((ProgressDialog)progressDialog).setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(R.string.loading);
        ((ProgressDialog)progressDialog).setMessage(getResources().getString(R.string.login_loading_hint));
        progressDialog.setCancelable(true);
        progressDialog.show();

        // The account carries an ID token only because the sign-in options in onCreate requested
        // one.
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        auth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            auth.getCurrentUser().getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                @Override
                                public void onComplete(@NonNull Task<GetTokenResult> task) {
                                    if (!task.isSuccessful()) {
                                        Log.e("ggggGoogle", "getIdToken:failure", task.getException());
                                        return;
                                    }
                                    GetTokenResult result = task.getResult();
                                    String firebaseToken = result.getToken();
                                    ServerApi.loginWithAccessToken(getApplicationContext(), firebaseToken, androidId, ThirdPartLoginActivity.this, "google");
                                }
                            });
                        } else {
                            Log.e("ggggGoogle", "signInWithCredential:failure", task.getException());
                        }
                    }
                });
    }

    /**
     * Every LoginCallback method here except onLoginSuccess has an empty body, so notices, errors
     * and failed logins reported to this activity change nothing on screen.
     */
    @Override
    public void showNotice() {
        
    }

    @Override
    public void onDefaultError() {

    }

    @Override
    public void showNetworkError() {

    }

    @Override
    public void onError(String err) {

    }

    @Override
    public void login(String account, String password, String captcha, LoginDialogFragment loginFragment, PhoneLoginFragment phoneFragment) {

    }

    @Override
    public void showPasswordError() {

    }

    @Override
    public void onLoginFailed(String err) {

    }

    @Override
    public void register() {

    }

    /**
     * The values stored are taken from the static fields in ServerApi, which the server call fills
     * before this runs; the parameters are not used.
     */
    @Override
    public void onLoginSuccess(final String account, final String password, final String type) {
        final Intent intent = new Intent(this, StreamersActivity.class);

        //save cookie
        SharedPreferences sp = ThirdPartLoginActivity.this.getSharedPreferences("yeslive",
                Context.MODE_PRIVATE);
        // Each value is written with its own edit and synchronous commit into the private
        // preferences file named yeslive.
        sp.edit().putString("cookies", ServerApi.cookie).commit();
        sp.edit().putString("token", ServerApi.token).commit();
        sp.edit().putString("nick", ServerApi.nick).commit();
        sp.edit().putString("point", ServerApi.point).commit();

        // Dismisses the dialog created by whichever login method ran. The streamer list then
        // opens, and both this activity and the one held in Login1Activity.instance are finished,
        // so going back does not return to a login screen.
        progressDialog.dismiss();
        startActivity(intent);
        Login1Activity.instance.finish();
        this.finish();
    }

    @Override
    public void onResponseStatus(JSONObject resp) {

    }
}
