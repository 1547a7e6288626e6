/*
 * Abstract base that gives subclasses a final Android Context set once at construction.
 */
package app.permissions;

import android.content.Context;

public abstract class ContextHolder {
    public final Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
