/*
 * Collects a problem report (name, email, description and more info) from a form and posts it in
 * the background. onCreate injects store, fills each field from its configured default, falls back
 * to saved shared preferences for name and email, and hides fields the config marks as not shown.
 * The submit listener copies the inputs into the shared report fields and checks that visible
 * fields are not empty. If they pass, it saves name and email and starts SubmitReportTask, which
 * reads those fields and store off the UI thread and then shows a success or failure dialog.
 */
package com.melvinor.welviza.preload;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.melvinor.boost.valrovo.R;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.ProblemReportConfig;
import com.velledex.manager.SupportRequestDialog;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.cache.di.NoOpDialogClickListener;
import app.cache.di.PreloadComponent;
import app.agent.ProblemReportSender;
import app.lifecycle.ProblemReportCollector;
import app.preferences.PreferenceService;

import java.io.File;

import javax.inject.Inject;

import org.slf4j.Logger;

public class SendSupportRequestActivity extends Activity {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(SendSupportRequestActivity.class.getName());

    /**
     * Report fields are first set from config defaults or preferences in onCreate, then
     * overwritten from the inputs by the submit listener, and read by SubmitReportTask on its
     * background thread.
     */
    public String reportName = null;
    public String reportEmail = null;
    public String reportDescription = null;
    public String reportMoreInfo = null;

    /**
     * Reset to null on each submit; a non-null value means at least one visible field was empty.
     */
    public String errorMessage = null;

    public Button submitButton, cancelButton;
    public EditText nameInput, emailInput, descriptionInput, moreInfoInput;
    /**
     * Backs the "MoboPrefs" private file, where the last submitted name and email are kept under
     * problemRptName and problemRptEmail so the next opening pre-fills them.
     */
    public SharedPreferences prefs;

    /**
     * Filled by the injection in onCreate; SubmitReportTask reads the owner and agent GUIDs from
     * it and passes it to postReport, so the task must not run before injection.
     */
    @Inject
    public PreferenceService store;

    /**
     * onPreExecute shows the progress dialog on the UI thread, doInBackground posts the report,
     * and onPostExecute dismisses the dialog and shows the outcome. An AsyncTask runs only once,
     * so every submit builds a new instance.
     */
    public class SubmitReportTask extends AsyncTask<String, Void, SupportRequestDialog.PostResult> {
        public final ProgressDialog progressDialog;
        public final Activity activity;

        public SubmitReportTask(Activity activity) {
            this.activity = activity;
            this.progressDialog = new ProgressDialog(activity);
        }

        @Override
        public SupportRequestDialog.PostResult doInBackground(String... strings) {
            ProblemReportSender.ReportParams params = new ProblemReportSender.ReportParams();
            params.userName = reportName;
            params.email = reportEmail;
            params.description = reportDescription;
            params.moreInfo = reportMoreInfo;

            String mmcOwnerGuid = store.getString(MelvinorPreference.MMC_OWNER_GUID);
            String mmcAgentGuid = store.getString(MelvinorPreference.MMC_AGENT_GUID);

            SupportRequestDialog.PostResult postResult = null;
            // Catching Throwable means any failure in posting, errors included, leaves postResult
            // null, which onPostExecute reports as a failure.
            try {
                postResult = ProblemReportSender.postReport(params, mmcOwnerGuid, mmcAgentGuid, store, null, null, true);
            } catch (Throwable t) {
                logger.error("Error sending problem report", t);
            }

            return (postResult != null) ? postResult : null;
        }

        @Override
        public void onPostExecute(SupportRequestDialog.PostResult result) {
            // The dialog is dismissed only if still showing, so the dismiss call is skipped when
            // it was already closed.
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }

            // Only SUCCESS counts as sent; null or any other PostResult falls into the failure
            // message.
            if (result != null && result.equals(SupportRequestDialog.PostResult.SUCCESS)) {

                showReportResult(this.activity, "Submit Problem Report", "Your problem has been reported. Thank you.");

            } else {

                StringBuilder builder = new StringBuilder().append("Unable to send support request.")
                        .append("\nNOTE:\n" + "Alternatively, you can email a problem description to: ")
                        .append("support@vendor.example");

                // The debugging data path is added only when that file exists as a regular file,
                // so the message never names a file that is not there.
                File errorLogZipFile = ProblemReportCollector.errorZipFile;
                if (errorLogZipFile.isFile()) {
                    builder.append("\n(please attach debugging data at: ").append(errorLogZipFile.getAbsolutePath()).append(")");
                }

                showReportResult(this.activity, "Submit Problem Report", builder.toString());
            }
        }

        @Override
        public void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the progress dialog is up while the
            // post is in flight.
            if (logger.isDebugEnabled()) logger.debug("Show progress dialog");
            this.progressDialog.setMessage("Sending Problem Report...");
            this.progressDialog.show();
        }
    }

    /**
     * Joins messages with a newline, with none before the first. Example: null plus "Please enter
     * your name." gives that text alone; adding "Please enter an email address" gives "Please
     * enter your name.\nPlease enter an email address".
     */
    public static String appendMessage(SendSupportRequestActivity activity, String aggMsg, String newMsg) {
        return (aggMsg != null) ? aggMsg + "\n" + newMsg : newMsg;
    }

    /**
     * Static so the task can call it with the activity it holds. The message is rendered through
     * Html.fromHtml, the dialog cannot be cancelled, and its OK button only logs; an empty title
     * leaves the dialog untitled.
     */
    public static void showReportResult(Activity activity, String title, String msg) {

        // show info screen to user with results of sending the report.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(Html.fromHtml(msg))
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        logger.warn("Problem report sent");
                    }
                });

        if (!title.isEmpty()) {
            builder.setTitle(title);
        }

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below. The injection that follows
        // fills store, which SubmitReportTask depends on.
        setContentView(R.layout.activity_support_request);

        ((PreloadComponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(this.getApplicationContext()).getComponent()).injectSupportRequest(this);

        final SendSupportRequestActivity selfActivity = this;

        // Tapping the layout outside the inputs hides the soft keyboard.
        findViewById(R.id.SupportRequestLayout).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Hide the keyboard
                InputMethodManager imm = (InputMethodManager) selfActivity.getSystemService(INPUT_METHOD_SERVICE);
                // getCurrentFocus() is null when no view has focus, so the keyboard is hidden only
                // when a view has focus. Returning false lets the touch pass on to other handlers.
                View focused = selfActivity.getCurrentFocus();
                if (focused != null) {
                    imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                }
                return false;
            }
        });

        submitButton = (Button) findViewById(R.id.btnSubmit);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        nameInput = (EditText) findViewById(R.id.editName);
        emailInput = (EditText) findViewById(R.id.editEmail);
        descriptionInput = (EditText) findViewById(R.id.editDescription);
        moreInfoInput = (EditText) findViewById(R.id.editMoreInfo);

        // retrieve the configured fields for the problem report
        ProblemReportConfig problemReport = MoboConfigInstance.get().getGlobal().getProblemReportConfig();

        // Opened here so the name and email fallbacks below can read the saved values.
        prefs = getSharedPreferences("MoboPrefs",
                MODE_PRIVATE);
        ProblemReportConfig.ProblemReportFieldConfig fieldConfig;

        // check to see which fields you might want to show....
        fieldConfig = problemReport.getNameField();
        // A configured default replaces the field value and the config decides visibility. With no
        // field config, the layout's visibility stays and reportName stays null.
        if (fieldConfig != null) {
            reportName = fieldConfig.getDefaultValue();
            nameInput.setVisibility(fieldConfig.isShow() ? View.VISIBLE : View.GONE);
            findViewById(R.id.viewName).setVisibility(fieldConfig.isShow() ? View.VISIBLE : View.GONE);
        }

        // The saved name is used only when config gave no value. For example, with no name field
        // configured and a name saved by an earlier submit, that name is pre-filled.
        if (reportName == null) {
            reportName = prefs.getString("problemRptName", null);
        }

        fieldConfig = problemReport.getEmailField();
        if (fieldConfig != null) {
            reportEmail = fieldConfig.getDefaultValue();
            emailInput.setVisibility(fieldConfig.isShow() ? View.VISIBLE : View.GONE);
            findViewById(R.id.viewEmail).setVisibility(fieldConfig.isShow() ? View.VISIBLE : View.GONE);
        }

        if (reportEmail == null) {
            reportEmail = prefs.getString("problemRptEmail", null);
        }

        // check to see which fields you might want to show....
        fieldConfig = problemReport.getDescriptionField();
        // Description and more info have no preference fallback, so they start empty unless config
        // supplies a default.
        if (fieldConfig != null) {
            reportDescription = fieldConfig.getDefaultValue();
            descriptionInput.setVisibility(fieldConfig.isShow() ? View.VISIBLE : View.GONE);
            findViewById(R.id.viewDescription).setVisibility(fieldConfig.isShow() ? View.VISIBLE : View.GONE);
        }

        // The body field config drives the more-info input and its label.
        fieldConfig = problemReport.getBodyField();
        if (fieldConfig != null) {
            reportMoreInfo = fieldConfig.getDefaultValue();
            moreInfoInput.setVisibility(fieldConfig.isShow() ? View.VISIBLE : View.GONE);
            findViewById(R.id.viewMoreInfo).setVisibility(fieldConfig.isShow() ? View.VISIBLE : View.GONE);
        }

        // A known value is put into the input; otherwise the hint resource is set instead.
        if (reportName != null) {
            nameInput.setText(reportName);
        } else {
            nameInput.setHint(R.string.hint_problem_name);
        }
        if (reportEmail != null) {
            emailInput.setText(reportEmail);
        } else {
            emailInput.setHint(R.string.hint_problem_email);
        }
        if (reportDescription != null) {
            descriptionInput.setText(reportDescription);
        } else {
            descriptionInput.setHint(R.string.hint_problem_desc);
        }
        if (reportMoreInfo != null) {
            moreInfoInput.setText(reportMoreInfo);
        } else {
            moreInfoInput.setHint(R.string.hint_problem_more_info);
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Hidden fields are still read here, but only visible fields are checked for empty
                // values below, so a hidden field never blocks sending.
                reportName = nameInput.getText().toString();
                reportEmail = emailInput.getText().toString();
                reportDescription = descriptionInput.getText().toString();
                reportMoreInfo = moreInfoInput.getText().toString();

                errorMessage = null;

                // Messages are collected in the order name, email, description, more info, so the
                // user sees all missing fields at once.
                if (reportName.length() == 0 && nameInput.getVisibility() == View.VISIBLE) {
                    errorMessage = appendMessage(SendSupportRequestActivity.this, errorMessage, "Please enter your name.");
                }
                if (reportEmail.length() == 0 && emailInput.getVisibility() == View.VISIBLE) {
                    errorMessage = appendMessage(SendSupportRequestActivity.this, errorMessage, "Please enter an email address");
                }
                if (reportDescription.length() == 0 && descriptionInput.getVisibility() == View.VISIBLE) {
                    errorMessage = appendMessage(SendSupportRequestActivity.this, errorMessage, "Please enter description.");
                }
                if (reportMoreInfo.length() == 0 && moreInfoInput.getVisibility() == View.VISIBLE) {
                    errorMessage = appendMessage(SendSupportRequestActivity.this, errorMessage,
                            "Please provide detailed information about the problem,\n" +
                                    " so that we can diagnose the cause."
                    );
                }

                // Any missing visible field shows a non-cancellable dialog whose OK only dismisses
                // it, and nothing is sent.
                if (errorMessage != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SendSupportRequestActivity.this);
                    builder.setTitle("Missing data");
                    builder.setIcon(android.R.drawable.stat_notify_error);
                    builder.setMessage(errorMessage);
                    builder.setCancelable(false);
                    builder.setPositiveButton(
                            getString(android.R.string.ok),
                            new NoOpDialogClickListener()
                    );

                    AlertDialog alert = builder.create();
                    alert.show();
                } else {

                    if (logger.isDebugEnabled())
                        logger.debug("Send Problem report: " + reportName + " email: "
                                + reportEmail + " Desc: " + reportDescription + " Info: " + reportMoreInfo);

                    // Name and email are saved before sending, so they are pre-filled next time
                    // even if the post fails.
                    prefs.edit().putString("problemRptName", reportName).commit();
                    prefs.edit().putString("problemRptEmail", reportEmail).commit();

                    // The "" argument is ignored by doInBackground.
                    new SubmitReportTask(SendSupportRequestActivity.this).execute("");
                }
            }
        });

        // Cancel closes the screen without saving or sending anything.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SendSupportRequestActivity.this.finish();
            }
        });


    }


}
