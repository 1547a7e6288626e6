// Stand-in for AChartEngine (org.achartengine, not served by Maven Central): only the members the
// statistics screens call, written from those calls; it draws the series it is given on a Canvas.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** A titled list of (x, y) points in insertion order. */
public class XYSeries {
    private final String title;
    private final List<double[]> points = new ArrayList<double[]>();

    public XYSeries(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void add(double x, double y) {
        points.add(new double[]{x, y});
    }

    /** Inserts the point at index; later points move up one. */
    public void add(int index, double x, double y) {
        points.add(index, new double[]{x, y});
    }

    public void remove(int index) {
        points.remove(index);
    }

    public int getItemCount() {
        return points.size();
    }

    public double getX(int index) {
        return points.get(index)[0];
    }

    public double getY(int index) {
        return points.get(index)[1];
    }

    public double getMinX() {
        return extreme(0, false);
    }

    public double getMaxX() {
        return extreme(0, true);
    }

    public double getMinY() {
        return extreme(1, false);
    }

    public double getMaxY() {
        return extreme(1, true);
    }

    private double extreme(int axis, boolean max) {
        double v = max ? -Double.MAX_VALUE : Double.MAX_VALUE;
        for (double[] p : points) {
            v = max ? Math.max(v, p[axis]) : Math.min(v, p[axis]);
        }
        return v;
    }
}
