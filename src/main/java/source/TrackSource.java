/*
 * Supplies a track's points through a loader, together with its settings.
 */
package source;

import loader.Loader;

import model.TrackPoint;
import model.TrackSettings;

public interface TrackSource {
    public Loader<TrackPoint> getPoints();
    public TrackSettings getSettings();
}
