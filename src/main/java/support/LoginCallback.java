package support;

import com.quareno.yesliveclient.fragments.LoginDialogFragment;
import com.quareno.yesliveclient.fragments.PhoneLoginFragment;

import org.json.JSONObject;

/**
 * What the login dialogs and ServerApi's login, registration and password-reset requests tell the
 * login screen (Login1Activity, ThirdPartLoginActivity).
 */
public interface LoginCallback {
    void showNotice();

    void showPasswordError();

    void onDefaultError();

    void showNetworkError();

    void login(String account, String password, String captcha, LoginDialogFragment loginFragment, PhoneLoginFragment phoneFragment);

    void onResponseStatus(JSONObject jsonObject);

    void onLoginFailed(String err);

    void onError(String err);

    void register();

    void onLoginSuccess(String account, String password, String type);
}
