/*
 * Stand-in for GraphView 3.x (com.jjoe64.graphview), which no registry here serves: a small working
 * replacement with only the members that BaseActivity calls.
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

/** Draws each series as a line through its points. */
public class LineGraphView extends GraphView {
    public LineGraphView(Context context, String title) {
        super(context, title);
    }

    @Override
    protected void drawSeries(Canvas canvas, float[] xs, float[] ys, GraphViewSeries.GraphViewSeriesStyle style, Paint paint) {
        paint.setColor(style.color);
        paint.setStrokeWidth(style.thickness);
        for (int i = 1; i < xs.length; i++) {
            canvas.drawLine(xs[i - 1], ys[i - 1], xs[i], ys[i], paint);
        }
    }
}
