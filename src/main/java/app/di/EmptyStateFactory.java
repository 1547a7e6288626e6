package app.di;

import app.lifecycle.StateHolder;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class EmptyStateFactory implements Factory<StateHolder> {
    public final AppModule module;

    public EmptyStateFactory(AppModule melvinorBaseModule) {
        this.module = melvinorBaseModule;
    }

    /**
     * Returns a new, empty StateHolder on every call. A null module makes this throw a
     * NullPointerException instead.
     */
    @Override
    public StateHolder get() {
        if (this.module != null) {
            return Preconditions.checkNotNull(new StateHolder(), "Cannot return null from a non-@Nullable @Provides method");
        }
        throw null;
    }
}
