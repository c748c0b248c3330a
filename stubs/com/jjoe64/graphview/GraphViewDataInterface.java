/*
 * Stand-in for GraphView 3.x (com.jjoe64.graphview), which no registry here serves: a small working
 * replacement with only the members that BaseActivity calls.
 */
package com.jjoe64.graphview;

/** One point of a series. */
public interface GraphViewDataInterface {
    double getX();

    double getY();
}
