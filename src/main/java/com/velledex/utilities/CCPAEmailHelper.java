/*
 * Wraps an enum whose two CCPA email actions carry the lowercase texts "know" and "delete".
 */
package com.velledex.utilities;

/**
 * Holds the CCPA_EMAIL_ACTION enum.
 */
public class CCPAEmailHelper {


public enum CCPA_EMAIL_ACTION {
		CCPA_KNOW("know"),
		CCPA_DELETE("delete");

		private String text;
				
		CCPA_EMAIL_ACTION(String text) {
			this.text = text;
		}

		public String getText() {
			return this.text;
		}
	}
}
