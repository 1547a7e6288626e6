/*
 * Runnable that hides the given tooltip view, so the hide can be scheduled as a task.
 */
package app.ui;

import com.velledex.cacheengine.ui.MoboViewTooltip;

public class TooltipDismissRunnable implements Runnable {
    public final MoboViewTooltip.TooltipView tooltipView;

    public TooltipDismissRunnable(MoboViewTooltip.TooltipView tooltipView) {
        this.tooltipView = tooltipView;
    }

    @Override
    public void run() {
        tooltipView.hide();
    }
}
