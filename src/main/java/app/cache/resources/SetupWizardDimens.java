package app.cache.resources;

/**
 * Dimension resource ids. Each value must equal the id the packaged resources give that name;
 * res/values/public.xml pins it there.
 */
public final class SetupWizardDimens {
    public static final int setup_wiz_preferences_text_size = 2131427677;
}
