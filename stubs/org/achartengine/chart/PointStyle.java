// Stand-in for AChartEngine (org.achartengine, not served by Maven Central): only the members the
// statistics screens call, written from those calls; it draws the series it is given on a Canvas.
package org.achartengine.chart;

public enum PointStyle {
    POINT
}
