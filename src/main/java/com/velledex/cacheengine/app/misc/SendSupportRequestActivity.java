/*
 * Shows a form for either a problem report or a CCPA request and sends it through the inner
 * SendRequestTask. onCreate picks the mode: a CCPA request if the launching intent carries an
 * "action" extra, otherwise a problem report. It then injects dependencies, binds the views, and
 * fills the fields from the remote ProblemReportConfig or from the intent's "description" extra,
 * falling back to the saved name and email. The default* fields and attachDebugFiles are state
 * shared with the task, which reads them to build ReportParams and then either broadcasts them to
 * the service or posts them directly. onPostExecute reports the outcome through
 * ProblemReportChecker, and onResume asks it to check the last saved result.
 */
package com.velledex.cacheengine.app.misc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.cacheengine.ProblemReportChecker;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.ProblemReportConfig;
import com.velledex.manager.SupportRequestDialog;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;

import app.agent.CacheStore;
import app.agent.ProblemReportSender;
import app.agent.ReportFileProvider;
import agent.accounts.AccountManager;
import agent.accounts.PreferencesManager;
import app.client.MailStore;
import app.client.MessageTable;
import app.client.ResourceStatisticReader;
import app.client.Repositories;
import app.client.SchemaAccessorApi;
import app.client.SchemaTable;
import app.client.Sync;
import app.entity.StorageService;
import app.di.AppSubcomponent;
import app.di.CacheStatsReport;
import app.di.DirectoryReaderFactoryImpl;
import app.cache.manager.ClientControl;
import app.core.ui.settings.listeners.FinishActivityListener;
import app.core.ui.settings.listeners.SubmitReportListener;
import app.core.ui.settings.listeners.TermsClickableSpan;
import data.node.JsonParser;
import app.lifecycle.NotificationOverlayManager;
import app.network.captiveprobe.ProxyServer;
import app.preferences.DataUsageStatsGatherer;
import app.preferences.PreferenceService;
import app.cache.resources.LayoutRes;
import app.cache.resources.SetupWizardStrings;
import app.cache.resources.ViewIds;
import app.preferences.StringUtils;

import java.io.File;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Activity for sending a problem report or CCPA request.
 */
public class SendSupportRequestActivity extends AppCompatActivity {
	public static final Logger LOG = MoboLogger.INSTANCE.getLogger(SendSupportRequestActivity.class.getSimpleName());

	public EditText nameInput;
	public EditText emailInput;
	public EditText descriptionInput;
	public EditText moreInfoInput;
	public CheckBox attachCheckBox;
	public Button submitButton;
	public Button cancelButton;
	public TextView footerView;
	/**
	 * Private "MoboPrefs" store holding the last name and email under "problemRptName" and
	 * "problemRptEmail".
	 */
	public SharedPreferences preferences;

	/**
	 * These fields are null until onCreate runs the AppSubcomponent injection.
	 */
	@Inject public Repositories reportDataProvider;
	@Inject public SchemaAccessorApi settingsProvider;
	@Inject public StorageService accountProvider;
	@Inject public ProxyServer serviceHelper;
	@Inject public PreferenceService preferenceStore;
	@Inject public CacheStore diagnosticsProvider;
	@Inject public ReportFileProvider reportZipper;
	@Inject public ClientControl trafficStateProvider;
	@Inject public JsonParser serializer;

	/**
	 * Values placed into the form and later copied into ReportParams by SendRequestTask; null
	 * means no value, so the field shows a hint instead.
	 */
	public String defaultName = null;
	public String defaultEmail = null;
	public String defaultDescription = null;
	public String defaultMoreInfo = null;
	public String defaultMessage = null;
	/**
	 * When true, the task builds a debug zip; it is set to false if zip creation fails.
	 */
	public boolean attachDebugFiles = true;

	/**
	 * Set to false in onCreate once an "action" extra is seen; it selects the title, progress
	 * text, moreInfo value and error log wording.
	 */
	public boolean isProblemReport = true;
	/**
	 * Created by the SendRequestTask constructor, shown in onPreExecute and dismissed in
	 * onPostExecute.
	 */
	public ProgressDialog progressDialog = null;

	/**
	 * Returns the resource string on its own when text is null; otherwise it is appended on a new
	 * line, e.g. "a" plus resource "b" gives "a\nb".
	 */
	public static String appendResourceString(SendSupportRequestActivity sendSupportRequestActivity, String text, int resourceId) {
		String resourceString = sendSupportRequestActivity.getString(resourceId);
		if (text != null) {
			resourceString = text + "\n" + resourceString;
		}
		return resourceString;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((AppSubcomponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(getApplicationContext()).getComponent()).injectSendSupportRequestActivity(this);
		setContentView(LayoutRes.activity_support_request);
		// Touching anywhere on the root layout hides the soft keyboard; returning false leaves the
		// touch unconsumed so other handlers still get it.
		findViewById(ViewIds.SupportRequestLayout).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Activity activity = SendSupportRequestActivity.this;
				Logger logger = LOG;
				InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (activity.getCurrentFocus() != null) {
					inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
				}
				return false;
			}
		});
		// Missing extras or a missing "action" string both mean a problem report; the global
		// ProblemReportChecker flag is set to match.
		if (getIntent().getExtras() == null || getIntent().getExtras().getString("action") == null) {
			//is problem report
			ProblemReportChecker.INSTANCE.isReportingProblem = true;
		} else {
			//is CCPA request
			LOG.warn("PR: extra action: {}", getIntent().getExtras().getString("action"));
			isProblemReport = false;
			ProblemReportChecker.INSTANCE.isReportingProblem = false;
		}

		this.submitButton = (Button) findViewById(ViewIds.btnSubmit);
		this.cancelButton = (Button) findViewById(ViewIds.btnCancel);
		this.nameInput = (EditText) findViewById(ViewIds.editName);
		this.emailInput = (EditText) findViewById(ViewIds.editEmail);
		this.descriptionInput = (EditText) findViewById(ViewIds.editDescription);
		this.moreInfoInput = (EditText) findViewById(ViewIds.editMoreInfo);
		this.attachCheckBox = (CheckBox) findViewById(ViewIds.chkAttachExtra);
		this.footerView = (TextView) findViewById(ViewIds.checkBoxFooter);

		// Name and email start from the saved values; in problem-report mode a present config
		// field replaces them, and prefs are read again only if that gave null.
		preferences = getSharedPreferences("MoboPrefs", MODE_PRIVATE);
		defaultName = preferences.getString("problemRptName", null);
		defaultEmail = preferences.getString("problemRptEmail", null);

		if (isProblemReport) {
			ProblemReportConfig problemReportConfig = MoboConfigInstance.get().getGlobal().getProblemReportConfig();
			// Each colour is applied only when its hex string is non-empty; Color.parseColor
			// throws IllegalArgumentException on a string it cannot parse.
			if (!StringUtils.isEmpty(problemReportConfig.getSubmitButtonHex())) {
				submitButton.setBackgroundColor(Color.parseColor(problemReportConfig.getSubmitButtonHex()));
			}
			if (!StringUtils.isEmpty(problemReportConfig.getSubmitButtonTextHex())) {
				submitButton.setTextColor(Color.parseColor(problemReportConfig.getSubmitButtonTextHex()));
			}
			if (!StringUtils.isEmpty(problemReportConfig.getCancelButtonHex())) {
				cancelButton.setBackgroundColor(Color.parseColor(problemReportConfig.getCancelButtonHex()));
			}
			if (!StringUtils.isEmpty(problemReportConfig.getCancelButtonTextHex())) {
				cancelButton.setTextColor(Color.parseColor(problemReportConfig.getCancelButtonTextHex()));
			}

			ProblemReportConfig.ProblemReportFieldConfig nameField = problemReportConfig.getNameField();
			if (nameField != null) {
				defaultName = nameField.getDefaultValue();
				// Visibility is applied to both the input and its label view, so hiding a field
				// hides both.
				nameInput.setVisibility(nameField.isShow() ? View.VISIBLE : View.GONE);
				findViewById(ViewIds.viewName).setVisibility(nameField.isShow() ? View.VISIBLE : View.GONE);
			}

			if (defaultName == null) {
				defaultName = preferences.getString("problemRptName", null);
			}

			ProblemReportConfig.ProblemReportFieldConfig emailField = problemReportConfig.getEmailField();
			if (emailField != null) {
				defaultEmail = emailField.getDefaultValue();
				emailInput.setVisibility(emailField.isShow() ? View.VISIBLE : View.GONE);
				findViewById(ViewIds.viewEmail).setVisibility(emailField.isShow() ? View.VISIBLE : View.GONE);
			}

			if (defaultEmail == null) {
				defaultEmail = preferences.getString("problemRptEmail", null);
			}

			ProblemReportConfig.ProblemReportFieldConfig descriptioField = problemReportConfig.getDescriptionField();
			if (descriptioField != null) {
				defaultDescription = descriptioField.getDefaultValue();
				descriptionInput.setVisibility(descriptioField.isShow() ? View.VISIBLE : View.GONE);
				findViewById(ViewIds.viewDescription).setVisibility(descriptioField.isShow() ? View.VISIBLE : View.GONE);
			}
			ProblemReportConfig.ProblemReportFieldConfig moreInfoField = problemReportConfig.getBodyField();
			if (moreInfoField != null) {
				defaultMoreInfo = moreInfoField.getDefaultValue();
				moreInfoInput.setVisibility(moreInfoField.isShow() ? View.VISIBLE : View.GONE);
				findViewById(ViewIds.viewMoreInfo).setVisibility(moreInfoField.isShow() ? View.VISIBLE : View.GONE);
			}

			ProblemReportConfig.ProblemReportFieldConfig attachmentLabelField = problemReportConfig.getAttachmentLabelField();
			if (attachmentLabelField != null) {
				this.attachCheckBox.setText(attachmentLabelField.getDefaultValue());
				this.attachCheckBox.setVisibility(attachmentLabelField.isShow() ? View.VISIBLE : View.GONE);
				findViewById(ViewIds.chkAttachExtra).setVisibility(attachmentLabelField.isShow() ? View.VISIBLE : View.GONE);
			}

			ProblemReportConfig.ProblemReportFieldConfig attachmentFooter = problemReportConfig.getAttachmentFooterField();
			if (attachmentFooter != null) {
				// An empty footer value leaves the footer view as the layout defines it.
				if (StringUtils.isEmpty(attachmentFooter.getDefaultValue())) {
					//don't do anything
				} else {
					String footerString = attachmentFooter.getDefaultValue();
					Spanned spanText;
					String fullLinkString = getResources().getString(SetupWizardStrings.license_terms_conditions_policy);
					// The index is taken in the rendered text, not the HTML markup, because span
					// offsets refer to rendered characters; for rendered text "See Terms" and
					// phrase "Terms", the index is 4 and the span covers 4 to 9.
					int startLinkIndex = (Html.fromHtml(footerString)).toString().indexOf(fullLinkString);


					// The cast assumes Html.fromHtml returns a SpannableStringBuilder, which is
					// what lets setSpan be called on it.
					SpannableStringBuilder stringBuilderSpanText = (SpannableStringBuilder) Html.fromHtml(footerString);

					ClickableSpan clickableSpan;
					if (startLinkIndex != -1) {
						clickableSpan = new TermsClickableSpan(this);
						stringBuilderSpanText.setSpan(
								clickableSpan,
								startLinkIndex,
								startLinkIndex + fullLinkString.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

						// A ClickableSpan receives taps only when the TextView uses
						// LinkMovementMethod, so this is set only when a span was added.
						footerView.setMovementMethod(LinkMovementMethod.getInstance());
					}

					spanText = stringBuilderSpanText;

					footerView.setText(spanText);
					footerView.setVisibility(attachmentFooter.isShow() ? View.VISIBLE : View.GONE);
					findViewById(ViewIds.checkBoxFooter).setVisibility(attachmentFooter.isShow() ? View.VISIBLE : View.GONE);
				}
			}

			// Description and more-info have no stored fallback; without a config default they
			// show a hint.
			if (defaultDescription != null) {
				descriptionInput.setText(defaultDescription);
			} else {
				descriptionInput.setHint(SetupWizardStrings.hint_problem_desc);
			}

			if (defaultMoreInfo != null) {
				moreInfoInput.setText(defaultMoreInfo);
			} else {
				moreInfoInput.setHint(SetupWizardStrings.hint_problem_more_info);
			}
		} else {
			// CCPA branch: the more-info label and input are hidden and the title changes.
			setTitle(getString(SetupWizardStrings.ccpa_request_toolbar_title));
			((TextView) findViewById(ViewIds.viewMoreInfo)).setVisibility(View.GONE);

			// getExtras() is non-null here because this branch runs only when extras held an
			// "action" string.
			String details = getIntent().getExtras().getString("description");
			moreInfoInput.setVisibility(View.GONE);

			if (details != null && !details.isEmpty()) {
				// The supplied description is shown disabled, with the text forced to black in
				// place of the disabled colour.
				descriptionInput.setText(details);
				descriptionInput.setEnabled(false);
				descriptionInput.setTextColor(Color.BLACK);
			}
			// This later INVISIBLE call overrides the earlier GONE, so the input keeps its layout
			// space.
			moreInfoInput.setVisibility(View.INVISIBLE);
			// In CCPA mode the checkbox is forced on and hidden, so the user cannot change it.
			this.attachCheckBox = (CheckBox) findViewById(ViewIds.chkAttachExtra);
			this.attachCheckBox.setChecked(true);
			this.attachCheckBox.setVisibility(View.GONE);
		}

		// This runs in both modes; a null default shows the hint.
		if (defaultName != null) {
			nameInput.setText(defaultName);
		} else {
			nameInput.setHint(SetupWizardStrings.hint_problem_name);
		}

		if (defaultEmail != null) {
			emailInput.setText(defaultEmail);
		} else {
			emailInput.setHint(SetupWizardStrings.hint_problem_email);
		}

		submitButton.setOnClickListener(new SubmitReportListener(this));

		cancelButton.setOnClickListener(new FinishActivityListener(this));
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so a result saved while the activity was away, such as INPROGRESS,
		// is checked on return.
		ProblemReportChecker.INSTANCE.checkLastResult(this, preferenceStore);
	}

	/**
	 * Inner task that reads and writes the outer activity's fields, so it must be created from
	 * this activity.
	 */
	public class SendRequestTask extends AsyncTask<String, Object, SupportRequestDialog.PostResult> {

		public final Activity activity;

		public SendRequestTask(Activity activity) {
			this.activity = activity;
			// Creating the dialog here replaces any earlier one stored in the outer field.
			progressDialog = new ProgressDialog(activity);
		}

		@Override
		public void onPreExecute() {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Show progress dialog");
			}

			if (isProblemReport) {
				progressDialog.setMessage(getString(SetupWizardStrings.sending_problem_report));
			} else {
				progressDialog.setMessage(getString(SetupWizardStrings.ccpa_sending));
			}

			progressDialog.show();
		}

		@Override
		public SupportRequestDialog.PostResult doInBackground(String... params) {

			// The report is built from the default* fields, not from the views, so it sends what
			// those fields hold when the task runs.
			ProblemReportSender.ReportParams reportParams = new ProblemReportSender.ReportParams();
			reportParams.userName = defaultName;
			reportParams.email = defaultEmail;
			reportParams.description = defaultDescription;
			reportParams.moreInfo = defaultMoreInfo;
			if (!isProblemReport) {
				// CCPA requests always send this fixed moreInfo text, whatever defaultMoreInfo
				// holds.
				reportParams.moreInfo = "CCPA Request moreinfo";
			}

			if (attachDebugFiles) {
				AccountManager accounts = null;
				PreferencesManager prefs = null;

				// If either getter throws IllegalStateException, the managers not yet fetched stay
				// null and the report still goes ahead; a failure in the first getter also skips
				// the second.
				try {
					accounts = accountProvider.getAccountManager();
					prefs = accountProvider.getPreferencesManager();
				} catch (IllegalStateException ise) {
					// managers unavailable; continue without them
				}

				// The statistics dump runs only with debug logging on and writes cfStats.txt into
				// USER_DIR/logs before the zip is created.
				if (LOG.isDebugEnabled()) {
					MailStore addressTable = reportDataProvider.getUserStatistics();
					MailStore mailTable = reportDataProvider.getMonthlyStatistics();
					MessageTable folderTable = reportDataProvider.getDomainStatistics();
					ResourceStatisticReader messagePartTable = reportDataProvider.getResourceStatistics();
					Sync threadTable = reportDataProvider.getResponseHashes();
					SchemaTable settingsTable = settingsProvider.getSchemaTable();
					DirectoryReaderFactoryImpl readerFactory = new DirectoryReaderFactoryImpl();
					CacheStatsReport statsCollector = new CacheStatsReport(addressTable, mailTable, folderTable, messagePartTable, threadTable, settingsTable,
							prefs, accounts, readerFactory, preferenceStore, SendSupportRequestActivity.this, diagnosticsProvider);
					File logsDir = new File(MoboPaths.USER_DIR.getValue() + "/logs");
					List<String> statsReport = statsCollector.buildStatsReport(SendSupportRequestActivity.this, serviceHelper, LOG);
					DataUsageStatsGatherer.exportReport(logsDir, "cfStats.txt", statsReport, LOG);
				}

				// A null file means the zip failed: the error is logged, a dialog is shown only
				// for problem reports, and attachDebugFiles is cleared so later runs skip
				// attachments.
				File file = ProblemReportSender.createErrorZipFile(accountProvider, reportZipper, preferenceStore);

				if (file != null) {
					reportParams.errorZip = file;
				} else {
					LOG.error("Error creating Problem Report Zip File!");
					if (isProblemReport) {
						LOG.error("Error creating Problem Report Zip File!");
						NotificationOverlayManager.showErrorDialog(activity, "Creating Problem Report Zip File", "Unable to attach debugging files.",
								SetupWizardStrings.ok, false);
					}
					attachDebugFiles = false;
				}
			}

			// Owner and agent GUIDs are read from preferences and used only by the direct post.
			String ownerGUID = preferenceStore.getString(MelvinorPreference.MMC_OWNER_GUID);
			String agentGUID = preferenceStore.getString(MelvinorPreference.MMC_AGENT_GUID);

			SupportRequestDialog.PostResult retVal = null;

			// While traffic redirection is STARTED, the params are serialized to JSON and
			// broadcast as command 512, and the result is ASYNC without waiting for a reply.
			if (trafficStateProvider.getRedirectState() == NetworkTrafficRedirectingState.STARTED) {
				Intent intent = new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 512).putExtra(
						"string", serializer.toJson(reportParams));

				app.account.match.AccountMatcher.sendBroadcast(SendSupportRequestActivity.this.getApplicationContext(), intent);
				retVal = SupportRequestDialog.PostResult.ASYNC;
			} else {
				try {
					// Any Throwable is caught and logged, leaving retVal null; that null is then
					// passed to onPostExecute.
					retVal = ProblemReportSender.postReport(reportParams, ownerGUID, agentGUID, preferenceStore, null, null, true);
				} catch (Throwable err) {
					if (isProblemReport) {
						LOG.error("Error sending problem report", err);
					} else {
						LOG.error("Error sending CCPA request", err);
					}
				}
			}

			return retVal;
		}

		@Override
		public void onPostExecute(SupportRequestDialog.PostResult result) {

			// Runs on the main thread; the completion dialog receives the result even when it is
			// null.
			progressDialog.dismiss();
			ProblemReportChecker.INSTANCE.showCompletionDialog(activity, result, true);

			// SUCCESS needs nothing more; ASYNC is stored as INPROGRESS so a later onResume check
			// can follow it up.
			if (result == SupportRequestDialog.PostResult.SUCCESS || result == SupportRequestDialog.PostResult.ASYNC) {

				/*
				 * The report was handed off to the service, so record it as in progress.
				 */
				if (result == SupportRequestDialog.PostResult.ASYNC) {
					ProblemReportChecker.INSTANCE.saveLastResult(SupportRequestDialog.PostResult.INPROGRESS);
				}
			}
		}
	}
}
