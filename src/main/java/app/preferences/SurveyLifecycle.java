/*
 * Declares start, stop and refresh operations and a check whether a survey is due.
 */
package app.preferences;

public interface SurveyLifecycle {
    void start();

    void stop();

    void refresh();

    boolean isSurveyDue();
}
