/*
 * Holds one rule for rewriting a form control: a regex that finds the control, a regex whose last
 * capture group yields the control name, and a template that becomes the replacement text. Named
 * variables are first filled by evaluateVariables from examined text, then written into the
 * template by makeControlSubstitutionString, which also inserts the new value. The name pattern is
 * compiled when its string is set, so a bad regex fails at configuration time. The copy
 * constructor gives each copy its own variable array, so parsed values stored in one copy do not
 * change another.
 */
package com.velledex.common.config;

import com.velledex.common.config.WriteRequestConfig.ParsedRequestValue;
import com.velledex.utilities.exceptions.NotFoundException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormControlTransformsConfig implements MoboConfigBase {

	private static final String NEWVALUE_VAR = "%%NEW_VALUE%%";

	private static final long serialVersionUID = -6943517563417064180L;

	// Find line w/control string using controlFinder regex
	// Capture Control Name from line with controlNameFinder regex
	// Construct HTML line using controlTransform (do string substitutions for any %%Variable%%)
	private String controlFinder;
	private String controlNameFinder;
	private String controlTransform;
	/**
	 * Compiled form of controlNameFinder, kept in step by setControlNameFinder and the copy
	 * constructor.
	 */
	private Pattern controlNameFinderPattern;
	
	/**
	 * evaluateVariables overwrites entries in place with parsed values.
	 */
	private ParsedRequestValue[] vars;

	public FormControlTransformsConfig() {

	}

	public String applyNewValue(String toConvert, String newValue) {
		// Literal substitution, so '$' or '\' in the new value is kept as is
		return toConvert.replace(NEWVALUE_VAR, newValue);
	}

	public String applyVariables(String toConvert) {
		String ret = toConvert;
		if (vars != null) {
			for (int i = 0; i < vars.length; i++) {
				try {
					// A variable without a value is logged and skipped, leaving its placeholder
					// text unchanged while later variables still apply.
					ret = vars[i].applyVariable(ret);
				} catch (NotFoundException e) {
					System.err.println("No value set for variable: " + vars[i].getName());
				}
			}
		}
		return ret;
	}

	/*
	 * Invoked to get and set the values for VARs charted in current section context
	 */
	public void evaluateVariables(String toExamine) {
		if (vars != null) {
			for (int i = 0; i < vars.length; i++) {
				try {
					String newValue = vars[i].parse(toExamine);
					System.err.println("Found variable: name=" + vars[i].getName() + " value="
							+ newValue);
					// Stores a new object holding the parsed value, so a later applyVariables can
					// write it into the template.
					vars[i] = new ParsedRequestValue(vars[i].getName(), newValue);
				} catch (NotFoundException e) {
					System.err.println("Variable " + vars[i].getName() + " not found");
				}
			}
		}
	}

	public String findControlName(String controlString) throws NotFoundException {
		if (controlNameFinderPattern != null) {
			Matcher m = controlNameFinderPattern.matcher(controlString);
			// matches() requires the whole string to match, not just a substring.
			if (m.matches()) {
				int varCount = m.groupCount();
				// Takes the last group. With no groups, groupCount is 0 and group(0) returns the
				// whole matched string.
				return m.group(varCount);
			}
		}

		throw new NotFoundException("Unable to find control name: " + controlNameFinder);
	}

	public String getControlFinder() {
		return controlFinder;
	}

	public String getControlNameFinder() {
		return controlNameFinder;
	}

	public String getControlTransform() {
		return controlTransform;
	}

	public Matcher getMatcher(String requestedControl) throws NotFoundException {
		// Compiled again on every call rather than cached.
		Pattern p = Pattern.compile(controlFinder);
		if (p == null) {
			throw new NotFoundException("No match for pattern: " + controlFinder);
		}

		Matcher ret = p.matcher(requestedControl);

		return ret;

	}

	public ParsedRequestValue[] getVars() {
		return vars;
	}

	/**
	 * Variables are applied before the new value, so placeholder-like text inside newValue is left
	 * as typed. For example, the template "<b>%%NEW_VALUE%%</b>" with newValue "x" gives
	 * "<b>x</b>".
	 */
	public String makeControlSubstitutionString(String newValue) {
		// Apply Vars
		String control = applyVariables(controlTransform);

		// Apply newValue
		control = applyNewValue(control, newValue);

		return control;
	}

	public void setControlFinder(String controlFinder) {
		this.controlFinder = controlFinder;
	}

	public void setControlNameFinder(String controlFinder) {
		this.controlNameFinder = controlFinder;
		controlNameFinderPattern = Pattern.compile(controlNameFinder);
	}

	public void setControlTransform(String controlTransform) {
		this.controlTransform = controlTransform;
	}

	public void setVars(ParsedRequestValue[] vars) {
		this.vars = vars;
	}

	@Override
	public void validate() throws IllegalArgumentException {
		// All three strings are required; only then is each variable validated.
		if ((controlFinder == null) || (controlNameFinder == null) || (controlTransform == null)) {
			throw new IllegalArgumentException("Invalid FormControlTransformsConfig: controlFinder="
					+ controlFinder + " controlNameFinder=" + controlNameFinder + " controlTransform="
					+ controlTransform);
		} else if (vars != null) {
			for (int i = 0; i < vars.length; i++) {
				vars[i].validate();
			}
		}
	}

	public FormControlTransformsConfig(FormControlTransformsConfig baseConfig) {
		controlFinder = baseConfig.controlFinder;
		controlNameFinder = baseConfig.controlNameFinder;
		// Requires the base's controlNameFinder to be set, since it is compiled here.
		controlNameFinderPattern = Pattern.compile(controlNameFinder);
		controlTransform = baseConfig.controlTransform;
		ParsedRequestValue[] baseVars = baseConfig.vars;
		if (baseVars != null) {
			// clone copies the array but shares its elements until evaluateVariables replaces
			// them.
			vars = baseVars.clone();
		}
	}
}
