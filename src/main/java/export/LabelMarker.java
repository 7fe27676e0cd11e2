package export;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;

import org.osmdroid.views.MapView;

import org.osmdroid.views.overlay.Marker;

/**
 * Draws a colored dot (instead of the standard marker) with an optional black text written
 * on top with white background color outline - so it will be visible on bright and dark
 * backgrounds.
 */
public class LabelMarker extends Marker {
    /**
     * A null or empty text gives a plain dot; any other text gives a label icon.
     */
    public LabelMarker(MapView mapView, Context ctx, String text) {
        super(mapView, ctx);
        final Resources res = ctx.getResources();
        final DisplayMetrics dm = res.getDisplayMetrics();

        if (text != null && text.length() > 0) {
            // create marker with label text
            createLabelIcon(text, dm);
        } else {
            // create simple dot - marker without text
            createDotIcon(dm);
        }
    }

    /**
     * Marker without text - just a colored dot.
     * @param dm DisplayMetrics
     */
    private void createDotIcon(DisplayMetrics dm) {
        // compute size
        final int w = (int) (dm.density * 20);
        // The icon is square, 20 dp per side; at density 2 that is 40 by 40 pixels.
        final int h = w;

        // create bitmap for marker icon            
        final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        // paint a point
        Paint paintFill = new Paint();
        paintFill.setColor(Color.DKGRAY);
        // change alpha channel to 0 to make dot hidden
        paintFill.setAlpha(1);
        Canvas canvas = new Canvas(bitmap);
        // drawPaint fills the whole bitmap, so the dot is a square the size of the icon.
        canvas.drawPaint(paintFill);

        mIcon = new BitmapDrawable(mResources, bitmap);
        // The icon is centered on its position.
        setAnchor(0.5f, 0.5f);
    }

    /**
     * Marker icon with text label and a black circle (bullet) with white outline below the text.
     * Text background is printed white, so that label is visible on every background.
     * @param text label text
     * @param dm DisplayMetrics
     */
    private void createLabelIcon(String text, DisplayMetrics dm) {
        // measure text
        final float density = dm.density;
        // The padding is in dp and is multiplied by density wherever it is used.
        final int padding = 5;
        final float textSize = 18 * density;
        final Paint paintFill = new Paint();
        paintFill.setTextSize(textSize);
        paintFill.setAntiAlias(true);
        paintFill.setTypeface(Typeface.DEFAULT_BOLD);
        paintFill.setTextAlign(Paint.Align.LEFT);
        paintFill.setStrokeWidth(2 * density);
        final int w = (int) paintFill.measureText(text);

        // normal roman-text ascent
        final int ascentRoman = (int) (-paintFill.ascent() + padding * density);
        // max ascent for all chars
        final int ascent = ascentRoman;
        final float descent = paintFill.descent();
        // For example, at density 2 with ascent() at -33 and descent() at 9, ascent is 33 + 10 =
        // 43 and h is 9 + 43 + 10 = 62.
        final int h = (int) (descent + ascent + padding * density);

        // create bitmap for marker icon            
        final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        // draw shifted text (due to stroke)
        final Canvas canvas = new Canvas(bitmap);
        // background stroke
        final float bulletRadius = 3 * density;
        paintFill.setColor(Color.WHITE);
        // The white stroke is drawn before the black fill, so the fill covers its inner half and
        // leaves a white outline around the glyphs and the bullet.
        paintFill.setStyle(Paint.Style.STROKE);
        canvas.drawText(text, 0*density, ascent, paintFill);
        // The bullet is centered horizontally and touches the bottom edge, which the bottom anchor
        // places on the position.
        canvas.drawCircle(w / 2, h - bulletRadius, bulletRadius, paintFill);
        // color fill
        paintFill.setColor(Color.BLACK);
        paintFill.setStyle(Paint.Style.FILL);
        canvas.drawText(text, 0*density, ascent, paintFill);
        canvas.drawCircle(w / 2, h - bulletRadius, bulletRadius, paintFill);

        mIcon = new BitmapDrawable(mResources, bitmap);
        setAnchor(0.5f, 1); // anchor center, bottom
    }
}
