/*
 * Draws a scrolling strip of amplitude bars, one per stroke width across the view, with the newest
 * at the right. addSample appends a value and trims from the oldest end. onDraw draws each value
 * as a vertical line centred on the middle row. Both methods are synchronized, so the deque is
 * never touched by both at once.
 */
package com.torvonix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayDeque;

public class RecordingVisualizerView extends View{
    private Paint paint = new Paint();
    private int width, height;
    private float barWidth;
    private ArrayDeque<Float> samples;

    public RecordingVisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint.setColor(Color.rgb(0, 255, 0));

        barWidth = WavUtils.getDensity();
        paint.setStrokeWidth(barWidth);

        samples = new ArrayDeque<>();
    }

    public synchronized void clearSamples() {
        samples.clear();
    }

    public synchronized void addSample(float amplitude) {
        samples.add(amplitude);
        // Keeps one more sample than fits across the width: width 1080 with barWidth 3 gives 361,
        // and before the size is known only 1.
        int numSamplesToKeep = (int) (width/barWidth) + 1;
        while(samples.size() > numSamplesToKeep)
            samples.removeFirst();
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        int y = height / 2;

        float x = 0;

        for(float a : samples)
        {
            final float yOffset = 75;
            // Bar length is the amplitude divided by 75, split evenly above and below the centre.
            final float amp = a / yOffset;
            x += barWidth;
            canvas.drawLine(x, y + amp / 2, x, y - amp / 2, paint);
        }
    }

    @Override
    protected synchronized void onSizeChanged (int w, int h, int oldw, int oldh)
    {
        width = w;
        height = h;
    }
}
