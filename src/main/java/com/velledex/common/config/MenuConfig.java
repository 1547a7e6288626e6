/*
 * Holds menu options from config: which menu action applies, which entries are hidden, and the
 * titles for the FAQ, support and website entries. The title fields hold a text id or literal text
 * and are resolved through LocalizedTextConfig.get on every read, so the result follows the
 * current locale and any configured language map. validate() accepts only the three MENU_ACTION
 * constants as the action.
 */
package com.velledex.common.config;

public class MenuConfig implements MoboConfigBase {
	public static final String MENU_ACTION_STANDARD = "standard";
	public static final String MENU_ACTION_PR_ONLY = "prOnly";
	public static final String MENU_ACTION_HELP_ONLY = "helpOnly";

	private String action = MENU_ACTION_STANDARD;
	private boolean hideReportProblem = false;
	private boolean hideSupport = false;
	/**
	 * The defaults are CustomizableStrings names, so with no language map entry the getters return
	 * the enum defaults, e.g. faqTitle gives "FAQ". A setter may store literal text instead; get()
	 * then returns it unchanged unless a language map has that exact string as a key.
	 */
	private String supportTitleOverride = LocalizedTextConfig.CustomizableStrings.supportTitleOverride.name();
	private String faqTitleOverride = LocalizedTextConfig.CustomizableStrings.faqTitle.name();
	private boolean supportSendSilentPr = false;
	private boolean hideWebsite = false;
    private String websiteTitleOverride = LocalizedTextConfig.CustomizableStrings.websiteTitleOverride.name();

    public String getAction() {
        return action;
    }
    public String getFaqTitleOverride() {
    	return LocalizedTextConfig.get(faqTitleOverride);
    }
	public String getSupportTitleOverride() {
		return LocalizedTextConfig.get(supportTitleOverride);
	}

	public String getWebsiteTitleOverride() {
		return LocalizedTextConfig.get(websiteTitleOverride);
	}

	/**
	 * The constant is the receiver of equals, so a null action yields false here and in
	 * isSendPROnly.
	 */
	public boolean isHelpOnly() {
		return MENU_ACTION_HELP_ONLY.equals(action);
	}
	public boolean isHideReportProblem() {
        return hideReportProblem;
    }
    public boolean isHideSupport() {
    	return hideSupport;
    }
	public boolean isHideWebsite() {
        return hideWebsite;
    }
	public boolean isSendPROnly() {
		return MENU_ACTION_PR_ONLY.equals(action);
	}
	public boolean isSupportSendSilentPr() {
		return supportSendSilentPr;
	}
	public void setAction( String action ) {
        this.action = action;
    }
    public void setFaqTitleOverride(String faqTitleOverride) {
    	this.faqTitleOverride = faqTitleOverride;
    }
	public void setHideReportProblem( boolean hideReportProblem ) {
        this.hideReportProblem = hideReportProblem;
    }
    public void setHideSupport( boolean hideSupport ) {
    	this.hideSupport = hideSupport;
    }
    public void setHideWebsite( boolean hideWebsite ) {
        this.hideWebsite = hideWebsite;
    }
	public void setSupportSendSilentPr( boolean supportSendSilentPr ) {
		this.supportSendSilentPr = supportSendSilentPr;
	}
	public void setSupportTitleOverride( String supportTitleOverride ) {
        this.supportTitleOverride = supportTitleOverride;
    }
	public void setWebsiteTitleOverride( String websiteTitleOverride ) {
        this.websiteTitleOverride = websiteTitleOverride;
    }
    @Override
    public void validate() throws IllegalArgumentException {
		// A null action is rejected too, because each comparison calls equals on the constant and
		// returns false for null.
		if (!MENU_ACTION_STANDARD.equals(action) && !MENU_ACTION_PR_ONLY.equals(action) && !MENU_ACTION_HELP_ONLY.equals(action)) {
			throw new IllegalArgumentException("action is not valid: " + action);
		}
	}
}
