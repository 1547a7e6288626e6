package app.cache.resources;

/**
 * Style resource ids of the dialog themes. Each value must equal the id the packaged resources give that name;
 * res/values/public.xml pins it there.
 */
public final class DialogThemeResources {
    public static final int AlertDialogCustom = 2131493590;
    public static final int myDialog = 2131493589;
}
