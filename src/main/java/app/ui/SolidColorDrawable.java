/*
 * A rectangle filled with one color, built as a three-stop gradient of that same color and given a
 * 2 px border in that color.
 */
package app.ui;

import android.graphics.drawable.GradientDrawable;

import androidx.annotation.ColorInt;

public class SolidColorDrawable extends GradientDrawable {


    public SolidColorDrawable(@ColorInt int color) {

        super(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color, color, color});
        setStroke(2, color);
        setShape(RECTANGLE);
    }
}
