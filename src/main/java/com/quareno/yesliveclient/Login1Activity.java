/*
 * Runs a login screen that offers Google, Facebook, email/password and phone sign-in, and moves a
 * successful session on to StreamersActivity. The Google and Facebook paths each get a provider
 * credential and sign in to Firebase Auth with it. They then force a fresh Firebase ID token and
 * pass it, with the device's Android ID and this activity as the callback, to ServerApi. Password
 * login goes to ServerApi directly, and the LoginCallback methods below report its outcome with
 * dialogs. On success the cookie, token, nick and point held in ServerApi's static fields are
 * written to private preferences, which onCreate reads on a later launch to skip this screen.
 */
package com.quareno.yesliveclient;

import network.ServerApi;

import support.LoginCallback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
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
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.messaging.FirebaseMessaging;
import com.quareno.yesliveclient.fragments.AccountFormDialog;
import com.quareno.yesliveclient.fragments.WebDialogFragment;
import com.quareno.yesliveclient.fragments.LoginDialogFragment;
import com.quareno.yesliveclient.fragments.WebViewFragment;
import com.quareno.yesliveclient.fragments.PasswordResetFragment;
import com.quareno.yesliveclient.fragments.PhoneLoginFragment;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the LoginCallback handed to ServerApi and to the sign-in dialog fragments, so their
 * results come back to the methods of this activity.
 */
public class Login1Activity extends AppCompatActivity implements LoginCallback, Serializable {
    private LoginButton facebookButton;
    private TextView googleButton;
    private TextView registerButton;
    private ImageView phoneLoginButton;
    /**
     * Holds only the most recent spinner, since each social sign-in replaces it. It stays null
     * until the first social sign-in, so every dismiss site checks it for null.
     */
    public Dialog progressDialog;
    private TextView adultLink;
    private TextView eulaLink;
    private TextView versionText;
    private FirebaseAuth firebaseAuth;
    /**
     * Created in onCreate. Every activity result whose request code is not googleSignInRequestCode
     * is routed into it.
     */
    CallbackManager callbackManager;
    /**
     * Any request code works here as long as startActivityForResult and onActivityResult use the
     * same value to spot the Google sign-in result.
     */
    private int googleSignInRequestCode = 100;
    /**
     * Read once in onCreate and sent with every token and password login.
     */
    private String androidId;
    /**
     * Set in onCreate to the latest created instance; onLoginSuccess finishes it along with the
     * current one.
     */
    public static Login1Activity instance;
    /**
     * The underlined age link reopens the same non-cancelable age dialog that onCreate may show at
     * start-up, with the same fragment tag.
     */
    private View.OnClickListener createAdultAlertListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebDialogFragment fragment = new WebDialogFragment();
                fragment.setLoginActivity(Login1Activity.this);
                fragment.setCancelable(false);
                fragment.show(getFragmentManager(), "adultAlertFragment");
            }
        };
    }
    /**
     * The spinner is shown before the async Firebase calls. It is dismissed only through the error
     * dialogs or onLoginSuccess.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        progressDialog = new ProgressDialog(Login1Activity.this,
                ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        ((ProgressDialog) progressDialog).setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(R.string.wait);
        ((ProgressDialog) progressDialog).setMessage(getResources().getString(R.string.gen_retry));
        progressDialog.setCancelable(true);
        progressDialog.show();
        // The Google account's ID token is the credential; the access token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        // The activity-scoped listener is removed when the activity stops, so the callback does
        // not run against a stopped screen.
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(Login1Activity.this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Passing true forces a token refresh, so the server receives a newly
                            // issued ID token rather than a cached one.
                            firebaseAuth.getCurrentUser().getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                @Override
                                public void onComplete(@NonNull Task<GetTokenResult> task) {
                                    // showDefaultErrorDialog also dismisses the spinner, so a
                                    // token failure does not leave it spinning.
                                    if (!task.isSuccessful()) {
                                        showDefaultErrorDialog();
                                        return;
                                    }
                                        // The last argument tells the server which provider
                                        // produced the token.
                                        ServerApi.loginWithAccessToken(getApplicationContext(), task.getResult().getToken(), androidId, Login1Activity.this, "google");
                                }
                            });
                        } else {
                            // A failed Firebase sign-in is only logged. The spinner stays up until
                            // the user cancels it, because it was made cancelable.
                            Log.e("ggggGoogle", "signInWithCredential:failure", task.getException());
                        }
                    }
                });
    }
    /**
     * Follows the same steps as firebaseAuthWithGoogle, except that the credential comes from the
     * Facebook access token string and the provider label is "facebook".
     */
    private void firebaseAuthWithFacebook(AccessToken token) {
        progressDialog = new ProgressDialog(Login1Activity.this,
                ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        ((ProgressDialog) progressDialog).setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(R.string.wait);
        ((ProgressDialog) progressDialog).setMessage(getResources().getString(R.string.gen_retry));
        progressDialog.setCancelable(true);
        progressDialog.show();
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(Login1Activity.this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            firebaseAuth.getCurrentUser().getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                @Override
                                public void onComplete(@NonNull Task<GetTokenResult> task) {
                                    if (!task.isSuccessful()) {
                                        showDefaultErrorDialog();
                                        return;
                                    }
                                        ServerApi.loginWithAccessToken(getApplicationContext(), task.getResult().getToken(), androidId, Login1Activity.this, "facebook");
                                }
                            });
                        } else {
                            Log.e("ggggfb", "signInWithCredential:failure", task.getException());
                        }
                    }
                });
    }
    /**
     * Closes any pending spinner first, then shows a fixed auth-failure message; the OK button
     * only closes the alert.
     */
    private void showDefaultErrorDialog() {
        if ( progressDialog != null ) {
            progressDialog.dismiss();
        }
        new AlertDialog.Builder(Login1Activity.this, R.style.AlertDialogTheme)
                .setTitle(R.string.error)
                .setMessage(R.string.auth_failedforthissession)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }
    /**
     * Works like showDefaultErrorDialog but shows the caller's text; onError routes server error
     * messages here.
     */
    private void showErrorDialog( final String msg ) {
        if ( progressDialog != null ) {
            progressDialog.dismiss();
        }
        new AlertDialog.Builder(Login1Activity.this, R.style.AlertDialogTheme)
                .setTitle(R.string.error)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * The fragment gets this activity both as host and as LoginCallback, so credentials entered
     * there come back through login().
     */
    private View.OnClickListener createRegisterClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginDialogFragment fragment = new LoginDialogFragment();
                fragment.setLoginActivity(Login1Activity.this);
                fragment.setCallback(Login1Activity.this);
                fragment.setCancelable(false);
                fragment.show(getFragmentManager(), "registerFragment");
            }
        };
    }
    /**
     * The phone fragment receives this activity as its presenter, so its requests also reach the
     * LoginCallback methods.
     */
    private View.OnClickListener createPhoneLoginClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhoneLoginFragment fragment = new PhoneLoginFragment();
                fragment.setLoginActivity(Login1Activity.this);
                fragment.setPresenter(Login1Activity.this);
                fragment.setCancelable(false);
                fragment.show(getFragmentManager(), "phoneLoginFragment");
            }
        };
    }
    /**
     * Unlike the sign-in dialogs, the EULA view is cancelable, so back or an outside tap closes
     * it.
     */
    private View.OnClickListener createEulaClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment dialogFragment = new WebViewFragment();
                dialogFragment.setCancelable(true);
                dialogFragment.show(getFragmentManager(), "EulaFragment");
            }
        };
    }
    /**
     * The alert is not cancelable, so its only exit is OK, which finishes the activity. onCreate
     * uses it when no connected network is found.
     */
    public void showExitDialog( String msg ) {
        new AlertDialog.Builder(this)
                .setTitle( R.string.err )
                .setMessage(msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setCancelable(false)
                .show();
    }

    /**
     * The reset fragment is not cancelable and reports to this activity through its callback.
     */
    public void showForgetPasswordFragment() {
        PasswordResetFragment fragment = new PasswordResetFragment();
        fragment.setCallback(this);
        fragment.setCancelable(false);
        fragment.show(getFragmentManager(), "ForgetPwdFragment");
    }

    /**
     * The prompt cannot be cancelled. OK opens a browser on a fixed base address with the given
     * url appended, and leaves this activity running.
     */
    public void showUpdateDialog(final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(
                R.string.forceupdate).setCancelable(
                false).setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://video-portal.example/app/" + url));
                        startActivity(intent);
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Stores ALERT as false, so the next onCreate skips the age dialog; commit() writes
     * synchronously.
     */
    public void disableAlert() {
        SharedPreferences pref = getSharedPreferences("yeslive", MODE_PRIVATE);
        pref.edit().putBoolean("ALERT", false).commit();
    }
    @Override
    public void showNotice() {
        new AlertDialog.Builder(Login1Activity.this)
                .setTitle( R.string.note )
                .setMessage(R.string.gen_info)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }
    @Override
    public void showPasswordError() {
        new AlertDialog.Builder(Login1Activity.this)
                .setTitle( R.string.pwd_failure )
                .setMessage( R.string.passwort_mise )
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }
    /**
     * Delegates so that the spinner is dismissed before the generic error is shown.
     */
    @Override
    public void onDefaultError() {
        showDefaultErrorDialog();
    }
    /**
     * Unlike the error dialogs, this one does not dismiss progressDialog.
     */
    @Override
    public void showNetworkError() {
        new AlertDialog.Builder(Login1Activity.this, R.style.AlertDialogTheme)
                .setTitle(R.string.titel_UnCon)
                .setMessage(R.string.msg_UnCon)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }
    /**
     * An AccountFormDialog is prepared with the account pre-filled but not shown here. It goes to
     * ServerApi together with both calling fragments, the captcha and androidId.
     */
    @Override
    public void login(String account, String password, String captcha, LoginDialogFragment loginFragment, PhoneLoginFragment phoneFragment){
        AccountFormDialog fragment = new AccountFormDialog();
        fragment.setCallback(this);
        fragment.setCancelable(false);
        fragment.setInitialText(account);
        ServerApi.loginWithPassword(this, account, password, this, androidId, captcha, loginFragment, phoneFragment, fragment);
    }
    /**
     * Status 1 shows the password-reset success message. Any other status shows the server's err
     * text under the same success title. A missing status or err key throws JSONException, which
     * is only printed, so no dialog appears.
     */
    @Override
    public void onResponseStatus(JSONObject jsonObject) {
        try {
            if (jsonObject.getInt("status") == 1) {
                new AlertDialog.Builder(Login1Activity.this, R.style.AlertDialogTheme)
                        .setTitle(R.string.suc)
                        .setMessage(R.string.password_reseted)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            } else {
                new AlertDialog.Builder(Login1Activity.this, R.style.AlertDialogTheme)
                        .setTitle(R.string.suc)
                        .setMessage(jsonObject.getString("err"))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }







    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ( requestCode == googleSignInRequestCode) {
            // getResult(ApiException.class) throws when sign-in failed or was cancelled, so only a
            // real account reaches firebaseAuthWithGoogle.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = task.getResult(ApiException.class);
                firebaseAuthWithGoogle(account);
            } catch (ApiException e) {
                // Google Sign In failed
                Log.e("ggggonActivityResult1", e.toString());
            }
        }
        else {
            // Feeds Facebook's CallbackManager, which in turn calls the FacebookCallback
            // registered on the LoginButton in onCreate.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ALERT defaults to true, so the age dialog is shown until disableAlert stores false.
        SharedPreferences pref = getSharedPreferences("yeslive", MODE_PRIVATE);
        boolean alertEnabled = pref.getBoolean("ALERT", true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_login_screen_1);
        //Internet Abfrage ob vorhanden.
        ConnectivityManager cm =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null network and a network that is not connected both lead to the exit dialog. The age
        // dialog opens only when connected and ALERT is set. The dialogs do not block, so the
        // setup below still runs in every case.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if (!activeNetwork.isConnected()) {
                showExitDialog( getResources().getString(R.string.msgNoInternet) );
            }
            else {
    //          Open the age dialog unless the ALERT preference disabled it
                if ( alertEnabled ) {
                    WebDialogFragment fragment = new WebDialogFragment();
                    fragment.setLoginActivity(Login1Activity.this);
                    fragment.setCancelable(false);
                    fragment.show(getFragmentManager(), "adultAlertFragment");
                }
            }
        }
        else {
            showExitDialog( getResources().getString(R.string.msgNoInternet) );
        }
        // Turns on Firebase Messaging auto-init.
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        instance = this;
        googleButton = (TextView)findViewById(R.id.google_login_button);
        facebookButton = (LoginButton)findViewById(R.id.facebook_login_button);
        versionText = findViewById(R.id.version_text);
        // Concatenating with "" gives a String, so setText displays the text instead of treating a
        // number as a resource id.
        versionText.setText(ServerApi.appVersion+"");
        // Removes the Facebook button's built-in compound drawables.
        facebookButton.setCompoundDrawables(null, null, null, null);
        //##################### Google Login
        // Initialize Firebase Auth
        FirebaseApp.initializeApp(this);
        firebaseAuth = FirebaseAuth.getInstance();
        // The requested ID token is what firebaseAuthWithGoogle turns into a Firebase credential.
        // It must be issued for the web client id given here, and the account email is requested
        // as well.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();
        final GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, gso);
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent signInIntent = googleSignInClient.getSignInIntent();
                // The result comes back through onActivityResult under googleSignInRequestCode.
                startActivityForResult(signInIntent, googleSignInRequestCode);
            }
        });
        //##################### Facebook Login
        callbackManager = CallbackManager.Factory.create();
        // Requests read access to email and public profile at Facebook login.
        facebookButton.setReadPermissions("email", "public_profile");
        facebookButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                firebaseAuthWithFacebook(loginResult.getAccessToken());
            }
            @Override
            public void onCancel() {
                // Cancellation and errors from Facebook are only logged; no dialog is shown.
                Log.e("gggg", "facebook:onCancel");
            }

            @Override
            public void onError(FacebookException error) {
                Log.e("gggg", "facebook:onError", error);
            }
        });
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        adultLink = (TextView)findViewById(R.id.aufenthaltlink);
        // The underline spans the whole string, from index 0 to its length, so both links render
        // fully underlined.
        SpannableString content = new SpannableString(getResources().getString(R.string.adultalert_aufenthalt));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        adultLink.setText(content);
        eulaLink = (TextView)findViewById(R.id.eula_Link);
        content = new SpannableString(getResources().getString(R.string.gen_nutzungsbedingungen));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        eulaLink.setText(content);
        adultLink.setOnClickListener(createAdultAlertListener());
        eulaLink.setOnClickListener(createEulaClickListener());
        registerButton = (TextView)findViewById(R.id.email_login_button);
        registerButton.setOnClickListener(createRegisterClickListener());
        phoneLoginButton = (ImageView)findViewById(R.id.phone_login_button);
        phoneLoginButton.setOnClickListener(createPhoneLoginClickListener());
        // A non-empty stored token means an earlier session. The static ServerApi session fields
        // are restored from preferences and any isnotify or streameronline extras are forwarded.
        // The activity then jumps to StreamersActivity and finishes itself.
        if(pref.getString("token", "").length() != 0){
            Intent intent = new Intent(Login1Activity.this, StreamersActivity.class);
            ServerApi.cookie=pref.getString("cookies", "");
            ServerApi.token=pref.getString("token", "");
            ServerApi.nick=pref.getString("nick", "");
            ServerApi.point=pref.getString("point", "");
            if (getIntent().hasExtra("isnotify")) {
                intent.putExtra("isnotify", getIntent().getStringExtra("isnotify"));
            }
            if (getIntent().hasExtra("streameronline")) {
                intent.putExtra("streameronline", getIntent().getStringExtra("streameronline"));
            }
            startActivity(intent);
            finish();
        }
        // Set when the caller's session token expired; the snackbar is anchored to the register
        // button's view.
        if(getIntent().getBooleanExtra("expired", false)) {
            Snackbar.make(registerButton, R.string.token_expired, Snackbar.LENGTH_LONG).show();
        }

    }

    /**
     * Signs out of Firebase and Facebook whenever the activity is destroyed. The server token in
     * preferences is kept, so the next onCreate can still skip the login screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        FirebaseAuth.getInstance().signOut();
        LoginManager.getInstance().logOut();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the update check each time the screen comes to the foreground, including after the
        // browser opened by showUpdateDialog.
        ServerApi.checkUpdateForLogin(this, this);
    }

    /**
     * Shows the server's error text under the connection-error title. The spinner is not dismissed
     * here.
     */
    @Override
    public void onLoginFailed(String err) {
        new AlertDialog.Builder(Login1Activity.this, R.style.AlertDialogTheme)
                .setTitle(R.string.titel_UnCon)
                .setMessage(err)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    @Override
    public void onError(String err) {
        showErrorDialog(err);
    }

    /**
     * Asks for confirmation, then adopts the captcha cookie as the session. The session is saved
     * with point set to "0.00" and StreamersActivity is started, but unlike onLoginSuccess this
     * activity is not finished.
     */
    @Override
    public void register() {
        new AlertDialog.Builder(Login1Activity.this, R.style.AlertDialogTheme)
                .setTitle(2131951814)
                .setMessage(R.string.confirm)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The session token is the PHPSESSID value of the captcha cookie
                            ServerApi.cookie=ServerApi.captchaCookie;
                            // For example, "PHPSESSID=abc123; path=/" splits into "" and "abc123;
                            // path=/", and the second split leaves "abc123". A cookie without
                            // PHPSESSID makes index 1 throw, so the catch only dismisses the
                            // dialog and no preferences are written.
                            ServerApi.token=ServerApi.cookie.split("PHPSESSID=")[1].split(";")[0];
                            getSharedPreferences("yeslive", MODE_PRIVATE).edit().putString("cookies", ServerApi.cookie).commit();
                            getSharedPreferences("yeslive", MODE_PRIVATE).edit().putString("token", ServerApi.token).commit();
                            getSharedPreferences("yeslive", MODE_PRIVATE).edit().putString("nick", ServerApi.nick).commit();
                            getSharedPreferences("yeslive", MODE_PRIVATE).edit().putString("point", "0.00").commit();
                            Intent intent = new Intent(getApplicationContext(), StreamersActivity.class);
                            // Reads back the nick just stored and the "0.00" point, so the static
                            // fields match preferences.
                            ServerApi.nick = getSharedPreferences("yeslive", MODE_PRIVATE).getString("nick", "");
                            ServerApi.point = getSharedPreferences("yeslive", MODE_PRIVATE).getString("point", "");
                            startActivity(intent);
                        } catch(Exception e){
                            dialog.dismiss();
                        }
                    }
                }).show();
    }

    /**
     * Persists the session fields from ServerApi plus the login type. For a non-empty account it
     * saves the account name and removes any stored password.
     */
    @Override
    public void onLoginSuccess(String account, String password, String type) {
        Intent intent = new Intent(Login1Activity.this, StreamersActivity.class);
        SharedPreferences sharedpreferences = getSharedPreferences("yeslive", Context.MODE_PRIVATE);
        // Each value is committed in its own synchronous write.
        sharedpreferences.edit().putString("cookies", ServerApi.cookie).commit();
        sharedpreferences.edit().putString("token", ServerApi.token).commit();
        sharedpreferences.edit().putString("nick", ServerApi.nick).commit();
        sharedpreferences.edit().putString("point", ServerApi.point).commit();
        sharedpreferences.edit().putString("type", type).commit();
        if(account.length() != 0){
            sharedpreferences.edit().putString("account", account).commit();
            sharedpreferences.edit().remove("password").commit();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        startActivity(intent);
        // Finishes the latest created login instance, then this one. Both can be the same object,
        // and calling finish on an activity that is already finishing has no further effect.
        instance.finish();
        finish();
    }
}
