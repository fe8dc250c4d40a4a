/*
 * Sends the badge count broadcast carrying the count and the app's package. It adds the launcher
 * activity's class name when one is found, and removeCount sends a count of 0.
 */
package badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Shows the unread count on the app's launcher icon, for launchers that listen to the badge
 * count broadcast.
 */
public class BadgeHelper {

    public static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    public static boolean applyCount(Context context, int badgeCount) {
        if (context == null) {
            return false;
        }
        // With no launch intent or no component, the class name extra is left out.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName component = launchIntent == null ? null : launchIntent.getComponent();
        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        intent.putExtra("badge_count", badgeCount);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        if (component != null) {
            intent.putExtra("badge_count_class_name", component.getClassName());
        }
        // A failed broadcast yields false instead of an exception; true only means the broadcast
        // was sent.
        try {
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean removeCount(Context context) {
        return applyCount(context, 0);
    }
}
