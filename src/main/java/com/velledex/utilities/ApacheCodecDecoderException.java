package com.velledex.utilities;

/**
 * A checked exception, so callers have to handle or declare it.
 */
public class ApacheCodecDecoderException extends Exception {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new {@code ApacheCodecDecoderException} with the specified detail message and cause.
	 * 
	 * @param message
	 *            The detail message (which is saved for later retrieval by the {@link #getMessage()} method).
	 * @param cause
	 *            The cause (which is saved for later retrieval by the {@link #getCause()} method).
	 *            (A null value is permitted, and indicates that the cause is nonexistent or unknown.)
	 */
	public ApacheCodecDecoderException(String message, Throwable cause) {
		// The message and the cause are both kept and can be read back through getMessage and
		// getCause.
		super(message, cause);
	}

	/**
	 * Creates a new {@code ApacheCodecDecoderException} with the specified detail message.
	 * 
	 * @param message
	 *            The detail message (which is saved for later retrieval by the {@link #getMessage()} method).
	 */
	public ApacheCodecDecoderException(String message) {
		super(message);
	}

	/**
	 * Creates a new {@code ApacheCodecDecoderException} with the specified cause
	 * 
	 * @param cause
	 *            The cause (which is saved for later retrieval by the {@link #getCause()} method).
	 *            (A null value is permitted, and indicates that the cause is nonexistent or unknown.)
	 */
	public ApacheCodecDecoderException(Throwable cause) {
		// Passing only a cause sets the message to the cause's toString, or to null when the cause
		// is null.
		super(cause);
	}

	/**
	 * Creates a new {@code ApacheCodecDecoderException}.
	 */
	public ApacheCodecDecoderException() {
		// The message and the cause are both null.
		super();
	}
}
