// Stand-in for AChartEngine (org.achartengine, not served by Maven Central): only the members the
// statistics screens call, written from those calls; it draws the series it is given on a Canvas.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.MultipleCategorySeries;
import org.achartengine.renderer.DefaultRenderer;

/**
 * One ring per category, from the outside in; each value takes its share of the ring in the
 * colour of the series renderer at its index, starting at the renderer's start angle.
 */
public class DoughnutChart extends AbstractChart {
    private final MultipleCategorySeries series;
    private final DefaultRenderer renderer;

    public DoughnutChart(MultipleCategorySeries series, DefaultRenderer renderer) {
        this.series = series;
        this.renderer = renderer;
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        int rings = series.getCategoriesCount();
        if (rings == 0) {
            return;
        }
        float radius = Math.min(width, height) / 2f * 0.9f * Math.min(renderer.getScale(), 1.1f) / 1.1f;
        float thickness = radius / (2f * rings);
        float cx = x + width / 2f, cy = y + height / 2f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(thickness);
        for (int c = 0; c < rings; c++) {
            double[] values = series.getValues(c);
            double total = 0;
            for (double v : values) {
                total += v;
            }
            float r = radius - thickness * (c + 0.5f);
            RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
            float angle = renderer.getStartAngle();
            for (int i = 0; i < values.length && total > 0; i++) {
                float sweep = (float) (values[i] * 360 / total);
                paint.setColor(renderer.getSeriesRendererAt(i % renderer.getSeriesRendererCount()).getColor());
                canvas.drawArc(oval, angle, sweep, false, paint);
                angle += sweep;
            }
        }
    }
}
