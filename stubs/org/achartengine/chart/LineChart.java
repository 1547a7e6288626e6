// Stand-in for AChartEngine (org.achartengine, not served by Maven Central): only the members the
// statistics screens call, written from those calls; it draws the series it is given on a Canvas.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/** Joins the points of each series; a BELOW fill paints the area down to the x axis. */
public class LineChart extends XYChart {
    public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(dataset, renderer);
    }

    @Override
    protected void drawSeries(Canvas canvas, Paint paint, float[] points, XYSeriesRenderer r, float baseY, float xScale) {
        if (points.length < 2) {
            return;
        }
        Path line = new Path();
        line.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) {
            line.lineTo(points[i], points[i + 1]);
        }
        if (r != null) {
            for (XYSeriesRenderer.FillOutsideLine fill : r.getFillOutsideLines()) {
                Path area = new Path(line);
                area.lineTo(points[points.length - 2], baseY);
                area.lineTo(points[0], baseY);
                area.close();
                Paint fillPaint = new Paint(paint);
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setColor(fill.getColor());
                canvas.drawPath(area, fillPaint);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r != null ? r.getLineWidth() : 1f);
        canvas.drawPath(line, paint);
    }
}
