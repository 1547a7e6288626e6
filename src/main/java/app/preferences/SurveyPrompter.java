/*
 * Declares a prompt check against PreferenceService, plus shown, reset and active-state hooks.
 */
package app.preferences;

public interface SurveyPrompter {
    boolean shouldShow(PreferenceService prefs);

    void onSurveyShown();

    void reset();

    boolean isActive();
}
