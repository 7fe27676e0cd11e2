/*
 * Confirm-button handler for "delete to here". It marks everything from the start of the first
 * selected day up to the tapped point's time as deleted, then calls selectDates with the same
 * list.
 */
package de.meltefen.boatspeed.tracking;

import android.content.DialogInterface;

import java.util.Date;

class DeleteToHereListener implements DialogInterface.OnClickListener {
    final MarkerMenuListener parent; final long time;
    DeleteToHereListener(MarkerMenuListener parent, long time) {
        this.parent = parent; this.time = time;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // dates.get(0) is the earliest selected day. The caller guarantees the list is non-empty.
        long start = TrackDatabase.DateKeys.startOfDay(((Date) parent.dates.get(0)).getTime());
        TrackDatabase.Holder.getInstance(parent.ctx).markRangeDeleted(start, time);
        parent.ctx.selectDates(parent.dates);
    }
}
