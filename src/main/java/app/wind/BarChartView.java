/*
 * Keeps up to MAX_BARS parsed values in arrival order and draws them as bars anchored at the
 * canvas's right edge, each bar's height proportional to the top value.
 */
package app.wind;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.LinkedList;

/**
 * Bars of the last shown speeds, scaled to the top speed among them; the top speed's bar is
 * highlighted. Values that are no number, such as "waiting for GPS", are skipped.
 */
public class BarChartView implements ChartView {

    static final int MAX_BARS = 60;

    private final LinkedList<Float> values = new LinkedList<>();
    private final Paint barPaint = new Paint();
    private final Paint topPaint = new Paint();

    public BarChartView() {
        barPaint.setColor(Color.argb(90, 128, 128, 128));
        topPaint.setColor(Color.argb(120, 255, 160, 0));
    }

    @Override
    public void addValue(String value) {
        try {
            // Commas become dots, so "5,2" parses as 5.2; negative values are stored as their
            // magnitude.
            values.add(Math.abs(Float.parseFloat(value.replace(',', '.'))));
        } catch (NumberFormatException e) {
            return;
        }
        // At most one value is added per call, so dropping the oldest keeps the list at MAX_BARS.
        if (values.size() > MAX_BARS) {
            values.removeFirst();
        }
    }

    float getTopSpeed() {
        float top = 0;
        for (float v : values) {
            top = Math.max(top, v);
        }
        return top;
    }

    @Override
    public void draw(Canvas canvas) {
        float top = getTopSpeed();
        // An empty or all-zero history draws nothing, which also avoids dividing by zero.
        if (top <= 0) {
            return;
        }
        float barWidth = (float) canvas.getWidth() / MAX_BARS;
        // Bars fill from the right: a width of 600 gives bars 10 wide, and 20 values start at x
        // 400.
        float x = canvas.getWidth() - values.size() * barWidth;
        for (float v : values) {
            float height = canvas.getHeight() * v / top;
            // The minus one leaves a one-pixel gap; every value equal to the top gets the
            // highlight, not just one.
            canvas.drawRect(x, canvas.getHeight() - height, x + barWidth - 1, canvas.getHeight(), v == top ? topPaint : barPaint);
            x += barWidth;
        }
    }
}
