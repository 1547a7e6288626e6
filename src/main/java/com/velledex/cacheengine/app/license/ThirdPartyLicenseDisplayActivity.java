/*
 * Loads the bundled third-party license text from the assets in a background task and appends it
 * to a text view in chunks. onResume starts the task behind a progress dialog unless text is
 * already shown. onPause dismisses the dialog, cancels the task and finishes the activity, so each
 * visit starts fresh. The task works on the activity's text view and progress dialog.
 */
package com.velledex.cacheengine.app.license;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;
import android.widget.Toast;

import app.cache.resources.ViewIds;
import app.cache.resources.LayoutRes;
import app.cache.resources.SetupWizardStrings;
import app.core.ui.settings.license.LicenseDisplayRunnable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Displays the licenses of third-party components used by the app.
 */
public class ThirdPartyLicenseDisplayActivity extends Activity {
	public TextView licenseText;
	public AsyncTask<Void, Void, List<String>> loadTask;
	public ProgressDialog progressDialog;

	/**
	 * Nulls the field after dismissing, so repeated calls from onPause and onCancelled do nothing
	 * more.
	 */
	public void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.third_party_licenses);
		licenseText = (TextView) findViewById(ViewIds.third_party_licenses_text);
	}

	@Override
	public void onPause() {
		super.onPause();
		dismissProgressDialog();
		loadTask.cancel(true);
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (licenseText != null && licenseText.getText().length() > 0) {
			// The text is already loaded.
			return;
		}

		if (loadTask != null) {
			if (!loadTask.isCancelled()) {
				loadTask.cancel(true);
			}
		} else {
			loadTask = new LicenseLoadTask();
		}
		progressDialog = ProgressDialog.show(ThirdPartyLicenseDisplayActivity.this, "", 
			     getString(SetupWizardStrings.loading_please_wait), true);
        loadTask.execute();
	}

	public class LicenseLoadTask extends AsyncTask<Void, Void, List<String>> {
		public final ThirdPartyLicenseDisplayActivity activity = ThirdPartyLicenseDisplayActivity.this;

		@Override
		public List<String> doInBackground(Void... args) {
			final StringBuilder sb = new StringBuilder();
			final List<String> lineBuffers = new ArrayList<String>();
			try {
				final Scanner sc = new Scanner(getAssets().open("LICENSE-3rdParty.txt")).useDelimiter("|\r\n|");
				int i = 0;
				while (sc.hasNext()) {
					sb.append(sc.next());

					// Tokens are concatenated into a buffer that is flushed to the list once the
					// counter exceeds 300. Because the check comes before the increment, the first
					// chunk holds 302 tokens and each later full chunk holds 301.
					if (i > 300) {
						lineBuffers.add(sb.toString());
						sb.setLength(0);
						i = 0;
					}
					i++;
				}

				// Flushes the remainder so that a final partial chunk is not lost.
				if (sb.length() > 0) {
					lineBuffers.add(sb.toString());
					sb.setLength(0);
				}
			} catch (IOException e1) {
				Toast.makeText(getApplicationContext(), SetupWizardStrings.error_toast_message, Toast.LENGTH_SHORT)
					.show();
				finish();
			}
			return lineBuffers;
		}

		@Override
		public void onCancelled() {
			ThirdPartyLicenseDisplayActivity.this.dismissProgressDialog();
			super.onCancelled();
		}

		@Override
		public void onPostExecute(List<String> result) {
			// The full text is built by appending chunk by chunk on the UI thread. onResume checks
			// for a non-empty view to skip reloading.
			for (String text : result) {
				licenseText.append(text);
			}
			
			
			// Posts LicenseDisplayRunnable, given this task, to a handler on the calling thread to
			// run 7000 ms later.
			new Handler().postDelayed(new LicenseDisplayRunnable(this), 7000);
		}

	}

}
