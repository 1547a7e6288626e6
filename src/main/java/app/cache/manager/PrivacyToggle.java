/*
 * Declares a boolean enabled state with a matching setter and getter.
 */
package app.cache.manager;

public interface PrivacyToggle {
    void setEnabled(boolean toggle);

    boolean isEnabled();
}
