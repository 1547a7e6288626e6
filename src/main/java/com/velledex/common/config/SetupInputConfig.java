/*
 * Lists which user inputs, from EMAIL and FULL_NAME, a setup step must collect. The array starts
 * empty and validate rejects null or empty, so a usable config must set at least one field.
 * Duplicates are not checked.
 */
package com.velledex.common.config;

public class SetupInputConfig implements MoboConfigBase
{

	public enum SetupInputConfigField
	{
		EMAIL,
		FULL_NAME
	}

	private SetupInputConfigField[] requiredInputFields = new SetupInputConfigField[0];

	public SetupInputConfigField[] getRequiredInputFields()
	{
		return this.requiredInputFields;
	}

	public void setRequiredInputFields(SetupInputConfigField[] requiredInputFields)
	{
		this.requiredInputFields = requiredInputFields;
	}

	@Override
	public void validate() throws IllegalArgumentException
	{
		if ((requiredInputFields == null || requiredInputFields.length == 0))
		{
			throw new IllegalArgumentException("requiredInputFields cannot be null or empty");
		}
	}

}
