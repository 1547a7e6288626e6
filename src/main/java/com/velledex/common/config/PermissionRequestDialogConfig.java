package com.velledex.common.config;

/**
 * The explanation shown before a runtime permission is requested.
 */
public class PermissionRequestDialogConfig implements MoboConfigBase {
	private static final long serialVersionUID = 1L;
	private String permissionRequestDialogTitle = "";
	private String permissionRequestDialogRationale = "";

	public String getPermissionRequestDialogTitle() {
		return permissionRequestDialogTitle;
	}

	public void setPermissionRequestDialogTitle(String permissionRequestDialogTitle) {
		this.permissionRequestDialogTitle = permissionRequestDialogTitle;
	}

	public String getPermissionRequestDialogRationale() {
		return permissionRequestDialogRationale;
	}

	public void setPermissionRequestDialogRationale(String permissionRequestDialogRationale) {
		this.permissionRequestDialogRationale = permissionRequestDialogRationale;
	}

	@Override
	public void validate() throws IllegalArgumentException {
	}
}
