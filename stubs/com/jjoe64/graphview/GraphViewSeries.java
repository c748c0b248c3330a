/*
 * Stand-in for GraphView 3.x (com.jjoe64.graphview), which no registry here serves: a small working
 * replacement with only the members that BaseActivity calls.
 */
package com.jjoe64.graphview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A series of points with its style; the graphs that show it are redrawn when it changes. */
public class GraphViewSeries {
    public static class GraphViewSeriesStyle {
        public final int color;
        public final int thickness;

        public GraphViewSeriesStyle(int color, int thickness) {
            this.color = color;
            this.thickness = thickness;
        }
    }

    final GraphViewSeriesStyle style;
    final List<GraphViewDataInterface> values = new ArrayList<>();
    private final List<GraphView> graphViews = new ArrayList<>();

    public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphViewDataInterface[] values) {
        this.style = style;
        this.values.addAll(Arrays.asList(values));
    }

    void addGraphView(GraphView graphView) {
        graphViews.add(graphView);
    }

    /** Adds a point, dropping the oldest beyond maxDataCount; scrollToEnd moves the viewport to it. */
    public void appendData(GraphViewDataInterface value, boolean scrollToEnd, int maxDataCount) {
        values.add(value);
        while (values.size() > maxDataCount) values.remove(0);
        for (GraphView graphView : graphViews) {
            if (scrollToEnd) graphView.scrollToEnd();
            graphView.invalidate();
        }
    }

    public void resetData(GraphViewDataInterface[] values) {
        this.values.clear();
        this.values.addAll(Arrays.asList(values));
        for (GraphView graphView : graphViews) graphView.invalidate();
    }
}
