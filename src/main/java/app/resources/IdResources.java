package app.resources;

/**
 * View ids of the progress dialog. Each value must equal the id the packaged resources give that name;
 * res/values/public.xml pins it there.
 */
public final class IdResources {
    public static final int pb = 2131361843;
    public static final int progress_text = 2131361844;
}
