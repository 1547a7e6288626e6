/*
 * Asks the user to confirm clearing data and, through an inner background task, records a
 * cache-clear flag in the preferences, then reports the outcome and closes. onCreate injects the
 * preference service and shows a non-cancelable yes/no dialog whose buttons are handled by
 * ClearSpaceListener and CloseActivityListener. ClearDataTask reads the enclosing activity's
 * injected prefs, so it relies on that injection having run.
 */
package com.velledex.cacheengine.app.misc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.utilities.MelvinorPreference;

import app.preferences.PreferenceService;
import app.core.ui.settings.listeners.ClearSpaceListener;
import app.core.ui.settings.listeners.CloseActivityListener;
import app.di.AppSubcomponent;
import app.cache.resources.LayoutRes;
import app.cache.resources.SetupWizardStrings;
import app.cache.resources.DialogThemeResources;

import javax.inject.Inject;

/**
 * Present UI to "help" with space hogging...mostly as a prompt to clear the cache and exit.
 */
public class ManageSpaceActivity extends AppCompatActivity {

    @Inject
    public PreferenceService prefs;

    /**
     * Runs in order: onPreExecute shows a blocking dialog, doInBackground writes the flag, and
     * onPostExecute dismisses the dialog, shows a toast and finishes the given activity.
     */
    public class ClearDataTask extends AsyncTask<Void, Void, Boolean> {
        public Dialog progressDialog;
         public Activity activity;

        public ClearDataTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            // Without injected preferences nothing is written, and false leads to the failure
            // toast.
            if (prefs == null) {
                return false;
            }
            try {
                // Pauses 500 ms before writing; if the sleep is interrupted, the exception is
                // ignored and the flag is still written.
                Thread.sleep(500);
            } catch (Exception e) {
                // Ignored; continue.
            }
            // Only the flag is set here; this task deletes no data itself.
            prefs.putBoolean(MelvinorPreference.CACHE_CLEAR_FLAG, true);
             return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Cleared after dismissal so that the task no longer holds the dialog.
            progressDialog = null;
            String message;
            if (!result) {
                message = "There was a problem clearing the data. Please try again later.";
            } else {
                message = "Data was cleared";
            }
            Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            activity.finish();
        }

        @Override
        public void onPreExecute() {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, DialogThemeResources.myDialog));
            builder.setMessage("Loading...");
            builder.setCancelable(false);
            progressDialog =  builder.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSubcomponent component = (AppSubcomponent) MelvinorContextRegistry.INSTANCE
                .getMelvinorContext(getApplicationContext()).getComponent();
        component.injectManageSpaceActivity(this);
        setContentView(LayoutRes.manage_space_activity);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(new ContextThemeWrapper(this, DialogThemeResources.myDialog));
        builder.setTitle(SetupWizardStrings.clear_data);
        // Non-cancelable, so the dialog closes only through one of its two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(android.R.string.yes), new ClearSpaceListener(this));
        builder.setNegativeButton(getString(android.R.string.no), new CloseActivityListener(this));
        builder.show();
    }
}
