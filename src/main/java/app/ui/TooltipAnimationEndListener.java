/*
 * When the animation it listens to ends, calls the tooltip view's show listener, if one is set,
 * with that view.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.velledex.cacheengine.ui.MoboViewTooltip;

public class TooltipAnimationEndListener extends AnimatorListenerAdapter {
    public final MoboViewTooltip.TooltipView tooltipView;

    public TooltipAnimationEndListener(MoboViewTooltip.TooltipView tooltipView) {
        this.tooltipView = tooltipView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // A tooltip view without a show listener ends the animation with no notification.
        if (tooltipView.showListener != null) {
            tooltipView.showListener.onShown(tooltipView);
        }
    }
}
