/*
 * Confirm-button handler for the marker menu's "delete from here" entry. It marks everything from
 * the tapped point's time to the end of the last selected day as deleted, then hands the same date
 * list back to selectDates.
 */
package de.meltefen.boatspeed.tracking;

import android.content.DialogInterface;

import java.util.Date;

class DeleteFromHereListener implements DialogInterface.OnClickListener {
    final MarkerMenuListener parent; final long time;
    DeleteFromHereListener(MarkerMenuListener parent, long time) {
        this.parent = parent; this.time = time;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The last element of dates is taken as the latest day. MarkerMenuListener only creates
        // this listener when the list is non-empty.
        long end = TrackDatabase.DateKeys.endOfDay(((Date) parent.dates.get(parent.dates.size()-1)).getTime());
        TrackDatabase.Holder.getInstance(parent.ctx).markRangeDeleted(time, end);
        parent.ctx.selectDates(parent.dates);
    }
}
