package com.velledex.common.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts the configuration creates ("accountInfoConfig:" under global).
 */
public class AccountInfoConfig implements MoboConfigBase {
	private static final long serialVersionUID = 1L;
	private List<MoboAccountInfo> moboAccountInfoList = new ArrayList<MoboAccountInfo>();

	public List<MoboAccountInfo> getMoboAccountInfoList() {
		return moboAccountInfoList;
	}

	public void setMoboAccountInfoList(List<MoboAccountInfo> moboAccountInfoList) {
		this.moboAccountInfoList = moboAccountInfoList;
	}

	@Override
	public void validate() throws IllegalArgumentException {
		if (moboAccountInfoList == null) {
			throw new IllegalArgumentException("moboAccountInfoList missing");
		}
		for (MoboAccountInfo info : moboAccountInfoList) {
			info.validate();
		}
	}
}
