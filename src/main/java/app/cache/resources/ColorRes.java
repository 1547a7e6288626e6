package app.cache.resources;

/**
 * Colour resource ids. Each value must equal the id the packaged resources give that name;
 * res/values/public.xml pins it there.
 */
public final class ColorRes {
    public static final int dark_gray = 2131558521;
    public static final int feature_disabled = 2131558523;
    public static final int feature_enabled = 2131558522;
}
