package com.velledex.agent.messaging.model;

import java.util.List;

/**
 * The site configuration a console sends with OVERRIDE_ODB (CT_JSON): server accounts, the client template and the user-site rules.
 */
public class ConfigurationSettings {

    private List<Account> serverAccounts;
    private AgentConfigTemplate configTemplate;
    private Boolean siteConfigAllowUserSites;
    private Boolean siteConfigDeleteDisallowedUserSites;

    public List<Account> getServerAccounts() {
        return serverAccounts;
    }

    public void setServerAccounts(List<Account> serverAccounts) {
        this.serverAccounts = serverAccounts;
    }

    public AgentConfigTemplate getConfigTemplate() {
        return configTemplate;
    }

    public void setConfigTemplate(AgentConfigTemplate configTemplate) {
        this.configTemplate = configTemplate;
    }

    public Boolean getSiteConfigAllowUserSites() {
        return siteConfigAllowUserSites;
    }

    public void setSiteConfigAllowUserSites(Boolean siteConfigAllowUserSites) {
        this.siteConfigAllowUserSites = siteConfigAllowUserSites;
    }

    public Boolean getSiteConfigDeleteDisallowedUserSites() {
        return siteConfigDeleteDisallowedUserSites;
    }

    public void setSiteConfigDeleteDisallowedUserSites(Boolean siteConfigDeleteDisallowedUserSites) {
        this.siteConfigDeleteDisallowedUserSites = siteConfigDeleteDisallowedUserSites;
    }
}
