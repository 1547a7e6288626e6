package com.velledex.utilities;

public enum CCPAEmailHelper$CCPA_EMAIL_ACTION {
		CCPA_KNOW("know"),
		CCPA_DELETE("delete");

		private String text;
				
		CCPAEmailHelper$CCPA_EMAIL_ACTION(String text) {
			this.text = text;
		}

		/**
		 * Returns the lowercase text of the action; callers should use this rather than name().
		 */
		public String getText() {
			return this.text;
		}
	}
