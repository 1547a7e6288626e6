/*
 * Applies the global branding colors from the config to views. tintButton sets a button's
 * background tint and text color from the enabled or disabled pair. tintToolbar colors an
 * AppBarLayout's background, and, through its first child, the toolbar's title, subtitle, image
 * buttons, action menu icons and overflow icon. findOverflowIcon searches the view tree for the
 * overflow button when the toolbar gives no overflow drawable.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

public class WizardViewUtils {

    /**
     * Named by simple class name, unlike the loggers that use the full name.
     */
    public static Logger logger = MoboLogger.INSTANCE.getLogger(WizardViewUtils.class.getSimpleName());

    public static void tintButton(Button button, boolean enabled) {

        // Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" strings and throws
        // IllegalArgumentException for a malformed config value; a Button is not an ImageView, so
        // tintView tints its background.
        tintView(button, Color.parseColor(enabled ?
                getBrandingConfig().getButtonEnabledBackgroundColorHex() :
                getBrandingConfig().getButtonDisabledBackgroundColorHex()));


        button.setTextColor(
                Color.parseColor(
                enabled ?
                getBrandingConfig().getButtonEnabledTextColorHex() :
                getBrandingConfig().getButtonDisabledTextColorHex()
        ));

    }

    public static void tintToolbar(AppBarLayout toolbar) {
        if (toolbar == null) {
            return;
        }

        BrandingConfig config = getBrandingConfig();

        final int backgroundColor = Color.parseColor(config.getBackgroundColorHex());
        final int foregroundColor = Color.parseColor(config.getForegroundColorHex());

        toolbar.setBackgroundColor(backgroundColor);

        // The first child must be a Toolbar, or the cast throws; an app bar with no children
        // returns here after the background is set.
        Toolbar tb = (Toolbar) toolbar.getChildAt(0);
        if (tb == null) {
            return;
        }


        tb.setTitleTextColor(foregroundColor);
        tb.setSubtitleTextColor(foregroundColor);

        // MULTIPLY keeps each icon's shape and alpha while scaling its colors by the foreground,
        // so a white icon takes exactly the foreground color.
        final PorterDuffColorFilter filter = new PorterDuffColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);

        for (int i = 0; i < tb.getChildCount(); i++) {

            View view = tb.getChildAt(i);

            logger.debug("view: " + i + " " + view.getClass().toString());

            if (view instanceof ImageButton) {

                final ImageButton menuButton = ((ImageButton) view);

                // Image buttons such as navigation are tinted in place on their current drawable.
                menuButton.getDrawable().setColorFilter(filter);
            }

            if (view instanceof ActionMenuView) {
                for (int k = 0; k < ((ActionMenuView) view).getChildCount(); k++) {
                    final View menuView = ((ActionMenuView) view).getChildAt(k);
                    if (menuView instanceof ActionMenuItemView) {
                        logger.debug("view (actionmenuitemviwe): " + i);
                        Drawable[] drawables = ((ActionMenuItemView) menuView).getCompoundDrawables();
                        for (int l = 0; l < drawables.length; l++) {
                            if (drawables[l] != null) {
                                // Copy of the index in a final variable so the posted runnable can
                                // capture it.
                                final int x = l;
                                // Tint after layout, once the item has applied its drawables
                                menuView.post(new Runnable() {
                                    // Reads the drawable at index x when the runnable runs, not
                                    // the one in the array fetched above.
                                    @Override
                                    public void run() {
                                        ((ActionMenuItemView) menuView).getCompoundDrawables()[x].setColorFilter(filter);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }

        Drawable overflowIcon = tb.getOverflowIcon();
        // A drawable the toolbar reports is tinted and set back, so the toolbar keeps the tinted
        // icon.
        if (overflowIcon != null) {
            overflowIcon.setColorFilter(filter);
            tb.setOverflowIcon(overflowIcon);
        } else {
            // The search starts at the AppBarLayout, so it covers the whole app bar tree, not only
            // the Toolbar.
            ImageView o = findOverflowIcon(toolbar);
            if (o != null) {
                o.setColorFilter(filter);
            }
        }

    }

    /**
     * Depth-first search for the first ImageView whose simple class name is OverflowMenuButton or
     * that implements ActionMenuChildView; returns null when none matches or when the group is
     * null.
     */
    public static ImageView findOverflowIcon(ViewGroup group) {
        if (group == null) {
            return null;
        }

        ImageView test = null;

        final int childCount = group.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = group.getChildAt(i);
            if ((child instanceof ImageView &&
                    ((child.getClass().getSimpleName().equals("OverflowMenuButton") ||
                            child instanceof ActionMenuView.ActionMenuChildView)))) {
                test = (ImageView) child;
            } else if (child instanceof ViewGroup) {
                // A null result from a nested group lets the loop go on to the next sibling; a
                // match ends the search.
                test = findOverflowIcon((ViewGroup) child);
            }
            if (test != null) {
                break;
            }
        }
        return test;
    }

    public static BrandingConfig getBrandingConfig() {
        // Fetched from the global config on every call rather than kept in a field.
        return MoboConfigInstance.get().getGlobal().getBrandingConfig();
    }

    public static void tintView(View view, int color) {

        if (view == null) {
            return;
        }

        // Image views are tinted through their image and all other views through their background.
        Drawable drawable = (view instanceof ImageView) ? ((ImageView)view).getDrawable() : view.getBackground();

        // A view with no drawable is left unchanged.
        if (drawable == null) {
            return;
        }

        drawable.setTint(color);
    }
}
