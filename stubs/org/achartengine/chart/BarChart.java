// Stand-in for AChartEngine (org.achartengine, not served by Maven Central): only the members the
// statistics screens call, written from those calls; it draws the series it is given on a Canvas.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/** One bar per point, centred on its x, from the x axis up to its y. */
public class BarChart extends XYChart {
    public enum Type { DEFAULT }

    private final Type type;

    public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
        super(dataset, renderer);
        this.type = type;
    }

    @Override
    protected void drawSeries(Canvas canvas, Paint paint, float[] points, XYSeriesRenderer r, float baseY, float xScale) {
        float width = renderer.getBarWidth() > 0 ? renderer.getBarWidth()
                : (float) (xScale / (1 + renderer.getBarSpacing()));
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < points.length; i += 2) {
            canvas.drawRect(points[i] - width / 2, Math.min(points[i + 1], baseY), points[i] + width / 2,
                    Math.max(points[i + 1], baseY), paint);
        }
    }
}
