/*
 * Text view that draws one value right-aligned in the largest font that fits, a small label at the
 * top left and, optionally, a chart behind them. Colors are taken from the context's theme when
 * the view is built. setValueAndLabel stores the new strings, feeds the value to the chart and
 * requests a redraw.
 */
package de.meltefen.boatspeed.speed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.ui.NotificationHelper;
import app.wind.ChartView;

/**
 * Highly visible view for values.
 */
public class SpeedView extends AppCompatTextView {

    protected Paint labelPaint;
    protected Paint valuePaint;
    protected ChartView backgroundProvider = null;

    protected String value = "0";
    protected String label = "No data";
    private int foregroundColor = Color.WHITE;
    private int backgroundColor = Color.GRAY;

    public SpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * Called from the constructor; VmgView overrides it to set its own label.
     */
    protected void initPaints() {
        foregroundColor = SpeedTheme.getForegroundColor(getContext());
        // The label uses the heeling background color: gray, or dark red when the theme's
        // foreground is red.
        backgroundColor = SpeedTheme.getHeelingColor(getContext());
        valuePaint = new Paint();
        valuePaint.setColor(foregroundColor);
        valuePaint.setTextAlign(Paint.Align.RIGHT);
        labelPaint = new Paint();
        labelPaint.setColor(backgroundColor);
        labelPaint.setTextSize(NotificationHelper.getDisplayFontSize(getContext()));
        labelPaint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Sets a new value and label.
     *
     * @param value The value to show.
     * @param label The label for the value.
     */
    public void setValueAndLabel(String value, String label) {
        this.value = value;
        this.label = label;
        if (backgroundProvider != null) {
            // The chart receives every value as a string.
            backgroundProvider.addValue(value);
        }
        // postInvalidate may be called from any thread, unlike invalidate.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The chart is drawn first so that the text lies on top of it.
        if (backgroundProvider != null) {
            backgroundProvider.draw(canvas);
        }
        boolean hasLabel = label.length() > 0;
        // The font starts at 85% of the height and shrinks by a factor of 0.85 until the value
        // fits the width; for example, h = 200 starts at 170 px.
        float fontsize = getHeight() * 0.85f;
        valuePaint.setTextSize(fontsize);
        while (valuePaint.measureText(value) > getWidth()) {
            valuePaint.setTextSize(valuePaint.getTextSize() * .85f);
        }
        // The right edge sits at the view's width, and the baseline stays at the first font size
        // even when the text was shrunk.
        canvas.drawText(value, getWidth(), fontsize, valuePaint);
        if (hasLabel) {
            canvas.drawText(label, 20, NotificationHelper.getDisplayFontSize(getContext()) + 10, labelPaint);
        }
    }

    /**
     * Adds a background provider for the speed view.
     *
     * @param backgroundProvider The background provider.
     */
    public void setBackgroundProvider(ChartView backgroundProvider) {
        this.backgroundProvider = backgroundProvider;
    }
}
