package com.torvonix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a byte waveform as connected line segments inside a vertically padded box. A null waveform
 * draws nothing.
 */
public class VisualizerView extends View {
	private byte[] waveform;

    private float[] points;
    private Rect bounds = new Rect();
    private Paint paint = new Paint();

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public VisualizerView(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint() {
    	waveform = null;
        paint.setStrokeWidth(WavUtils.getDensity());
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(0, 255, 0));
    }

    public void reset() {
    	waveform = null;
    	points = null;
    	invalidate();
    }


    public void setWaveform(byte[] data) {
        waveform = data;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (waveform == null) {
            return;
        }

        // Allocate enough for 4 floats (one line segment) per sample
        if (points == null || points.length < waveform.length * 4) {
            // The array is reused between frames and is only reallocated when a longer waveform
            // arrives.
            points = new float[waveform.length * 4];
        }

        // Padding uses the same WavUtils.getDensity() factor as the stroke width.
        int padY = (int)(10 * WavUtils.getDensity());

        // In the loop below, (byte)(v + 128) flips the sign bit. Unsigned 8-bit samples are
        // centred on 128, so 0x80 lands on the midline and 0xFF lands near the bottom edge. x uses
        // integer division, so points snap to whole pixels. A one-sample waveform skips the loop,
        // which avoids dividing by zero.
        bounds.set(0,  padY, getWidth(), getHeight() - padY);

        // Iterate over the byte array and create a list of floats containing
        // the line segment coordinates.
        for (int i = 0; i < waveform.length - 1; i++) {
            // X coordinate for the start of the line
            points[i * 4] = (float) bounds.left +
                (bounds.width() * i) / (waveform.length - 1);

            // Y coordinate for the start of the line
            points[(i * 4) + 1] = (float) bounds.top + (bounds.height() / 2) +
                ((byte) (waveform[i] + 128) * (bounds.height() / 2)) / 128;

            // X coordinate for the end of the line
            points[(i * 4) + 2] = (float) bounds.left +
                (bounds.width() * (i + 1)) / (waveform.length - 1);

            // Y coordinate for the end of the line
            points[(i * 4) + 3] = (float) bounds.top + (bounds.height() / 2) +
                ((byte) (waveform[i + 1] + 128) * (bounds.height() / 2)) / 128;
        }

        // Only this waveform's segments are drawn; a longer earlier one may have left more points.
        canvas.drawLines(points, 0, Math.max(waveform.length - 1, 0) * 4, paint);
    }
}
