/*
 * Renders the map view into an ARGB bitmap of its current size, compresses that as JPEG and writes
 * it to the caller's stream.
 */
package export;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.osmdroid.views.MapView;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

/**
 * Writes the track map, as it is shown, as a JPEG image.
 */
public class JpegWriter {

    private final MapView mapView;

    public JpegWriter(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * The map already shows the selected dates in the chosen unit, so both are taken as drawn.
     */
    public void write(List<Date> dates, OutputStream out, int displayUnit) throws IOException {
        // The view must be laid out: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        mapView.draw(new Canvas(bitmap));
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
            throw new IOException("JPEG not written");
        }
        // The stream is flushed but not closed; the caller still owns it.
        out.flush();
        bitmap.recycle();
    }
}
