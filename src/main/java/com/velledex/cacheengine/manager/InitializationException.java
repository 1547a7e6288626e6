/*
 * Unchecked exception for initialization failures, passed to ClientController.initialize's failure
 * callback; every constructor simply forwards its message and cause to RuntimeException.
 */
package com.velledex.cacheengine.manager;

public class InitializationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public InitializationException() {
	}

	public InitializationException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public InitializationException(final String message) {
		super(message);
	}

	public InitializationException(final Throwable cause) {
		super(cause);
	}
}
