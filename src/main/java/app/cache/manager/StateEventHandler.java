/*
 * Guava EventBus subscriber for PromptRecord events. The final onEvent passes each event to the
 * subclass's handleEvent.
 */
package app.cache.manager;

import app.preferences.PromptRecord;

public abstract class StateEventHandler {
    public abstract void handleEvent(PromptRecord promptRecord);

    @com.google.common.eventbus.Subscribe
    public final void onEvent(PromptRecord promptRecord) {
        handleEvent(promptRecord);
    }
}
