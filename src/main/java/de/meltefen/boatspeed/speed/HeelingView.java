/*
 * Text view that draws the current heeling as a wedge hanging from its top edge, together with the
 * rounded angle and a label. It owns its own HeelingSensor, which initView starts before adding
 * this view as a listener. Each sensor callback only invalidates the view, and onDraw reads the
 * angle itself. While the sensor is unavailable, onDraw retries initView instead of drawing.
 */
package de.meltefen.boatspeed.speed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;

import app.ui.NotificationHelper;

import de.meltefen.boatspeed.R;

/**
 * Displays a heeling board.
 */
public class HeelingView extends AppCompatTextView implements HeelingSensor.HeelingListener {
    private String label = null;
    private final HeelingSensor heelingSensor = new HeelingSensor();
    /**
     * False until start succeeds, and false again after detach; onDraw uses it to decide whether
     * to retry.
     */
    private boolean available = false;
    private Context context = null;

    private int foregroundColor = Color.WHITE;
    private int backgroundColor = Color.GRAY;

    public HeelingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Initialize the view.
     */
    private void initView(Context context) {
        foregroundColor = SpeedTheme.getForegroundColor(getContext());
        backgroundColor = SpeedTheme.getHeelingColor(getContext());
        label = context.getText(R.string.showHeeling).toString();
        this.context = context;
        available = heelingSensor.start(context);
        // Must come after start, because start calls stop, which clears the listeners.
        heelingSensor.addListener(this);
        // The toast appears only when start failed and the view is on screen.
        if (!available && isShown()) {
            Toast.makeText(getContext(), context.getText(R.string.heeling_unavailable), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onHeelingChanged(float newDegree) {
        invalidate();
    }

    /**
     * Sets the correction so that the current heeling reads zero.
     */
    public void resetCorrection() {
        heelingSensor.saveCorrection();
    }

    @Override
    protected void onDetachedFromWindow() {
        heelingSensor.stop();
        // A later draw then retries starting the sensor.
        available = false;
        super.onDetachedFromWindow();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        float heeling = heelingSensor.getHeeling();
        if (!available && !isInEditMode()) {
            // Retries on every draw while the sensor is unavailable; in the layout editor preview
            // this is skipped and the view draws with the default angle.
            initView(context);
            return;
        }
        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);
        int h = getHeight();
        int w = getWidth();
        // The oval spans -h to h vertically, so its centre is the middle of the top edge. Starting
        // at 90° (straight down) and sweeping -heeling, a heel of 20 fills the slice from 90° to
        // 70°.
        RectF rect = new RectF(0, -h, w, h);
        canvas.drawArc(rect, 90, -heeling, true, backgroundPaint);

        backgroundPaint.setColor(foregroundColor);
        backgroundPaint.setTextSize(h * .8f);
        backgroundPaint.setTextAlign(Paint.Align.CENTER);
        String value = String.valueOf(Math.round(heeling));
        // Starts at 0.8 of the height and shrinks by a factor of 0.8 until the number fits; for
        // example, h = 100 starts at 80 px, then 64.
        while (backgroundPaint.measureText(value) > getWidth()) {
            backgroundPaint.setTextSize(backgroundPaint.getTextSize() * .8f);
        }
        canvas.drawText(value, w / 2f, h * .8f, backgroundPaint);

        Paint labelPaint = new Paint();
        labelPaint.setColor(backgroundColor);
        labelPaint.setTextSize(NotificationHelper.getDisplayFontSize(getContext()));
        labelPaint.setTextAlign(Paint.Align.LEFT);
        // The label is drawn in the wedge color at the top left.
        canvas.drawText(label, 20, NotificationHelper.getDisplayFontSize(getContext()) + 10, labelPaint);
    }

}
