package agent.console;

import com.velledex.agent.messaging.model.MoboManagerResult;

/**
 * Pairs a usage report with the manager result it came with.
 */
public class PreferencesResult {

    public final AccountUsageReport preferencesManager;

    public final MoboManagerResult result;

    public PreferencesResult(final AccountUsageReport preferencesManager, final MoboManagerResult result) {
        this.preferencesManager = preferencesManager;
        this.result = result;
    }
}
