package app.core.common;

/**
 * Build-time switches; this is a release build.
 */
public final class BuildFlags {

    public static final boolean DEBUG = false;

    private BuildFlags() {
    }
}
