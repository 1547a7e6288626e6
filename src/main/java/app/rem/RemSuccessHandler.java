/*
 * Handles the ResponseState of a REM report send. On status 200 it removes the backup report
 * stored for the token type. For dat_token it also clears the failure flag and resends every
 * report saved under failed_dat_rem. On 401 with dat_token it schedules the next DAT report four
 * days after the cached network time, sets the failure flag, removes the backup and passes the
 * report to RemReporter.saveFailedDatRem. Other statuses change nothing.
 */
package app.rem;

import android.content.Context;

import com.valsaro.asdkcommons.ASDKEnvPrefs;
import com.valsaro.commonssdk.ntp.NetworkTime;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.remmodule.REMPrefs;

import io.reactivex.functions.Consumer;
import response.ResponseState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;

public final class RemSuccessHandler implements Consumer<ResponseState> {
  public final REMPrefs prefs;
  public final String tokenType;
  public final Context context;
  public final String authorization;
  public final String remReport;

  public RemSuccessHandler(REMPrefs prefs, String tokenType, Context context, String authorization, String remReport) {
    this.prefs = prefs;
    this.tokenType = tokenType;
    this.context = context;
    this.authorization = authorization;
    this.remReport = remReport;
  }

  @Override
  public final void accept(ResponseState responseState) throws ASDKException {
    if (responseState.statusCode == 200) {
      ASDKEnvPrefs aSDKEnvPrefs = this.prefs;
      // The backup key is the module prefix, then _BACKUP_REM_REPORT, then the token type, so for
      // dat_token it ends in _BACKUP_REM_REPORTdat_token.
      StringBuilder sb = new StringBuilder();
      sb.append("com.valsaro.remmodule");
      sb.append("_BACKUP_REM_REPORT");
      String type = this.tokenType;
      sb.append(type);
      aSDKEnvPrefs.remove(sb.toString());
      if (type.equals("dat_token")) {
        this.prefs.writeBoolean("is_dat_rem_failed", false);
        String failedReports = null;
        REMPrefs instance = REMPrefs.getInstance();
        String readString = instance.readString("failed_dat_rem", null);
        if (readString != null) {
          failedReports = readString.toString();
        }
        // resend the DAT reports that failed earlier
        if (failedReports != null && failedReports.length() != 0) {
          // Saved reports are joined by a tilde, so a stored value of a~b gives two resends. The
          // key is removed before the loop, so the stored list is read only once.
          Collection arrayList = new ArrayList(Arrays.asList(readString.split("~")));
          instance.remove("failed_dat_rem");
          Iterator it = arrayList.iterator();
          while (it.hasNext()) {
            RemReporter.sendRemReport(this.context, (String) it.next(), this.authorization, this.tokenType);
          }
        }
      }
    }
    if (responseState.statusCode == 401 && this.tokenType.equals("dat_token")) {
      long cachedTime = NetworkTime.getInstance(this.context).getCachedTime();
      Calendar nextRemTime = Calendar.getInstance();
      nextRemTime.setTimeInMillis(cachedTime);
      // Field 5 is Calendar.DATE, so this adds four days. A cached time of noon on one day becomes
      // noon four days later.
      nextRemTime.add(5, 4);
      this.prefs.writeLong("NEXT_DAT_REM_TIME", nextRemTime.getTimeInMillis());
      this.prefs.writeBoolean("is_dat_rem_failed", true);
      ASDKEnvPrefs backupPrefs = this.prefs;
      StringBuilder backupKey = new StringBuilder();
      backupKey.append("com.valsaro.remmodule");
      backupKey.append("_BACKUP_REM_REPORT");
      backupKey.append(this.tokenType);
      backupPrefs.remove(backupKey.toString());
      RemReporter.saveFailedDatRem(this.remReport);
    }
  }
}
