/*
 * Chart contract: addValue takes text, draw paints the collected history.
 */
package app.wind;

import android.graphics.Canvas;

/**
 * Background of a SpeedView, fed with each value the view shows.
 */
public interface ChartView {

    void addValue(String value);

    void draw(Canvas canvas);
}
