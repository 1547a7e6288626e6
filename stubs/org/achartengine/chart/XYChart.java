// Stand-in for AChartEngine (org.achartengine, not served by Maven Central): only the members the
// statistics screens call, written from those calls; it draws the series it is given on a Canvas.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Map;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Plots each series of the dataset in the area inside the margins, with grid lines and text
 * labels; the subclass draws the points of one series.
 */
public abstract class XYChart extends AbstractChart {
    protected final XYMultipleSeriesDataset dataset;
    protected final XYMultipleSeriesRenderer renderer;

    protected XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        this.dataset = dataset;
        this.renderer = renderer;
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        int[] m = renderer.getMargins();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(renderer.getMarginsColor());
        canvas.drawRect(x, y, x + width, y + height, paint);
        float left = x + m[1], top = y + m[0], right = x + width - m[3], bottom = y + height - m[2];
        if (renderer.isApplyBackgroundColor()) {
            paint.setColor(renderer.getBackgroundColor());
            canvas.drawRect(left, top, right, bottom, paint);
        }
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = 0, maxY = -Double.MAX_VALUE;
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeries s = dataset.getSeriesAt(i);
            if (s.getItemCount() > 0) {
                minX = Math.min(minX, s.getMinX());
                maxX = Math.max(maxX, s.getMaxX());
                minY = Math.min(minY, s.getMinY());
                maxY = Math.max(maxY, s.getMaxY());
            }
        }
        minX = pick(renderer.getXAxisMin(), minX == Double.MAX_VALUE ? 0 : minX);
        maxX = pick(renderer.getXAxisMax(), maxX == -Double.MAX_VALUE ? 1 : maxX);
        minY = pick(renderer.getYAxisMin(), minY);
        maxY = pick(renderer.getYAxisMax(), maxY == -Double.MAX_VALUE ? 1 : maxY);
        double xSpan = maxX > minX ? maxX - minX : 1, ySpan = maxY > minY ? maxY - minY : 1;
        float sx = (float) ((right - left) / xSpan), sy = (float) ((bottom - top) / ySpan);

        paint.setTextSize(renderer.getLabelsTextSize());
        paint.setStrokeWidth(1f);
        for (Map.Entry<Double, String> e : renderer.getYTextLabels().entrySet()) {
            float py = bottom - (float) (e.getKey() - minY) * sy;
            if (renderer.isShowGridY() || renderer.isShowCustomTextGrid()) {
                paint.setColor(renderer.getGridColor());
                canvas.drawLine(left, py, right, py, paint);
            }
            paint.setColor(renderer.getYLabelsColor());
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(e.getValue(), left - renderer.getYLabelsPadding(), py, paint);
        }
        for (Map.Entry<Double, String> e : renderer.getXTextLabels().entrySet()) {
            float px = left + (float) (e.getKey() - minX) * sx;
            if (renderer.isShowGridX()) {
                paint.setColor(renderer.getGridColor());
                canvas.drawLine(px, top, px, bottom, paint);
            }
            paint.setColor(renderer.getXLabelsColor());
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(e.getValue(), px, bottom + renderer.getLabelsTextSize(), paint);
        }

        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeries s = dataset.getSeriesAt(i);
            float[] points = new float[s.getItemCount() * 2];
            for (int k = 0; k < s.getItemCount(); k++) {
                points[2 * k] = left + (float) (s.getX(k) - minX) * sx;
                points[2 * k + 1] = bottom - (float) (s.getY(k) - minY) * sy;
            }
            XYSeriesRenderer r = i < renderer.getSeriesRendererCount() && renderer.getSeriesRendererAt(i) instanceof XYSeriesRenderer
                    ? (XYSeriesRenderer) renderer.getSeriesRendererAt(i) : null;
            paint.setColor(i < renderer.getSeriesRendererCount() ? renderer.getSeriesRendererAt(i).getColor() : 0xFF3366CC);
            drawSeries(canvas, paint, points, r, bottom, sx);
        }
    }

    private static double pick(double set, double fromData) {
        return Double.isNaN(set) ? fromData : set;
    }

    /** points holds x0, y0, x1, y1 ... in pixels; baseY is the pixel row of the x axis. */
    protected abstract void drawSeries(Canvas canvas, Paint paint, float[] points, XYSeriesRenderer seriesRenderer, float baseY, float xScale);
}
