package app.entity;

/**
 * EntityListener to be called when an entity changes state.
 */
public interface EntityListener<T> {

    /**
     * Called when an entity is added.
     *
     * @param added The object that was added
     */
    void onAdded(T added);

    /**
     * Called when an entity is removed.
     *
     * @param removed The thing that was removed
     */
    void onRemoved(T removed);

    /**
     * Called when an entity was changed.
     *
     * @param updated The thing that was changed
     */
    void onChanged(T updated);
}
