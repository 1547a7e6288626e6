package app.di;

/**
 * The texts of the subscribe or unsubscribe dialog (MelvinorSettings.buildSubscriptionText).
 * The dialog's action button is the subscribe button in one, the unsubscribe button in the other.
 */
public class SubscriptionText {
    public final String title;
    public final String message;
    public final String subscribeButtonText;
    public final String unsubscribeButtonText;
    public final String negativeButtonText;
    public final String confirmButtonText;

    public SubscriptionText(String title, String message, String buttonText, String negativeButtonText, String confirmButtonText) {
        this.title = title;
        this.message = message;
        this.subscribeButtonText = buttonText;
        this.unsubscribeButtonText = buttonText;
        this.negativeButtonText = negativeButtonText;
        this.confirmButtonText = confirmButtonText;
    }
}
