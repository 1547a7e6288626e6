/*
 * Describes one screen of a setup wizard: its texts, images, colour overrides, the action it
 * performs, its wizard type and phase, and an optional input config. Text getters pass the stored
 * value through LocalizedTextConfig.get. Action and type are kept as strings and converted to
 * enums on each read. validate enforces what a step must meet before use: required texts, valid
 * enum names, an input config for DATA_COLLECTION steps, well-formed hex colours and, where
 * supported, a known status bar text colour.
 */
package com.velledex.common.config;

import app.util.ChartRenderer;

import java.util.regex.Pattern;

public class SetupStepConfig implements MoboConfigBase
{
	public String getAction()
	{
		return action;
	}

	public String getBackgroundColorHexOverride()
	{
		return backgroundColorHexOverride;
	}

	public String getButtonBackgroundColorHexOverride()
	{
		return buttonBackgroundColorHexOverride;
	}

	/**
	 * Returns LocalizedTextConfig.get of the stored text rather than the text itself; validate and
	 * toString use the stored value.
	 */
	public String getButtonText()
	{
		return LocalizedTextConfig.get(buttonText);
	}

	public String getButtonTextColorHexOverride()
	{
		return buttonTextColorHexOverride;
	}

	public String getCancelButtonText()
	{
		return LocalizedTextConfig.get(cancelButtonText);
	}

	public String getDescriptionText()
	{
		return LocalizedTextConfig.get(descriptionText);
	}

	public String getForegroundColorHexOverride()
	{
		return foregroundColorHexOverride;
	}

	public String getImageName()
	{
		return imageName;
	}

	public SetupInputConfig getInputConfig()
	{
		return inputConfig;
	}

	public StepPhase getPhase()
	{
		return phase;
	}

	/**
	 * Null when the step has no input config; otherwise the fields that config requires.
	 */
	public SetupInputConfig.SetupInputConfigField[] getRequiredInputFields()
	{
		return (inputConfig != null ? inputConfig.getRequiredInputFields() : null);
	}

	public String getStatusBarTextColorOverride()
	{
		return statusBarTextColorOverride;
	}

	/**
	 * Converts on every call. An action string that is not an enum constant name throws
	 * IllegalArgumentException, and a null action throws NullPointerException, so rely on it only
	 * after validate has passed.
	 */
	public SetupWizardStepAction getStepAction()
	{
		return SetupWizardStepAction.valueOf(action);
	}

	public String getSubTitleTextColorHexOverride()
	{
		return subTitleTextColorHexOverride;
	}

	public String getSubtitle()
	{
		return LocalizedTextConfig.get(subtitle);
	}

	public String getTitle()
	{
		return LocalizedTextConfig.get(title);
	}

	public String getTopLogoImage()
	{
		return topLogoImage;
	}

	/**
	 * Same conversion for type; the default DISPLAY_ONLY name converts cleanly.
	 */
	public SetupWizardType getType()
	{
		return SetupWizardType.valueOf(type);
	}

	public boolean isCenterDescription()
	{
		return centerDescription;
	}

	public boolean isDisplayBeforeLicensedUI()
	{
		return displayBeforeLicensedUI;
	}

	public boolean isShouldDisplayDataUsagePermissionPrompt()
    {
	    return shouldDisplayDataUsagePermissionPrompt;
    }

	public boolean isShowIcon()
	{
		return showIcon;
	}

	public void setAction(String action)
	{
		this.action = action;
	}

	public void setBackgroundColorHexOverride(String backgroundColorHexOverride)
	{
		this.backgroundColorHexOverride = backgroundColorHexOverride;
	}

	public void setButtonBackgroundColorHexOverride(String buttonBackgroundColorHexOverride)
	{
		this.buttonBackgroundColorHexOverride = buttonBackgroundColorHexOverride;
	}

	public void setButtonText(String buttonText)
	{
		this.buttonText = buttonText;
	}

	public void setButtonTextColorHexOverride(String buttonTextColorHexOverride)
	{
		this.buttonTextColorHexOverride = buttonTextColorHexOverride;
	}

	public void setCancelButtonText(String cancelButtonText)
	{
		this.cancelButtonText = cancelButtonText;
	}

	public void setCenterDescription(boolean centerDescription)
	{
		this.centerDescription = centerDescription;
	}

	public void setDescriptionText(String descriptionText)
	{
		this.descriptionText = descriptionText;
	}

	public void setDisplayBeforeLicensedUI(boolean displayBeforeLicensedUI)
	{
		this.displayBeforeLicensedUI = displayBeforeLicensedUI;
	}

	public void setForegroundColorHexOverride(String foregroundColorHexOverride)
	{
		this.foregroundColorHexOverride = foregroundColorHexOverride;
	}

	public void setImageName(String imageName)
	{
		this.imageName = imageName;
	}

	public void setInputConfig(SetupInputConfig inputConfig)
	{
		this.inputConfig = inputConfig;
	}

	public void setPhase(StepPhase phase)
	{
		this.phase = phase;
	}

	public void setShouldDisplayDataUsagePermissionPrompt(boolean askForDataUsagePermission)
    {
	    this.shouldDisplayDataUsagePermissionPrompt = askForDataUsagePermission;
    }

	public void setShowIcon(boolean showIcon)
	{
		this.showIcon = showIcon;
	}

	public void setStatusBarTextColorOverride(String statusBarTextColorOverride)
	{
		this.statusBarTextColorOverride = statusBarTextColorOverride;
	}

	public void setSubTitleTextColorHexOverride(String subTitleTextColorHexOverride)
	{
		this.subTitleTextColorHexOverride = subTitleTextColorHexOverride;
	}

	public void setSubtitle(String subtitle)
	{
		this.subtitle = subtitle;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setTopLogoImage(String topLogoImage)
	{
		this.topLogoImage = topLogoImage;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	/**
	 * Prints stored, unlocalized values; not every field appears.
	 */
	@Override
	public String toString()
	{
		return new StringBuilder()
				.append("Action: ")
				.append(action)
				.append(" Title: ")
				.append(title)
				.append(" Text: ")
				.append(this.subtitle)
				.append(" BTN: ")
				.append(this.buttonText)
				.append(" description: ")
				.append(this.descriptionText)
				.append(" cancelButtonText: ")
				.append(this.cancelButtonText)
				.append(" backgroundColorHexOverride: ")
				.append(this.backgroundColorHexOverride)
				.append(" foregroundColorHexOverride: ")
				.append(this.foregroundColorHexOverride)
				.append(" buttonBackgroundColorHexOverride: ")
				.append(this.buttonBackgroundColorHexOverride)
				.append(" subTitleTextColorHexOverride: ")
				.append(this.subTitleTextColorHexOverride)
				.toString();
	}

	/**
	 * Checks run in order and the first failure throws. title and buttonText default to "", so
	 * both must be set explicitly.
	 */
	@Override
	public void validate() throws IllegalArgumentException
	{
		if (this.title == null || this.title.length() == 0)
		{
			throw new IllegalArgumentException("title cannot be null or empty");
		}

		if (this.buttonText == null || this.buttonText.length() == 0)
		{
			throw new IllegalArgumentException("buttonText cannot be null or empty");
		}

		if (action == null)
		{
			throw new IllegalArgumentException("step must have an action");
		}
		// valueOf serves only to test the name. Enum names are case-sensitive, so "prompt_vpn"
		// fails.
		try
		{
			SetupWizardStepAction.valueOf(this.action);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException(new StringBuilder().append("Invalid SetupWizardStepAction=").append(this.action).toString(), e);
		}

		// A null type skips the type checks entirely.
		if (type != null)
		{
			try
			{
				SetupWizardType.valueOf(this.type);
			}
			catch (Exception e)
			{
				throw new IllegalArgumentException(new StringBuilder().append("Invalid SetupWizardType=").append(type).toString(), e);
			}

			// The string comparison works because valid type values are enum constant names.
			if (type.equals(SetupWizardType.DATA_COLLECTION.toString()) && inputConfig == null)
			{
				throw new IllegalArgumentException(new StringBuilder().append("type == DATA_COLLECTION, inputConfig cannot be null").toString());
			}
		}

		// The nested input config is validated too, so an empty requiredInputFields fails the
		// whole step.
		if (inputConfig != null)
		{
			inputConfig.validate();
		}

		// Confirm that the color hex overrides are valid color hex strings/or null.
		Pattern colorHexPattern = Pattern.compile("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$");

		// A valid colour is "#" followed by exactly 6 or exactly 3 hex digits of either case:
		// "#1A2b3C" and "#fff" pass, while "#ffff" and "fff" fail. Each override is optional, and
		// null skips its check. The pattern is compiled anew on every validate call.
		if (backgroundColorHexOverride != null)
		{
			if (!colorHexPattern.matcher(backgroundColorHexOverride).matches())
			{
				String err = new StringBuilder().append("SetupStepConfig - backgroundColorHexOverride=").append(backgroundColorHexOverride).append(" is not valid color hex string")
						.toString();
				throw new IllegalArgumentException(err);
			}
		}

		if (foregroundColorHexOverride != null)
		{
			if (!colorHexPattern.matcher(foregroundColorHexOverride).matches())
			{
				String err = new StringBuilder().append("SetupStepConfig - foregroundColorHexOverride=").append(foregroundColorHexOverride).append(" is not valid color hex string")
						.toString();
				throw new IllegalArgumentException(err);
			}
		}

		if (buttonBackgroundColorHexOverride != null)
		{
			if (!colorHexPattern.matcher(buttonBackgroundColorHexOverride).matches())
			{
				String err = new StringBuilder().append("SetupStepConfig - buttonBackgroundColorHexOverride=").append(buttonBackgroundColorHexOverride)
						.append(" is not valid color hex string").toString();
				throw new IllegalArgumentException(err);
			}
		}

		if (buttonTextColorHexOverride != null)
		{
			if (!colorHexPattern.matcher(buttonTextColorHexOverride).matches())
			{
				String err = new StringBuilder().append("SetupStepConfig - buttonTextColorHexOverride=").append(buttonTextColorHexOverride)
						.append(" is not valid color hex string").toString();
				throw new IllegalArgumentException(err);
			}
		}

		if (subTitleTextColorHexOverride != null)
		{
			if (!colorHexPattern.matcher(subTitleTextColorHexOverride).matches())
			{
				String err = new StringBuilder().append("SetupStepConfig - subTitleTextColorHexOverride=").append(subTitleTextColorHexOverride)
						.append(" is not valid color hex string").toString();
				throw new IllegalArgumentException(err);
			}
		}

		// The status bar colour is checked only when this returns true; otherwise any value,
		// including an unknown name, is accepted.
		if (ChartRenderer.isStatusBarTextColorSupported())
		{
			if ((statusBarTextColorOverride != null) && (!BrandingConfig.StatusBarTextColor.contains(statusBarTextColorOverride)))
			{
				throw new IllegalArgumentException("SetupStepConfig - statusBarTextColorOverride must the name of a StatusBarTextColor.");
			}
		}
	}

	/**
	 * The constant names are the accepted strings for type and action.
	 */
	public  enum SetupWizardType
	{
		DISPLAY_ONLY, BOND_SETTING, DATA_COLLECTION, SAFEWEB_SETTING
	}

	public enum SetupWizardStepAction
	{
		NO_ACTION, PROMPT_VPN, PROMPT_WIFI, OPTIMIZE_CELLULAR, COLLECT_USER_INFO, CHECK_CARRIER
	}

	public enum StepPhase
	{
		PREREQ, SETUP
	}

	private String action;

	private SetupInputConfig inputConfig;

	/**
	 * Unlike action and type, phase is stored as the enum itself and is not checked by validate.
	 */
	private StepPhase phase = StepPhase.SETUP;

	/**
	 * Defaults for fields the configuration omits: the texts start empty, while imageName and type
	 * have non-empty defaults.
	 */
	private String title = "";
	private String subtitle = "";
	private String buttonText = "";
	private String descriptionText = "";
	private boolean centerDescription = true;
	private boolean showIcon = true;
	private String cancelButtonText = "";
	private String imageName = "cell_wifi";
	private String topLogoImage = "";
	private String type = SetupWizardType.DISPLAY_ONLY.toString();

	private String backgroundColorHexOverride = null;
	private String foregroundColorHexOverride = null;
	private String buttonBackgroundColorHexOverride = null;
	private String buttonTextColorHexOverride = null;
	private String subTitleTextColorHexOverride = null;
	private String statusBarTextColorOverride = BrandingConfig.StatusBarTextColor.LIGHT.name();	// setting StatusBarTextColor to light by default
	private boolean displayBeforeLicensedUI = false;
	private boolean shouldDisplayDataUsagePermissionPrompt = false;
}
