package app.resources;

/**
 * Layout resource ids. Each value must equal the id the packaged resources give that name;
 * res/values/public.xml pins it there.
 */
public final class LayoutResources {
    public static final int progress_dialog = 2130968701;
}
