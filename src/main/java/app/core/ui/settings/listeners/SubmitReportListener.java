/*
 * Validates and submits the support request form: it copies the four text inputs into the
 * activity's default fields, gathers an error message for each bad field, and either shows one
 * error dialog or saves name and email to preferences and starts SendRequestTask. The activity's
 * fields are shared state, so the last entered values survive even a failed submit.
 */
package app.core.ui.settings.listeners;

import android.view.View;

import com.velledex.cacheengine.app.misc.SendSupportRequestActivity;

import app.http.headers.UrlMatcher;
import app.lifecycle.NotificationOverlayManager;
import app.cache.resources.SetupWizardStrings;

import java.util.regex.Pattern;

/**
 * Submit Support Request.
 */
public class SubmitReportListener implements View.OnClickListener {
    public final SendSupportRequestActivity activity;

    public SubmitReportListener(SendSupportRequestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.defaultName = activity.nameInput.getText().toString();
        activity.defaultEmail = activity.emailInput.getText().toString();
        activity.defaultDescription =
                activity.descriptionInput.getText().toString();
        activity.defaultMoreInfo = activity.moreInfoInput.getText().toString();
        // Starting from null, each failed check appends its resource string through
        // appendResourceString; a non-null result after all checks means at least one error.
        activity.defaultMessage = null;

        // Check for correct data input
        if ((activity.defaultName.length() == 0)) {
            activity.defaultMessage =
                    SendSupportRequestActivity.appendResourceString(
                            activity, activity.defaultMessage, SetupWizardStrings.problem_name_error);
        }

        // An empty email fails here and again in the pattern check below, since the pattern needs
        // at least one character before the @, so both messages are shown.
        if ((activity.defaultEmail.length() == 0)) {
            activity.defaultMessage =
                    SendSupportRequestActivity.appendResourceString(
                            activity, activity.defaultMessage, SetupWizardStrings.problem_email_error_empty);
        }
        String email = activity.defaultEmail;
        boolean matches;
        // The e-mail pattern is compiled lazily on first use
        synchronized (UrlMatcher.class) {
            if (UrlMatcher.pattern == null) {
                UrlMatcher.pattern = Pattern.compile("^[\\w!#$%&'\u2019*+/=?`{|}~^-]+(?:\\.[\\w!#$%&'\u2019*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,}$");
            }
            matches = UrlMatcher.pattern.matcher(email.trim()).matches();
        }
        if (!matches) {
            activity.defaultMessage =
                    SendSupportRequestActivity.appendResourceString(
                            activity, activity.defaultMessage, SetupWizardStrings.problem_email_error_invalid);
        }

        if ((activity.defaultDescription.length() == 0)) {
            activity.defaultMessage =
                    SendSupportRequestActivity.appendResourceString(
                            activity, activity.defaultMessage, SetupWizardStrings.problem_desc_error);
        }

        // More info is required only for problem reports; other request kinds may leave it empty.
        if ((activity.defaultMoreInfo.length() == 0)) {
            if (activity.isProblemReport) {
                activity.defaultMessage =
                        SendSupportRequestActivity.appendResourceString(
                                activity, activity.defaultMessage, SetupWizardStrings.problem_more_info_error);
            }
        }

        // Any error stops the submit here, so nothing is stored in preferences and no request is
        // sent.
        if (activity.defaultMessage != null) {
            NotificationOverlayManager.showErrorDialog(
                    activity,
                    activity.getString(SetupWizardStrings.missing_data),
                    activity.defaultMessage,
                    SetupWizardStrings.ok,
                    false);
            return;
        }

        // User's data input was correct...
        if (SendSupportRequestActivity.LOG.isDebugEnabled()) {
            SendSupportRequestActivity.LOG.debug(
                    new StringBuilder("Send Problem report: ")
                            .append(activity.defaultName)
                            .append(" email: ")
                            .append(activity.defaultEmail)
                            .append(" Desc: ")
                            .append(activity.defaultDescription)
                            .append(" Info: ")
                            .append(activity.defaultMoreInfo)
                            .toString());
        }
        // The checkbox state is copied into attachDebugFiles for the send task to read.
        if (activity.attachCheckBox.isChecked()) {
            activity.attachDebugFiles = true;
        } else {
            activity.attachDebugFiles = false;
        }
        // Store this info for the next time the user wants to send a PR

        activity.preferences.edit().putString("problemRptName",
                        activity.defaultName)
                .commit();
        // Name and email are stored with commit, which writes synchronously, so the form can
        // prefill them next time.
        activity.preferences.edit().putString("problemRptEmail",
                        activity.defaultEmail)
                .commit();
        // A new SendRequestTask is created through the activity for each valid submit and run with
        // one empty string argument.
        activity.new SendRequestTask(activity).execute("");
    }
}
