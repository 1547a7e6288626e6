/*
 * Pairs an account usage report with a manager result in final fields; neither is checked for
 * null.
 */
package agent.console;

import com.velledex.agent.messaging.model.MoboManagerResult;

public class PreferencesResult {

    public final AccountUsageReport usageReport;

    public final MoboManagerResult result;

    public PreferencesResult(final AccountUsageReport usageReport, final MoboManagerResult result) {
        this.usageReport = usageReport;
        this.result = result;
    }
}
