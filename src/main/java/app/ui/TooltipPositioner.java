/*
 * Runnable that places a tooltip inside a parent view. It reads the anchor's rectangle on screen,
 * converts it into the parent's coordinates, and adds the tooltip view at wrap-content size. It
 * then runs the tooltip's setup with that rectangle and the parent's width on the first pre-draw
 * pass.
 */
package app.ui;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.velledex.cacheengine.ui.MoboViewTooltip;

public class TooltipPositioner implements Runnable {

    public final ViewGroup parent;

    public final MoboViewTooltip tooltip;

    public TooltipPositioner(MoboViewTooltip tooltip, ViewGroup parent) {
        this.tooltip = tooltip;
        this.parent = parent;
    }

    @Override
    public void run() {
        // Get frame dimensions
        final Rect anchorRect = new Rect();
        tooltip.anchorView.getGlobalVisibleRect(anchorRect);
        final Rect displayFrame = new Rect();
        final Point displayPos = new Point();
        // displayPos receives the global position of the parent's visible top-left corner, which
        // is the offset taken off every edge below.
        parent.getGlobalVisibleRect(displayFrame, displayPos);
        final int[] location = new int[2];
        tooltip.anchorView.getLocationOnScreen(location);
        // Left is replaced by the on-screen x, while the other edges keep their visible-rect
        // values; for example, an anchor at screen x 300 in a parent offset by 20 ends with left
        // 280.
        anchorRect.left = location[0];
        anchorRect.top -= displayPos.y;
        anchorRect.bottom -= displayPos.y;
        anchorRect.left -= displayPos.x;
        anchorRect.right -= displayPos.x;

        // Add the tool tip to the parent
        parent.addView(tooltip.tooltipView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Set up the tool tip once it is laid out, before it is drawn, so the parent width is known.
        tooltip.tooltipView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Runs once layout has happened, so the tooltip's size and the parent
                        // width are both final.
                        tooltip.tooltipView.setup(anchorRect, parent.getWidth());
                        tooltip.tooltipView.getViewTreeObserver().removeOnPreDrawListener(this);
                        // Removing the listener makes setup run only once, and returning false
                        // cancels this frame so the tooltip is never drawn before it is
                        // positioned.
                        return false;
                    }
                });
    }
}
