package app.sdk.resources;

/**
 * Colour resources of the SDK screens.
 */
public final class Colors {
    public static final int asdk_toolbar_color = app.R.color.asdk_toolbar_color;
}
