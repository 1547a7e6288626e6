/*
 * Declares captive-portal checked exceptions, with TimeoutException a subtype of CPException, so
 * one catch covers both.
 */
package com.velledex.proxyserver;

public interface CaptivePortalTesterAPI {
	
	static class CPException extends Exception {
		public CPException(String message) {
			super(message);
		}
	}
	
	static class TimeoutException extends CPException {
		
		public TimeoutException(String message) {
			super(message);
		}
	}

	
}
