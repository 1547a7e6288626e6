package com.velledex.cacheengine.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.ui.ChainedAnimatorListener;
import app.ui.TooltipAnimationEndListener;
import app.ui.TooltipClickListener;
import app.ui.TooltipDismissRunnable;
import app.ui.TooltipPositioner;

/**
 * A text tooltip shown below an anchor view, inside the activity's content frame. It fades in,
 * hides on click or after a duration, and tells its listeners when it was shown or hidden.
 */
public class MoboViewTooltip {

    public interface ListenerDisplay {
        void onShown(TooltipView view);
    }

    public interface ListenerHide {
        void onHidden(TooltipView view);
    }

    public final View anchorView;
    public final TooltipView tooltipView;

    public MoboViewTooltip(View anchorView, CharSequence text) {
        this.anchorView = anchorView;
        this.tooltipView = new TooltipView(anchorView.getContext());
        tooltipView.textView.setText(text);
    }

    public MoboViewTooltip show() {
        Context context = anchorView.getContext();
        if (context instanceof Activity) {
            ViewGroup parent = ((Activity) context).findViewById(android.R.id.content);
            if (parent != null) {
                parent.post(new TooltipPositioner(this, parent));
            }
        }
        return this;
    }

    public static class TooltipView extends FrameLayout {
        public final TextView textView;
        public ListenerDisplay showListener;
        public ListenerHide hideListener;
        public boolean hideOnClick = true;
        public long duration;

        public TooltipView(Context context) {
            super(context);
            textView = new TextView(context);
            textView.setTextColor(Color.WHITE);
            textView.setPadding(24, 16, 24, 16);
            setBackgroundColor(Color.DKGRAY);
            addView(textView);
            setOnClickListener(new TooltipClickListener(this));
        }

        /** Places the tooltip below the anchor, kept inside the parent's width, and fades it in. */
        public void setup(Rect anchorRect, int parentWidth) {
            int x = anchorRect.centerX() - getWidth() / 2;
            setTranslationX(Math.max(0, Math.min(x, parentWidth - getWidth())));
            setTranslationY(anchorRect.bottom);
            setAlpha(0f);
            animate().alpha(1f).setListener(new TooltipAnimationEndListener(this)).start();
            if (duration > 0) {
                postDelayed(new TooltipDismissRunnable(this), duration);
            }
        }

        public void hide() {
            animate().alpha(0f).setListener(new ChainedAnimatorListener(this, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (getParent() instanceof ViewGroup) {
                        ((ViewGroup) getParent()).removeView(TooltipView.this);
                    }
                }
            })).start();
        }
    }
}
