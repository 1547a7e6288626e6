/*
 * Agent operations available to task delegates: enabling accounts, disable-all state, agent GUID,
 * caches and settings readers, preferences access and recording task results.
 */
package agent.commands;

import com.velledex.agent.messaging.model.AgentUtilTaskResult;

import agent.accounts.PreferencesManager;
import app.agent.ReportFileProvider;
import app.entity.StorageService;

public interface TaskAgent {

    void setAccountsEnabled(boolean enabled);
    ReportFileProvider getAccountCache();
    void setDisableAll(boolean disableAll);
    String getAgentGuid();
    StorageService getSettingsReader();
    void recordTaskResult(AgentUtilTaskResult aResult);
    PreferencesManager getPreferencesManager();
}
