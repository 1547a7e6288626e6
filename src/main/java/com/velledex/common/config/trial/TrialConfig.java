package com.velledex.common.config.trial;

import com.velledex.common.config.MoboConfigBase;

/**
 * The trial: whether there is one, its phases in order of start time, when it ends (0: never), and
 * the text shown after it ended.
 */
public class TrialConfig implements MoboConfigBase {
	private static final long serialVersionUID = 1L;
	private boolean enabled = false;
	private TrialPhaseConfig[] phases = new TrialPhaseConfig[0];
	private long endAtMillis = 0L;
	private String endDisplayText = "";

	public boolean isEnabled() { return enabled; }
	public void setEnabled(boolean enabled) { this.enabled = enabled; }
	public TrialPhaseConfig[] getPhases() { return phases; }
	public void setPhases(TrialPhaseConfig[] phases) { this.phases = phases; }
	public long getEndAtMillis() { return endAtMillis; }
	public void setEndAtMillis(long endAtMillis) { this.endAtMillis = endAtMillis; }
	public String getEndDisplayText() { return endDisplayText; }
	public void setEndDisplayText(String endDisplayText) { this.endDisplayText = endDisplayText; }

	@Override
	public void validate() throws IllegalArgumentException {
		if (phases == null) {
			throw new IllegalArgumentException("trial.phases missing");
		}
		for (TrialPhaseConfig phase : phases) {
			phase.validate();
		}
	}
}
