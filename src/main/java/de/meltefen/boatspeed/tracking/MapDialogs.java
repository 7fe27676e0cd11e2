/*
 * Builds the map screen's AlertDialogs and routes each chosen item to MapsActivity.onMapAction,
 * the TrackOverlay or the track database. Public show methods build and display a dialog, and
 * private handler methods receive its clicks through lambdas. The edit and view-mode menus are
 * backed by an OptionList, so items removed before display are mapped back to stable ids with
 * getIdAt; the export menu uses the raw click position. Two handlers cooperate with the caller's
 * state: the edit menu passes a prepared share action, and the comment dialog writes under the
 * TrackMarker's time.
 */
package de.meltefen.boatspeed.tracking;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.ui.ActivityUtils;
import app.ui.OptionList;
import app.ui.Logger;
import de.meltefen.boatspeed.R;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;

import java.util.Date;
import java.util.List;

public abstract class MapDialogs {
    /**
     * Also used by MarkerMenuListener for its exception logging.
     */
    static final Logger log = new Logger(MapDialogs.class);

    /**
     * The message is the given string resource with "?" appended. Cancel has no listener, so it
     * only closes the dialog and the positive listener never runs.
     */
    public static void showConfirmDialog(final MapsActivity ctx, int rc, DialogInterface.OnClickListener listener) {
        new androidx.appcompat.app.AlertDialog.Builder(ctx)
                .setMessage(ctx.getString(rc) + "?")
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel,
                        null)
                .show();
    }

    /**
     * Switches on the item's id, not its position, because showTrackEditMenu may remove entries.
     * Example: with no location, ids 2 and 3 are removed, so position 2 resolves to id 4 and opens
     * the export dialog.
     */
    private static void handleEditAction(OptionList actions, final MapsActivity ctx, TrackOverlay overlay, MapsActivity.MapAction action, DialogInterface dialog, int which) {
        switch(actions.getIdAt(which)) {
            case 0:
                ctx.onMapAction(MapsActivity.MapAction.map_choose_date);
                break;
            case 1:
                showViewModeMenu(ctx, overlay);
                break;
            case 2:
                // Forwards the map_share_position action that showTrackEditMenu loaded with the
                // long-press location.
                ctx.onMapAction(action);
                break;
            case 3:
                ctx.onMapAction(MapsActivity.MapAction.map_share_stats);
                break;
            case 4:
                ctx.onMapAction(MapsActivity.MapAction.map_show_export_dialog);
                break;
            case 5: {
                ctx.onMapAction(MapsActivity.MapAction.map_restore);
                break;
            }
            case 6:
                ctx.onMapAction(MapsActivity.MapAction.map_delete);
                break;
            default:
                // Unknown ids just close the menu.
                dialog.cancel();
        }
    }
    /**
     * Maps the chosen id to an OverlayField, applies it to the overlay and stores it through
     * TrackingManager so a later double tap reapplies it. The dialog is dismissed in every case,
     * after a cancel for an unknown id.
     */
    private static void handleViewModeSelected(final OptionList modes, final TrackOverlay overlay, final MapsActivity ctx, DialogInterface dialog, int which) {
        TrackingManager.OverlayField field = null;
        switch(modes.getIdAt(which)) {
            case 0:
                field = TrackingManager.OverlayField.Symbol;
                break;
            case 1:
                field = TrackingManager.OverlayField.Speed;
                break;
            case 2:
                field = TrackingManager.OverlayField.Distance;
                break;
            case 3:
                field = TrackingManager.OverlayField.Time;
                break;
            case 4:
                field = TrackingManager.OverlayField.Label;
                break;
            default:
                dialog.cancel();
        }
        // field is null only when the default branch ran.
        if(field != null) {
            overlay.applyViewMode(field);
            TrackingManager.getInstance(ctx).setTracksViewMode(field);
            ctx.refreshOverlays();
            ctx.setPanelActive(true);
        }
        dialog.dismiss();
    }
    /**
     * An empty entry is stored as null, so saving blank text has the same effect as clearComment.
     * The comment is keyed by the marker's timestamp.
     */
    private static void saveComment(final EditText comment, final MapsActivity ctx, final TrackMarker marker, DialogInterface dialog, int which) {
        String value = comment.getText().toString();
        if(value != null && value.length() == 0) value = null;
        TrackDatabase.Holder.getInstance(ctx).setComment(marker.time, value);
        ActivityUtils.hideKeyboard(ctx, comment);
        ctx.refreshOverlays();
    }
    /**
     * Stores null for the marker's time and hides the keyboard opened by showCommentDialog.
     */
    private static void clearComment(final MapsActivity ctx, final TrackMarker marker, final EditText comment, DialogInterface dialog, int which) {
        TrackDatabase.Holder.getInstance(ctx).setComment(marker.time, null);
        ActivityUtils.hideKeyboard(ctx, comment);
        ctx.refreshOverlays();
    }
    private static void cancelComment(final MapsActivity ctx, final EditText comment, DialogInterface dialog, int which) {
        dialog.cancel();
        ActivityUtils.hideKeyboard(ctx, comment);
    }

    /**
     * The export array is shown without an OptionList, so the position maps directly to positions
     * 0 to 5 of track_export_actions. Any other position does nothing.
     */
    private static void handleExportSelected(MapsActivity ctx, DialogInterface dialog, int which) {
        switch(which) {
            case 0: ctx.onMapAction(MapsActivity.MapAction.map_share_csv); break;
            case 1: ctx.onMapAction(MapsActivity.MapAction.map_share_gpx); break;
            case 2: ctx.onMapAction(MapsActivity.MapAction.map_share_jpg); break;
            case 3: ctx.onMapAction(MapsActivity.MapAction.map_share_stats); break;
            case 4: ctx.onMapAction(MapsActivity.MapAction.map_share_backup); break;
            case 5: ctx.onMapAction(MapsActivity.MapAction.map_share_restore); break;
            default: break;
        }
    }

    /**
     * Opened by a long press on the map. Id 2 is dropped when there is no location to share, id 3
     * is always dropped, and id 5 is dropped unless the selected dates have restorable tracks.
     */
    public static void showTrackEditMenu(final MapsActivity ctx, final TrackOverlay overlay, GeoPoint location) {
        OptionList actions = new OptionList(ctx.getResources().getStringArray(R.array.track_edit_actions));
        if(location == null) {
            actions.removeById(2);
        }
        actions.removeById(3);
        if(!TrackDatabase.Holder.getInstance(ctx).hasRestorableTracks(ctx.getSelectedDates())) {
            actions.removeById(5);
        }
        MapsActivity.MapAction action = MapsActivity.MapAction.map_share_position;
        // shareData is written onto the enum constant itself, so it is shared state that each call
        // overwrites before handleEditAction reads it.
        action.shareData = location;
        new AlertDialog.Builder(ctx).setIcon(android.R.drawable.ic_menu_manage)
                .setItems(actions.getNames(),
                        (dialog, which) -> handleEditAction(actions, ctx, overlay, action, dialog, which)
                ).setCancelable(true).show();
    }

    /**
     * Each choice goes to handleViewModeSelected, which persists it as the tracks view mode.
     */
    public static void showViewModeMenu(final MapsActivity ctx, final TrackOverlay overlay) {
        OptionList modes = new OptionList(ctx.getResources().getStringArray(R.array.track_view_modes));
        new AlertDialog.Builder(ctx).setIcon(android.R.drawable.ic_menu_manage)
                .setItems(modes.getNames(),
                        (dialog, which) -> handleViewModeSelected(modes, overlay, ctx, dialog,which)

                ).setCancelable(true).show();
    }

    @SuppressLint("StringFormatInvalid")
    public static void confirmDeleteTrack(final MapsActivity ctx, final List<Date> datesToDelete) {
        // A null list shows no dialog at all.
        if (datesToDelete != null) {
            // Not cancelable, so only OK or Cancel closes it. The dates are formatted into both
            // the question and the toast.
            new AlertDialog.Builder(ctx)
                    .setMessage(ctx.getResources().getString(R.string.confirm_delete, ctx.formatDateRange(datesToDelete)))
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    log.logDebug("Deleting: ".concat(String.valueOf(datesToDelete)));
                                    TrackDatabase.Holder.getInstance(ctx).purgeDays(datesToDelete);
                                    Toast.makeText(ctx, ctx.getResources().getString(R.string.track_deleted, ctx.formatDateRange(datesToDelete)), Toast.LENGTH_LONG).show();
                                    // Passes null after the purge instead of the purged dates.
                                    ctx.selectDates(null);
                                }
                            }).setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }

    /**
     * The field is prefilled with the marker's current label. OK saves, Delete clears and Cancel
     * discards; each button also hides the keyboard.
     */
    public static void showCommentDialog(final MapsActivity ctx, final TrackMarker marker) {
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        final EditText comment = new EditText(ctx);
        comment.setSingleLine(true);
        comment.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if(marker.label != null) comment.setText(marker.label);
        LinearLayout containerView = new LinearLayout(ctx);
        // Padding values are in pixels.
        containerView.setPadding(60, 20, 60, 20);
        containerView.setOrientation(LinearLayout.HORIZONTAL);
        containerView.addView(comment);
        alert.setView(containerView);
        alert.setTitle(R.string.edit_comment);
        alert.setPositiveButton(R.string.ok,
                (dialog, id) -> saveComment(comment, ctx, marker,dialog, id)
        );
        alert.setNeutralButton(R.string.delete,
                (dialog, id) ->  clearComment(ctx, marker, comment, dialog, id)
        );
        alert.setNegativeButton(R.string.cancel,
                (dialog, id) -> cancelComment(ctx, comment, dialog, id)
        );
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
        // Requested after show() so the dialog's text field is on screen.
        ActivityUtils.showKeyboard(ctx);
    }

    public static void showExportMenu(final MapsActivity ctx) {
        new AlertDialog.Builder(ctx).setIcon(android.R.drawable.ic_menu_manage)
            .setItems(R.array.track_export_actions,
                    (dialog, which) -> handleExportSelected(ctx, dialog, which)

            ).setCancelable(true).show();
    }

    /**
     * The selected dates are captured when the menu opens, and MarkerMenuListener and its
     * range-delete listeners use that captured list.
     */
    public static void showMarkerMenu(final MapsActivity ctx, final Marker marker) {
        final List<Date> dates = ctx.getSelectedDates();
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.edit_marker).setItems(R.array.edit_marker, new MarkerMenuListener(marker, ctx, dates));
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
