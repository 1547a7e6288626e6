// Stand-in for AChartEngine (org.achartengine, not served by Maven Central): only the members the
// statistics screens call, written from those calls; it draws the series it is given on a Canvas.
package org.achartengine.renderer;

import android.graphics.Color;

/** How one series (or one doughnut slice) is painted. */
public class SimpleSeriesRenderer {
    private int color = Color.BLUE;
    private boolean displayChartValues;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setDisplayChartValues(boolean display) {
        this.displayChartValues = display;
    }

    public boolean isDisplayChartValues() {
        return displayChartValues;
    }
}
