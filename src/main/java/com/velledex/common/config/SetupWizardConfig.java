/*
 * Holds the ordered steps of a setup wizard, keyed by string, plus flags for requiring an active
 * license and uploading a problem report on completion. Steps start in a LinkedHashMap, so
 * positional lookups follow insertion order; setSteps may replace it with a map whose order the
 * caller controls. Queries scan the steps for an action. Completion is judged against the set of
 * completed step keys stored in preferences.
 */
package com.velledex.common.config;

import com.velledex.utilities.MelvinorPreference;

import app.preferences.PreferenceService;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class SetupWizardConfig implements MoboConfigBase
{
	private boolean activeLicenseRequired = false;

	private Map<String, SetupStepConfig> steps = new LinkedHashMap<String, SetupStepConfig>();
	private boolean shouldUploadProblemReportOnWizardCompletion = false;

	/**
	 * Walks the keys up to the given position. A position at or past the step count returns "",
	 * and a negative one returns the first key. With keys a, b, c: position 1 gives "b", and 3
	 * gives "".
	 */
	public String getKey(int position)
	{
		Iterator<String> setupJobKeys = steps.keySet().iterator();

		int index = 0;
		while (setupJobKeys.hasNext() && index < position)
		{
			setupJobKeys.next();
			index++;
		}

		if (setupJobKeys.hasNext())
		{
			return setupJobKeys.next();
		}

		return "";

	}

	public boolean getShouldUploadProblemReportOnWizardCompletion()
	{
		return shouldUploadProblemReportOnWizardCompletion;
	}

	/**
	 * Same walk over the values; returns null instead of "" when the position is past the end.
	 */
	public SetupStepConfig getStep(int position)
	{
		Iterator<SetupStepConfig> setupJobValues = steps.values().iterator();

		int index = 0;
		while (setupJobValues.hasNext() && index < position)
		{
			setupJobValues.next();
			index++;
		}

		if (setupJobValues.hasNext())
		{
			return setupJobValues.next();
		}

		return null;
	}

	public Map<String, SetupStepConfig> getSteps()
	{
		return steps;
	}

	public boolean isActiveLicenseRequired()
	{
		return activeLicenseRequired;
	}

	/**
	 * True if any step's action is OPTIMIZE_CELLULAR; getStepAction throws for a step whose action
	 * cannot be parsed.
	 */
	public boolean isOptInRequired()
	{
		if (steps != null)
		{
			for (Map.Entry<String, SetupStepConfig> entry : steps.entrySet())
			{
				if (entry.getValue().getStepAction() == SetupStepConfig.SetupWizardStepAction.OPTIMIZE_CELLULAR)
				{
					return true;
				}
			}
		}
		return false;
	}

	public boolean isSetupStep(SetupStepConfig.SetupWizardStepAction action)
	{
		if (steps != null)
		{
			for (Map.Entry<String, SetupStepConfig> entry : steps.entrySet())
			{
				if (entry.getValue().getStepAction() == action)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return true if every step key is present in the completed setup wizard steps preference
	 */
	public boolean isWizardCompleted(PreferenceService prefs)
	{
		// The stored preference set is read once per key. With no steps the loop never runs and
		// the result is true.
		for (String key : steps.keySet())
		{
			if (!prefs.getStringSet(MelvinorPreference.SETUP_WIZARD_STEPS_COMPLETED).contains(key))
			{
				return false;
			}
		}
		return true;
	}

	public void setActiveLicenseRequired(boolean activeLicenseRequired)
	{
		this.activeLicenseRequired = activeLicenseRequired;
	}

	public void setShouldUploadProblemReportOnWizardCompletion(boolean shouldUploadProblemReportOnWizardCompletion)
	{
		this.shouldUploadProblemReportOnWizardCompletion = shouldUploadProblemReportOnWizardCompletion;
	}

	public void setSteps(Map<String, SetupStepConfig> steps)
	{
		this.steps = steps;
	}

	/**
	 * Validates each step in map order and stops at the first one that throws.
	 */
	@Override
	public void validate() throws IllegalArgumentException
	{
		for (Map.Entry<String, SetupStepConfig> step : steps.entrySet())
		{
			step.getValue().validate();
		}
	}
}
