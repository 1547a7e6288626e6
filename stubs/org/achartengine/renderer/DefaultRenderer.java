// Stand-in for AChartEngine (org.achartengine, not served by Maven Central): only the members the
// statistics screens call, written from those calls; it draws the series it is given on a Canvas.
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/** Settings shared by every chart: series renderers, colours, margins, labels, grid. */
public class DefaultRenderer {
    private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
    private float scale = 1f;
    private float startAngle;
    private boolean showLabels = true;
    private boolean showLegend = true;
    private boolean applyBackgroundColor;
    private int backgroundColor = Color.TRANSPARENT;
    private int marginsColor = Color.TRANSPARENT;
    private int gridColor = Color.LTGRAY;
    private int[] margins = {20, 30, 10, 20};
    private float labelsTextSize = 10f;
    private boolean showGridX;
    private boolean showGridY;
    private boolean showCustomTextGrid;
    private boolean panEnabled = true;
    private boolean zoomEnabled = true;
    private boolean zoomButtonsVisible;
    private boolean clickEnabled;

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public void setScale(float scale) { this.scale = scale; }
    public float getScale() { return scale; }
    public void setStartAngle(float angle) { this.startAngle = angle; }
    public float getStartAngle() { return startAngle; }
    public void setShowLabels(boolean show) { this.showLabels = show; }
    public boolean isShowLabels() { return showLabels; }
    public void setShowLegend(boolean show) { this.showLegend = show; }
    public boolean isShowLegend() { return showLegend; }
    public void setApplyBackgroundColor(boolean apply) { this.applyBackgroundColor = apply; }
    public boolean isApplyBackgroundColor() { return applyBackgroundColor; }
    public void setBackgroundColor(int color) { this.backgroundColor = color; }
    public int getBackgroundColor() { return backgroundColor; }
    public void setMarginsColor(int color) { this.marginsColor = color; }
    public int getMarginsColor() { return marginsColor; }
    public void setGridColor(int color) { this.gridColor = color; }
    public int getGridColor() { return gridColor; }
    /** Top, left, bottom, right, in pixels. */
    public void setMargins(int[] margins) { this.margins = margins; }
    public int[] getMargins() { return margins; }
    public void setLabelsTextSize(float size) { this.labelsTextSize = size; }
    public float getLabelsTextSize() { return labelsTextSize; }
    public void setShowGrid(boolean show) { this.showGridX = show; this.showGridY = show; }
    public void setShowGridX(boolean show) { this.showGridX = show; }
    public boolean isShowGridX() { return showGridX; }
    public boolean isShowGridY() { return showGridY; }
    public void setShowCustomTextGrid(boolean show) { this.showCustomTextGrid = show; }
    public boolean isShowCustomTextGrid() { return showCustomTextGrid; }
    public void setPanEnabled(boolean enabled) { this.panEnabled = enabled; }
    public boolean isPanEnabled() { return panEnabled; }
    public void setZoomEnabled(boolean enabled) { this.zoomEnabled = enabled; }
    public boolean isZoomEnabled() { return zoomEnabled; }
    public void setZoomButtonsVisible(boolean visible) { this.zoomButtonsVisible = visible; }
    public void setClickEnabled(boolean enabled) { this.clickEnabled = enabled; }
    public boolean isClickEnabled() { return clickEnabled; }
}
