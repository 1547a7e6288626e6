package com.velledex.common.config;

/**
 * CSS selectors for the parts of a login form.
 */
public class FormSelectorsConfig implements MoboConfigBase {
	private static final long serialVersionUID = 1L;
	private String form;
	private String username;
	private String password;
	private String submit;

	public String getForm() { return form; }
	public void setForm(String form) { this.form = form; }
	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public String getSubmit() { return submit; }
	public void setSubmit(String submit) { this.submit = submit; }

	@Override
	public void validate() throws IllegalArgumentException {
	}
}
