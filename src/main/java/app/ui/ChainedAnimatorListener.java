/*
 * Animator listener that, when an animation ends, first forwards the end to a wrapped listener and
 * then notifies the tooltip view's hide listener, if one is set.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.velledex.cacheengine.ui.MoboViewTooltip;

public class ChainedAnimatorListener extends AnimatorListenerAdapter {
    public final Animator.AnimatorListener listener;
    public final MoboViewTooltip.TooltipView tooltipView;

    public ChainedAnimatorListener(MoboViewTooltip.TooltipView tooltipView, Animator.AnimatorListener listener) {
        this.tooltipView = tooltipView;
        this.listener = listener;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // The wrapped listener runs before the hide callback; a null listener here makes
        // onAnimationEnd throw.
        listener.onAnimationEnd(animation);
        if (tooltipView.hideListener != null) {
            tooltipView.hideListener.onHidden(tooltipView);
        }
    }
}
