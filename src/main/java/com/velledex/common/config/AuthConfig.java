package com.velledex.common.config;

/**
 * A named site login ("auths:" in the configuration), done through a form.
 */
public class AuthConfig implements MoboConfigBase {
	private static final long serialVersionUID = 1L;
	private String name;
	private FormAuthConfig formAuth;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public FormAuthConfig getFormAuth() { return formAuth; }
	public void setFormAuth(FormAuthConfig formAuth) { this.formAuth = formAuth; }

	@Override
	public void validate() throws IllegalArgumentException {
		if (name == null || name.isEmpty()) {
			throw new IllegalArgumentException("auth without name");
		}
		if (formAuth == null) {
			throw new IllegalArgumentException("auth " + name + " without formAuth");
		}
		formAuth.validate();
	}
}
