/*
 * Layer operations: clearing, limiting to a time range, and redrawing.
 */
package app.map;

/**
 * A map layer whose content covers a time range.
 */
public interface MapLayer {

    void clearLayer();

    void setTimeRange(long from, long to);

    void refresh();
}
