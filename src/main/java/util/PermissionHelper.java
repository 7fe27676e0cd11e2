/*
 * Wraps ContextCompat.checkSelfPermission for the background-location and notification
 * permissions. Each call returns PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1) for the given
 * context and never requests anything.
 */
package util;

import android.Manifest;
import android.content.Context;

import androidx.core.content.ContextCompat;

/** Permission checks of the permission screen; 0 means granted. */
public class PermissionHelper {

    public static int checkBackgroundLocation(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    public static int checkNotifications(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS);
    }
}
