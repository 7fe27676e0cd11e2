/*
 * Builds notifications whose tap opens a given activity; on Android O and later each activity
 * class gets its own low-importance channel, created once and named from string resources.
 * buildActivityNotification wraps the activity in a PendingIntent and passes it to
 * buildNotification, which prepares the channel before returning the builder. Small helpers for
 * array lookup, geographic distance, a font dimension and GeoPoint conversion sit alongside.
 */
package app.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import de.meltefen.boatspeed.R;
import org.osmdroid.util.GeoPoint;

public class NotificationHelper {

    /**
     * Builds a notification that opens an activity when clicked.
     */
    public static NotificationCompat.Builder buildActivityNotification(Context context, Class activity,
                                                                          int requestCode, CharSequence text, CharSequence contentText,
                                                                          String notifyExtra) {
        Intent openIntent = new Intent(context, activity);
        // When the caller supplies an extra name, it is set to true on the opening intent.
        if (notifyExtra != null) {
            openIntent.putExtra(notifyExtra, true);
        }
        // FLAG_CANCEL_CURRENT cancels an earlier PendingIntent for the same request code and
        // intent before this one is created, so the newest extras apply.
        PendingIntent openPendingIntent = PendingIntent.getActivity(context, requestCode, openIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        return buildNotification(context, activity, openPendingIntent, text, contentText);
    }

    public static NotificationCompat.Builder buildNotification(Context context, Class activity,
                                                          PendingIntent openPendingIntent, CharSequence text, CharSequence contentText) {
        // Below Android O the id stays empty because channels do not exist there; from O on, e.g.
        // SpeedActivity maps to the channel speedactivity.
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = activity.getSimpleName().toLowerCase();
            ensureChannel(context, channelId);
        }

        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(text)
                .setContentText(contentText)
                .setTicker(contentText)
                .setContentIntent(openPendingIntent);
    }

    private static void ensureChannel(Context context, String channelId) {
        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only while it is not yet registered; getIdentifier returns 0 for
        // a missing resource, which makes the id the title and leaves the description unset.
        if (mgr != null && mgr.getNotificationChannel(channelId) == null) {
            int titleId = context.getResources().getIdentifier(channelId + ".channel_name",
                    "string", context.getPackageName());
            String title;
            if (titleId != 0) {
                title = context.getString(titleId);
            }
            else {
                title = channelId;
            }
            String description = null;
            int descriptionId = context.getResources().getIdentifier(channelId + ".channel_description",
                    "string", context.getPackageName());
            if (descriptionId != 0) {
                description = context.getString(descriptionId);
            }
            // Low importance means no sound, and the system keeps a channel's importance once it
            // exists, so changing it here does not affect a channel already created.
            NotificationChannel chan = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_LOW);
            if (description != null) {
                chan.setDescription(description);
            }
            mgr.createNotificationChannel(chan);
        }
    }

    public static int indexOf(String[] values, String key, int defaultValue) {
        for (int i=0; i<values.length; i++) {
            // Returns the first match; a null key throws NullPointerException, while null entries
            // are just passed over.
            if (key.equals(values[i])) {
                return i;
            }
        }
        return defaultValue;
    }

    public static float[] distanceBetween(GeoPoint startPos, GeoPoint main) {
        float diff[] = new float[3];
        // The array receives the distance in metres at index 0 and the initial and final bearings
        // at 1 and 2.
        Location.distanceBetween(startPos.getLatitude(), startPos.getLongitude(), main.getLatitude(), main.getLongitude(), diff);
        return diff;
    }

    public static float getDisplayFontSize(Context context) {
        // The dimension comes back in pixels, already scaled for the screen density.
        return context.getResources().getDimension(R.dimen.font_size_display_elements);
    }

    public static Location toLocation(GeoPoint pt) {
        Location loc = new Location("Map");
        // A null point yields a Location with provider Map and zero coordinates.
        if (pt != null) {
            loc.setLatitude(pt.getLatitude());
            loc.setLongitude(pt.getLongitude());
            loc.setAltitude(pt.getAltitude());
        }
        return loc;
    }

}
