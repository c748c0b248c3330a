/*
 * Stand-in for GraphView 3.x (com.jjoe64.graphview), which no registry here serves: a small working
 * replacement with only the members that BaseActivity calls.
 */
package com.jjoe64.graphview;

/** Gives the text of an axis label; isValueX tells the x axis from the y axis. */
public interface CustomLabelFormatter {
    String formatLabel(double value, boolean isValueX);
}
