/*
 * Stand-in for GraphView 3.x (com.jjoe64.graphview), which no registry here serves: a small working
 * replacement with only the members that BaseActivity calls.
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** A graph with a title, a grid with labels on both axes, and its series over the viewport. */
public abstract class GraphView extends View {
    public static class GraphViewStyle {
        int gridColor = Color.DKGRAY;
        int horizontalLabelsColor = Color.WHITE;
        int verticalLabelsColor = Color.WHITE;
        int numHorizontalLabels = 5;
        int numVerticalLabels = 5;

        public void setGridColor(int color) {
            gridColor = color;
        }

        public void setHorizontalLabelsColor(int color) {
            horizontalLabelsColor = color;
        }

        public void setVerticalLabelsColor(int color) {
            verticalLabelsColor = color;
        }

        public void setNumHorizontalLabels(int count) {
            numHorizontalLabels = count;
        }

        public void setNumVerticalLabels(int count) {
            numVerticalLabels = count;
        }
    }

    private final String title;
    private final GraphViewStyle style = new GraphViewStyle();
    private final List<GraphViewSeries> series = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CustomLabelFormatter labelFormatter;
    private boolean scrollable;
    private double viewportStart, viewportSize;
    private boolean manualYAxis;
    private double manualMaxY, manualMinY;

    public GraphView(Context context, String title) {
        super(context);
        this.title = title;
        paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public GraphViewStyle getGraphViewStyle() {
        return style;
    }

    /**
     * In this stub the flag only lets GraphViewSeries.appendData move the viewport to the newest x
     * through scrollToEnd. No touch input is handled here, unlike GraphView, where a scrollable
     * graph can be dragged.
     */
    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void setViewPort(double start, double size) {
        viewportStart = start;
        viewportSize = size;
    }

    public void setManualYAxisBounds(double max, double min) {
        manualYAxis = true;
        manualMaxY = max;
        manualMinY = min;
    }

    public void setCustomLabelFormatter(CustomLabelFormatter labelFormatter) {
        this.labelFormatter = labelFormatter;
    }

    public void addSeries(GraphViewSeries graphViewSeries) {
        graphViewSeries.addGraphView(this);
        series.add(graphViewSeries);
        invalidate();
    }

    void scrollToEnd() {
        if (!scrollable || viewportSize <= 0) return;
        double maxX = viewportStart + viewportSize;
        for (GraphViewSeries s : series) {
            for (GraphViewDataInterface value : s.values) maxX = Math.max(maxX, value.getX());
        }
        viewportStart = maxX - viewportSize;
    }

    protected abstract void drawSeries(Canvas canvas, float[] xs, float[] ys, GraphViewSeries.GraphViewSeriesStyle style, Paint paint);

    private String label(double value, boolean isValueX) {
        String text = labelFormatter == null ? null : labelFormatter.formatLabel(value, isValueX);
        // With no formatter, or when it returns null, the value is rounded to a whole number. This
        // differs from GraphView, whose default labels can keep fraction digits.
        return text != null ? text : String.valueOf(Math.round(value));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float text = paint.getTextSize();
        float left = text * 4, top = text * 2, right = getWidth() - text, bottom = getHeight() - text * 2;
        if (right <= left || bottom <= top) return;

        double minX = viewportStart, maxX = viewportStart + viewportSize;
        double minY = manualMinY, maxY = manualMaxY;
        if (viewportSize <= 0 || !manualYAxis) {
            boolean first = true;
            for (GraphViewSeries s : series) {
                for (GraphViewDataInterface value : s.values) {
                    if (viewportSize <= 0) {
                        minX = first ? value.getX() : Math.min(minX, value.getX());
                        maxX = first ? value.getX() : Math.max(maxX, value.getX());
                    }
                    if (!manualYAxis) {
                        minY = first ? value.getY() : Math.min(minY, value.getY());
                        maxY = first ? value.getY() : Math.max(maxY, value.getY());
                    }
                    first = false;
                }
            }
        }
        double spanX = maxX > minX ? maxX - minX : 1, spanY = maxY > minY ? maxY - minY : 1;

        paint.setStrokeWidth(1);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(style.horizontalLabelsColor);
        canvas.drawText(title, (left + right) / 2, text * 1.2f, paint);

        int rows = Math.max(2, style.numVerticalLabels);
        paint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < rows; i++) {
            float y = bottom - (bottom - top) * i / (rows - 1);
            paint.setColor(style.gridColor);
            canvas.drawLine(left, y, right, y, paint);
            paint.setColor(style.verticalLabelsColor);
            canvas.drawText(label(minY + spanY * i / (rows - 1), false), left - text / 2, y + text / 3, paint);
        }
        int columns = Math.max(1, style.numHorizontalLabels);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < columns; i++) {
            double share = columns == 1 ? 0.5 : (double) i / (columns - 1);
            float x = left + (float) ((right - left) * share);
            paint.setColor(style.gridColor);
            canvas.drawLine(x, top, x, bottom, paint);
            paint.setColor(style.horizontalLabelsColor);
            canvas.drawText(label(minX + spanX * share, true), x, bottom + text * 1.5f, paint);
        }

        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (GraphViewSeries s : series) {
            float[] xs = new float[s.values.size()], ys = new float[s.values.size()];
            for (int i = 0; i < xs.length; i++) {
                GraphViewDataInterface value = s.values.get(i);
                xs[i] = left + (float) ((value.getX() - minX) / spanX * (right - left));
                ys[i] = bottom - (float) ((value.getY() - minY) / spanY * (bottom - top));
            }
            drawSeries(canvas, xs, ys, s.style, paint);
        }
        canvas.restore();
    }
}
