/*
 * Builds and reads the tracking service's broadcast: an Intent with a fixed action carrying the
 * message kind and the tracking mode as serializable extras. Senders call send, which posts it
 * through LocalBroadcastManager, and receivers read both values back through the two getters.
 */
package de.meltefen.boatspeed.tracking;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class TrackingBroadcast extends Intent {

    public static enum ServiceMessage {

        ProviderUnavailable, PermissionDenied, ModeChange, LocationUpdate
    }

    /**
     * Package-private: only this package creates these broadcasts.
     */
    TrackingBroadcast(ServiceMessage serviceMessage, TrackingManager.TrackingMode trackingMode) {
        super("TrackingService.Broadcast");
        putExtra("trackingMode", trackingMode);
        putExtra("serviceMessage", serviceMessage);
    }

    public TrackingManager.TrackingMode getTrackingMode() {
        return (TrackingManager.TrackingMode) getSerializableExtra("trackingMode");
    }

    public ServiceMessage getServiceMessage() {
        return (ServiceMessage) getSerializableExtra("serviceMessage");
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered there get it.
     */
    public void send(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(this);
    }
}
