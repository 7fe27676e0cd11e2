/*
 * Sums up a displayed trip from its track points and fills the trip stats panel. addPoint is
 * called once per point and updates start and end time, count, speed sum, top speed and largest
 * distance; showStats then writes the formatted values into the activity's views and makes the
 * panel visible.
 */
package de.meltefen.boatspeed.tracking;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;

import de.meltefen.boatspeed.R;
import app.ui.DisplayFormat;

import java.util.Date;

class TripStatistics {

    private long firstTime = Long.MAX_VALUE;
    private long lastTime = 0;
    private float maxSpeed = 0;
    private float speedSum = 0;
    private float maxDistance = 0;
    private int count = 0;
    private final MapsActivity activity;

    long hourSeconds = 3600;
    long daySeconds = 3600 * 24;

    public TripStatistics(MapsActivity mapsActivity) {
        activity = mapsActivity;
    }

    private void setTextViewText(int resId, String text) {
        TextView view = activity.findViewById(resId);
        if (view != null) {
            view.setText(text);
        }
    }

    /**
     * Above a day gives days, hours and minutes, so 90061 s becomes 1d01h01m; above 60 s hours and
     * minutes; otherwise minutes only.
     */
    private String formatDuration(long secs) {
        String text = null;
        if (secs > daySeconds) {
            text = String.format("%dd%02dh%02dm", secs / daySeconds, (secs % (daySeconds)) / hourSeconds, (secs % hourSeconds) / 60);
        } else if (secs > 60) {
            text = String.format("%dh%02dm", secs / hourSeconds, (secs % hourSeconds) / 60);
        } else {
            text = String.format("%02dm", secs / 60);
        }
        return text;
    }

    public void addPoint(TrackMarker track) {
        firstTime = Math.min(firstTime, track.time);
        // The end time is that of the most recent call, not the maximum, so points are expected in
        // time order.
        lastTime = track.time;
        count++;
        maxSpeed = Math.max(maxSpeed, track.speed);
        speedSum += track.speed;
        // Starting at 0 keeps the -1 distance marker out of the result.
        maxDistance = Math.max(maxDistance, track.distance);
    }

    @SuppressLint("DefaultLocale")
    public void showStats() {

        int speedUnits = activity.windSettings.getSpeedUnit();
        setTextViewText(R.id.startTime, DisplayFormat.formatShortTime(new Date(firstTime)));
        setTextViewText(R.id.endTime, DisplayFormat.formatShortTime(new Date(lastTime)));
        // Adds 50 s before formatting, so durations round up from 10 s into a minute: 3590 s plus
        // 50 is 3640 s, shown as 1h00m.
        setTextViewText(R.id.tripTime, formatDuration((lastTime - firstTime) / 1000 + 50));
        setTextViewText(R.id.distance, DisplayFormat.formatDistance(maxDistance, speedUnits));
        // With no points the float division 0/0 gives NaN.
        setTextViewText(R.id.avgSpeed, DisplayFormat.formatSpeedWithUnit(speedSum / count, speedUnits));
        setTextViewText(R.id.maxSpeed, DisplayFormat.formatSpeedWithUnit(maxSpeed, speedUnits));
        activity.findViewById(R.id.trackStats).setVisibility(View.VISIBLE);
    }
}
