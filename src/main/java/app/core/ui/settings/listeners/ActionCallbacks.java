package app.core.ui.settings.listeners;

/**
 * This interface will implemented to handle user actions using the dialog are displayed to the user.
 */
public interface ActionCallbacks {
    /**
     * Each method maps to one popup control or dialog event.
     */
    void subscribePremium();

    void cancelSubscription();

    void onDismissed();
}
