/*
 * Composite row view that inflates a fixed layout into itself and exposes its icon, title,
 * description, arrow and container children as public fields. Setters forward to those children.
 * Background, foreground and click handling go to the container rather than to this LinearLayout.
 * Colours come either from resource ids or from hex strings in the global branding config.
 */
package com.velledex.cacheengine.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velledex.common.config.MoboConfigInstance;

import androidx.core.content.ContextCompat;

import app.cache.resources.ColorRes;
import app.cache.resources.LayoutRes;
import app.cache.resources.ViewIds;

public class WelviZaButton extends LinearLayout {

    public final ImageView iconView;

    public final TextView titleView;

    public final TextView descriptionView;

    public final ImageView nextItemView;

    public final View containerView;

    public WelviZaButton(Context context) {
        this(context, null);
    }

    public WelviZaButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The shorter constructors chain here, so every instance inflates the layout and looks up its
     * five children exactly once.
     */
    public WelviZaButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Passing this as the root attaches the inflated views as children of this button, which
        // the findViewById calls below rely on.
        LayoutInflater.from(context).inflate(LayoutRes.cache_front_button, this);

        containerView = findViewById(ViewIds.container);
        iconView = (ImageView)findViewById(ViewIds.icon);
        titleView = (TextView)findViewById(ViewIds.title);
        descriptionView = (TextView)findViewById(ViewIds.description);
        nextItemView = (ImageView)findViewById(ViewIds.nextItem);
    }

    public void set(int res, CharSequence title, String descriptionResource) {
        iconView.setImageResource(res);
        titleView.setText(title);
        descriptionView.setText(descriptionResource);
    }

    /**
     * Same effect as setBackgroundColor(String). Both take a string such as "#FF0000", and
     * Color.parseColor throws IllegalArgumentException if it can't parse it.
     */
    public void setBackground(String brandingBgColor) {
        containerView.setBackgroundColor(Color.parseColor(brandingBgColor));
    }

    public void setBackgroundColor(String brandingBgColor) {
        containerView.setBackgroundColor(Color.parseColor(brandingBgColor));
    }

    public void setDescription(String description) {
        descriptionView.setText(description);
    }

    public void setDescriptionColor(boolean enabled) {
        Context context = getContext();

        int color = enabled ? ColorRes.feature_enabled : ColorRes.feature_disabled;

        descriptionView.setTextColor(ContextCompat.getColor(context, color));
    }

    public void setFeatureEnabled(boolean enabled) {

        // The arrow tint comes from the branding config's enabled or disabled hex string, which is
        // read again on each call.
        String enabledColorString = enabled ?
        		MoboConfigInstance.get().getGlobal().
				getBrandingConfig().getFeatureEnabledArrowColorHex() 
				: 
				MoboConfigInstance.get().getGlobal().
				getBrandingConfig().getFeatureDisabledArrowColorHex();

        nextItemView.setColorFilter(Color.parseColor(enabledColorString));
    }

    @Override
    public void setForeground(Drawable drawable) {
        // Below API 23 the drawable is ignored and nothing changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            containerView.setForeground(drawable);
        }
    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);

    }

    public void setNextItemVisible(boolean visible) {
        // Uses GONE rather than INVISIBLE, so a hidden arrow gives up its space in the row.
        nextItemView.setVisibility(visible ? View.VISIBLE : GONE);
    }

    /**
     * The listener goes on the container, so taps on the inflated content trigger it while the
     * LinearLayout itself keeps no listener.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        containerView.setOnClickListener(listener);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void setTitleColor(boolean enabled) {
        Context context = getContext();

        int color = enabled ? ColorRes.feature_enabled : ColorRes.feature_disabled;

        titleView.setTextColor(ContextCompat.getColor(context, color));
    }
}
