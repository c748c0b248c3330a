/*
 * Gives the GraphView library one point's fixed x and y through its GraphViewDataInterface
 * getters.
 */
package com.velledex.mobo.graph;

import com.jjoe64.graphview.GraphViewDataInterface;

/**
 * One point of the graph.
 */
public class GraphViewData implements GraphViewDataInterface {
    private final double x;
    private final double y;

    public GraphViewData(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }
}
