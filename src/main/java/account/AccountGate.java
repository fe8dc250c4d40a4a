package account;

import android.content.Context;

/**
 * Guest gate before calls and paid rooms: login is required while no session token is held.
 */
public class AccountGate {

    /**
     * Returns true when the user has no session, so callers show the login message instead of
     * going on. A null token means the one saved in the "yeslive" preferences at login.
     */
    public static boolean isLoginRequired(Context context, String token) {
        // A missing preference reads as "", so an empty token, whether given or stored, requires
        // login.
        if (token == null) {
            token = context.getSharedPreferences("yeslive", Context.MODE_PRIVATE).getString("token", "");
        }
        return token.length() == 0;
    }
}
