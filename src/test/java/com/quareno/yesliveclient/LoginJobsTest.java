/*
 * Drives the login screen end to end against a local server that each test starts and points the
 * app at. Each test builds the login activity, opens a dialog fragment by its tag and fills its
 * fields, and solves the captcha by reading the answer back from the server. It then checks where
 * the app went, the account the server ties to the app's token, and what was saved in the
 * "yeslive" preferences. The shared session statics of ServerApi are cleared before each test, and
 * the sign-in switches that tests flip are restored after it. sentUrls swaps in a fresh request
 * queue, so it has to be called before the activity is built.
 */
package com.quareno.yesliveclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.webkit.WebView;

import com.android.volley.toolbox.Volley;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseUser;
import com.quareno.yesliveclient.fragments.AccountFormDialog;
import com.quareno.yesliveclient.fragments.LoginDialogFragment;
import com.quareno.yesliveclient.fragments.PasswordResetFragment;
import com.quareno.yesliveclient.fragments.PhoneLoginFragment;
import com.quareno.yesliveclient.fragments.WebDialogFragment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import network.ServerApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StubServer;
import support.AppHttpStack;

/** Jobs 2-9: disclaimer, terms, the log-ins, registration, password reset and the saved token. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * A new server is started for each test and stopped after it, so accounts, codes and captchas
     * from one test never reach the next.
     */
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 is passed to StubServer.start, and StubSettings.pointAt then aims the app at the
        // server that was started.
        server = StubServer.start(0);
        StubSettings.pointAt(server);
        // These statics outlive a test, so a token or captcha cookie left from an earlier test
        // would break the checks that the token stays "" and the waits for a fresh captcha.
        ServerApi.cookie = "";
        ServerApi.token = "";
        ServerApi.captchaCookie = "";
    }

    @After
    public void stopServer() {
        server.stop();
        // Some tests sign in as bob, and one makes the token refresh fail, so the defaults are put
        // back for the tests that follow.
        GoogleSignIn.signedInAccount = "alice@example.com";
        LoginManager.signedInAccount = "alice@example.com";
        FirebaseUser.tokenRefreshFails = false;
    }

    private static Login1Activity login() {
        // setup() runs the activity through create, start and resume, so the login screen's own
        // startup work has begun when this returns.
        return Robolectric.buildActivity(Login1Activity.class).setup().get();
    }

    private static <T extends DialogFragment> T fragment(Activity activity, String tag) {
        // The lambda yields null until the fragment is both attached and has a view, because every
        // caller clicks or types inside that view straight away.
        return AppRun.until(() -> {
            @SuppressWarnings("unchecked")
            T f = (T) activity.getFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null ? f : null;
        });
    }

    /** Waits for a captcha the app loaded (other than the one of the cookie passed) and returns its text. */
    private String captcha(String before) {
        // Yields null while there is no captcha cookie or it is still the one given, so a dialog's
        // new captcha is awaited and an old one is not reused. The server then returns the answer
        // it holds for that cookie.
        return AppRun.until(() -> ServerApi.captchaCookie == null || ServerApi.captchaCookie.isEmpty()
                || ServerApi.captchaCookie.equals(before) ? null : server.captchaOf(ServerApi.captchaCookie));
    }

    private String captcha() {
        // An empty string never matches a non-empty cookie, so any loaded captcha is accepted.
        return captcha("");
    }

    /**
     * The cast fails if the id names some other kind of view.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private String accountOfAppSession() {
        // Resolves the app's current token to the account id the server holds for it; the tests
        // expect "501" for alice, "502" for bob and "503" for carol.
        return server.accountOfSession(ServerApi.token);
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The URL of each request the app's shared queue finishes from now on: passwords go in the body, not there. */
    private static List<String> sentUrls() {
        // Copy-on-write lets the test call toString on the list while the listener may still be
        // adding to it.
        List<String> urls = new CopyOnWriteArrayList<>();
        // Replaces the app's shared queue so the listener sees every request from here on, which
        // is why each caller does this before login().
        ServerApi.requestQueue = Volley.newRequestQueue(app(), new AppHttpStack());
        ServerApi.requestQueue.addRequestFinishedListener(r -> urls.add(r.getUrl()));
        return urls;
    }

    @Test
    public void adultDisclaimerConfirmedIsNotAskedAgain() {
        Login1Activity activity = login();
        WebDialogFragment alert = fragment(activity, "adultAlertFragment");
        alert.getView().findViewById(R.id.confirmButton).performClick();
        // The default passed is true, so reading false proves the confirm wrote the flag.
        assertFalse(app().getSharedPreferences("yeslive", Context.MODE_PRIVATE).getBoolean("ALERT", true));
        assertTrue(AppRun.until(() -> activity.getFragmentManager().findFragmentByTag("adultAlertFragment") == null));
    }

    @Test
    public void adultDisclaimerDeclinedClosesTheApp() {
        Login1Activity activity = login();
        WebDialogFragment alert = fragment(activity, "adultAlertFragment");
        alert.getView().findViewById(R.id.cancelButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void termsLinkShowsTheTermsPage() {
        Login1Activity activity = login();
        activity.findViewById(R.id.eula_Link).performClick();
        DialogFragment terms = fragment(activity, "EulaFragment");
        WebView web = terms.getView().findViewById(R.id.web_view);
        // The web view has to have loaded the very URL the streamers screen exposes as its terms
        // page.
        assertEquals(StreamersActivity.eulaUrl, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void googleSignInLogsInAndOpensTheStreamers() {
        GoogleSignIn.signedInAccount = "bob@example.com";
        Login1Activity activity = login();
        activity.findViewById(R.id.google_login_button).performClick();
        // Robolectric only records the picker launch; receiveResult then hands RESULT_OK back to
        // the activity as if the user had picked an account.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertEquals(StreamersActivity.class, AppRun.next().getClass());
        assertEquals("502", accountOfAppSession());
        // The token the app was given has to be the one stored for the next launch.
        assertEquals(ServerApi.token, app().getSharedPreferences("yeslive", Context.MODE_PRIVATE).getString("token", ""));
    }

    @Test
    public void facebookLoginLogsInAndOpensTheStreamers() {
        LoginManager.signedInAccount = "bob@example.com";
        Login1Activity activity = login();
        activity.findViewById(R.id.facebook_login_button).performClick();
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, new Intent());
        assertEquals(StreamersActivity.class, AppRun.next().getClass());
        assertEquals("502", accountOfAppSession());
    }

    /** Taps a Google or Facebook sign-in button and hands back the sign-in screen's result. */
    private static void signInWith(Activity activity, int button) {
        activity.findViewById(button).performClick();
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, new Intent());
        // Idling the main looper runs the callbacks posted by the result before the caller checks
        // for a dialog.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Job 4: a Firebase token refresh that fails after the Google or Facebook sign-in leaves the user on the login screen. */
    @Test
    public void failedTokenRefreshAfterSignInKeepsTheLoginScreen() {
        // With the refresh failing, each sign-in has to end in the session-failure alert and not
        // in the streamers screen.
        FirebaseUser.tokenRefreshFails = true;
        Login1Activity activity = login();
        for (int button : new int[] {R.id.google_login_button, R.id.facebook_login_button}) {
            signInWith(activity, button);
            AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(error.isShowing());
            assertEquals(activity.getString(R.string.auth_failedforthissession), shadowOf(error).getMessage().toString());
            // Dismissing each alert keeps the next loop pass checking only the dialog that pass
            // raised.
            error.dismiss();
        }
        assertFalse(activity.isFinishing());
        // The other sign-in page logs the failure and stays open.
        ThirdPartLoginActivity other = Robolectric.buildActivity(ThirdPartLoginActivity.class).setup().get();
        // On this page the phone_register and login_button buttons are the ones that start a
        // sign-in screen for a result.
        signInWith(other, R.id.phone_register);
        signInWith(other, R.id.login_button);
        assertFalse(other.isFinishing());
        // The token was cleared before the test, so "" means no failed sign-in stored one.
        assertEquals("", ServerApi.token);
    }

    @Test
    public void accountPasswordAndCaptchaLogIn() {
        List<String> urls = sentUrls();
        Login1Activity activity = login();
        activity.findViewById(R.id.email_login_button).performClick();
        LoginDialogFragment dialog = fragment(activity, "registerFragment");
        dialog.accountField.setText("alice@example.com");
        dialog.passwordField.setText("alice-pass");
        dialog.captchaField.setText(captcha());
        dialog.loginButton.performClick();
        assertEquals(StreamersActivity.class, AppRun.next().getClass());
        assertEquals("501", accountOfAppSession());
        assertEquals("alice@example.com", app().getSharedPreferences("yeslive", Context.MODE_PRIVATE).getString("account", ""));
        // Only the account is remembered; no password key may be written.
        assertFalse(app().getSharedPreferences("yeslive", Context.MODE_PRIVATE).contains("password"));
        // The URL list is the failure message, so a failing run shows which request carried the
        // password.
        assertFalse(urls.toString(), urls.toString().contains("alice-pass"));
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersMessage() {
        Login1Activity activity = login();
        activity.findViewById(R.id.email_login_button).performClick();
        LoginDialogFragment dialog = fragment(activity, "registerFragment");
        dialog.accountField.setText("alice@example.com");
        dialog.passwordField.setText("not-her-pass");
        dialog.captchaField.setText(captcha());
        dialog.loginButton.performClick();
        // The latest alert is awaited because the refusal arrives only after the server answers.
        AlertDialog error = AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shadowOf(error).getMessage().toString().contains("password wrong"));
        assertEquals("", ServerApi.token);
    }

    @Test
    public void unverifiedAccountIsVerifiedByCodeInTheLoginDialog() {
        Login1Activity activity = login();
        activity.findViewById(R.id.email_login_button).performClick();
        LoginDialogFragment dialog = fragment(activity, "registerFragment");
        dialog.accountField.setText("carol@example.com");
        dialog.passwordField.setText("carol-pass");
        dialog.captchaField.setText(captcha());
        dialog.loginButton.performClick();
        // Carol's account is unverified, so the dialog shows a verify button and a code field in
        // place of opening the streamers.
        AppRun.until(() -> dialog.verifyButton.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, dialog.codeField.getVisibility());
        // The server is asked for the code it issued to carol.
        dialog.codeField.setText(server.verifyCodeOf("carol@example.com"));
        dialog.verifyButton.performClick();
        AlertDialog confirm = AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(StreamersActivity.class, AppRun.next().getClass());
        assertEquals("503", accountOfAppSession());
    }

    @Test
    public void phonePasswordAndCaptchaLogIn() {
        Login1Activity activity = login();
        activity.findViewById(R.id.phone_login_button).performClick();
        PhoneLoginFragment dialog = fragment(activity, "phoneLoginFragment");
        type(dialog.getView(), R.id.account, "0912000001");
        type(dialog.getView(), R.id.password, "alice-pass");
        type(dialog.getView(), R.id.verify, captcha());
        dialog.getView().findViewById(R.id.submit).performClick();
        assertEquals(StreamersActivity.class, AppRun.next().getClass());
        assertEquals("501", accountOfAppSession());
    }

    @Test
    public void registerAnAccountAndVerifyItByCode() throws Exception {
        List<String> urls = sentUrls();
        Login1Activity activity = login();
        // The registration form opens when a phone log-in meets a number no account has yet.
        activity.findViewById(R.id.phone_login_button).performClick();
        PhoneLoginFragment phone = fragment(activity, "phoneLoginFragment");
        type(phone.getView(), R.id.account, "0912000099");
        type(phone.getView(), R.id.password, "dave-pass");
        type(phone.getView(), R.id.verify, captcha());
        // The registration form loads its own captcha, so the phone dialog's cookie is kept to
        // wait past it.
        String used = ServerApi.captchaCookie;
        phone.getView().findViewById(R.id.submit).performClick();
        AccountFormDialog form = fragment(activity, "RegisterPhoneFragment");
        View v = form.getView();
        // As typed here, nameInput takes the account, emailInput the password, idInput the
        // nickname checked at the end, and phoneInput the captcha answer.
        type(v, R.id.nameInput, "dave@example.com");
        type(v, R.id.emailInput, "dave-pass");
        type(v, R.id.idInput, "Dave");
        type(v, R.id.phoneInput, captcha(used));
        v.findViewById(R.id.submitButton).performClick();   // the terms are not agreed to yet: nothing is sent
        // The pause gives any request the time to reach the server; no code issued for dave then
        // shows nothing was sent.
        Thread.sleep(1500);
        assertEquals(null, server.verifyCodeOf("dave@example.com"));
        v.findViewById(R.id.agreeCheckBox).performClick();
        v.findViewById(R.id.submitButton).performClick();
        // The result layout holding the code field appears only once the server has accepted the
        // form.
        AppRun.until(() -> v.findViewById(R.id.resultLayout).getVisibility() == View.VISIBLE);
        type(v, R.id.codeInput, server.verifyCodeOf("dave@example.com"));
        v.findViewById(R.id.sendCodeButton).performClick();
        AlertDialog confirm = AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(StreamersActivity.class, AppRun.next().getClass());
        assertNotNull(accountOfAppSession());
        // The nickname shown in the app comes from what was typed into idInput.
        assertEquals("Dave", ServerApi.nick);
        assertFalse(urls.toString(), urls.toString().contains("dave-pass"));
    }

    @Test
    public void resetAForgottenPassword() {
        List<String> urls = sentUrls();
        Login1Activity activity = login();
        activity.findViewById(R.id.email_login_button).performClick();
        LoginDialogFragment login = fragment(activity, "registerFragment");
        // If the first captcha text comes back empty, "" is kept, and the next wait then accepts
        // any cookie rather than none.
        String first = captcha().isEmpty() ? "" : ServerApi.captchaCookie;
        login.forgotPasswordLink.performClick();
        PasswordResetFragment reset = fragment(activity, "ForgetPwdFragment");
        reset.phoneField.setText("bob@example.com");
        reset.captchaField.setText(captcha(first));
        // The reset dialog's cookie is kept so the second login dialog's captcha is awaited past
        // it.
        String second = ServerApi.captchaCookie;
        reset.requestCodeButton.performClick();
        // The submit button appears only after the code request succeeds.
        AppRun.until(() -> reset.submitButton.getVisibility() == View.VISIBLE);
        reset.newPasswordField.setText("bob-new");
        reset.confirmPasswordField.setText("bob-new");
        reset.submitButton.performClick();
        AlertDialog notice = AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog());
        // The reset ends with the general info notice rather than opening a screen.
        assertEquals(activity.getString(R.string.gen_info), shadowOf(notice).getMessage().toString());

        // The new password logs in.
        activity.findViewById(R.id.email_login_button).performClick();
        LoginDialogFragment again = fragment(activity, "registerFragment");
        again.accountField.setText("bob@example.com");
        again.passwordField.setText("bob-new");
        // Passing the reset's cookie makes this wait for the new login dialog's own captcha.
        again.captchaField.setText(captcha(second));
        again.loginButton.performClick();
        assertEquals(StreamersActivity.class, AppRun.next().getClass());
        assertEquals("502", accountOfAppSession());
        // Neither the reset nor the login may put the new password in a URL.
        assertFalse(urls.toString(), urls.toString().contains("bob-new"));
    }

    @Test
    public void newVersionOnTheLoginScreenAsksToUpdate() {
        // A server version one above the app's makes the login screen ask for an update.
        server.setAppVersion(ServerApi.appVersion + 1);
        Login1Activity activity = login();
        // Other alerts can be the latest one, so the wait holds out for the one whose message is
        // the force-update text.
        AlertDialog update = AppRun.until(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && activity.getString(R.string.forceupdate).equals(shadowOf(d).getMessage().toString()) ? d : null;
        });
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's handling is posted, so the looper is idled before the view intent is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void savedTokenGoesStraightToTheStreamers() {
        app().getSharedPreferences("yeslive", Context.MODE_PRIVATE).edit()
                .putString("token", "saved-token").putString("cookies", "PHPSESSID=saved-token; path=/").commit();
        Login1Activity activity = login();
        // With a saved token the login screen starts the streamers and finishes itself without
        // showing a form.
        assertTrue(activity.isFinishing());
        assertEquals(StreamersActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("saved-token", ServerApi.token);
        // The saved cookie string is taken over as it is, path part and all.
        assertEquals("PHPSESSID=saved-token; path=/", ServerApi.cookie);
    }
}
