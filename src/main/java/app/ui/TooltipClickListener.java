/*
 * Click listener that hides the tooltip view only when its hideOnClick flag is set; otherwise a
 * click does nothing.
 */
package app.ui;

import android.view.View;

import com.velledex.cacheengine.ui.MoboViewTooltip;

public class TooltipClickListener implements View.OnClickListener {
    public final MoboViewTooltip.TooltipView tooltipView;

    public TooltipClickListener(MoboViewTooltip.TooltipView tooltipView) {
        this.tooltipView = tooltipView;
    }

    @Override
    public void onClick(View view) {
        if (tooltipView.hideOnClick) {
            tooltipView.hide();
        }
    }
}
