/*
 * Keeps the outcome of a problem report or CCPA request and shows a completion dialog for it once.
 * saveLastResult stores a result. checkLastResult, while that result is still in progress, looks
 * for a finished one saved in preferences, then shows and clears any finished result. Both methods
 * lock the enum constant; showCompletionDialog takes no lock and picks its wording from
 * isReportingProblem.
 */
package com.velledex.cacheengine;

import android.app.Activity;

import com.velledex.manager.SupportRequestDialog;
import com.velledex.utilities.MelvinorPreference;

import app.lifecycle.NotificationOverlayManager;
import app.preferences.PreferenceService;
import app.cache.resources.SetupWizardStrings;

//
// Checks whether problem report is successful by checking last report result.
//
public enum ProblemReportChecker
{
  INSTANCE;

  public boolean isReportingProblem = true;

  private SupportRequestDialog.PostResult lastResult;

  public synchronized void checkLastResult(Activity activity, PreferenceService mobmail)
  {
    // Preferences are read only while the held result is in progress; a stored value that is
    // itself the in-progress name is skipped, so the check repeats on the next call.
    if (lastResult == SupportRequestDialog.PostResult.INPROGRESS) {
      String lastResultStr = mobmail.getString(MelvinorPreference.LAST_PR_RESULT);
      if (lastResultStr != null && !lastResultStr.equals(SupportRequestDialog.PostResult.INPROGRESS.name())) {
        try {
          // An unknown name makes valueOf throw before the removal below, so the preference stays
          // and lastResult stays in progress.
          lastResult = SupportRequestDialog.PostResult.valueOf(lastResultStr);
          mobmail.removePreference(MelvinorPreference.LAST_PR_RESULT);
        } catch (IllegalArgumentException e) {
        }
      }
    }

    if (lastResult != null && lastResult != SupportRequestDialog.PostResult.INPROGRESS) {
      showCompletionDialog(activity, lastResult, false);
      // Clearing after display means later calls show nothing until saveLastResult stores a new
      // result.
      lastResult = null;
    }
  }

  public synchronized void saveLastResult(SupportRequestDialog.PostResult result)
  {
    lastResult = result;
  }

  public void showCompletionDialog(Activity activity, SupportRequestDialog.PostResult result, boolean finish)
  {
    String title = isReportingProblem? "Problem Report" : "CCPA Request";
    String msg;
    // Goes by declaration order: the first constant gives the sent message, the second the
    // background message, and every later constant the failure message.
    switch (result.ordinal()) {
    case 0:
      msg = isReportingProblem
              ? "Your problem has been reported. Thank you."
              : "Your CCPA request has been sent.  Thank you.";
      break;
    case 1:
      msg = isReportingProblem
              ? "Your problem will be sent in the background. Thank you."
              : "Your CCPA request will be sent in the background. Thank you.";
      break;
    default:
      msg = isReportingProblem
              ? "Unable to send problem report. Please make sure you have network connectivity and try again."
              : "Unable to send CCPA request. Please make sure you have network connectivity and try again.";
      break;
    }

    NotificationOverlayManager.showErrorDialog(activity, title, msg, SetupWizardStrings.ok, finish);

  }
}
