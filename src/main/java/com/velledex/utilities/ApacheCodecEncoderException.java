package com.velledex.utilities;

/**
 * A checked exception for encoding failures, kept separate from the decoder exception so that
 * callers can catch either one on its own.
 */
public class ApacheCodecEncoderException extends Exception {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new instance of {@code ApacheCodecEncoderException} with the specified detail message and cause.
	 * 
	 * @param message
	 *            the detail message (which is saved for later retrieval by the {@link #getMessage()} method).
	 * @param cause
	 *            the cause (which is saved for later retrieval by the {@link #getCause()} method).
	 *            (A <code>null</code> value is permitted, and indicates that the cause is nonexistent or unknown.)
	 */
	public ApacheCodecEncoderException(String message, Throwable cause) {
		// The message and the cause are both kept and can be read back through getMessage and
		// getCause.
		super(message, cause);
	}

	/**
	 * Creates a new instance of {@code ApacheCodecEncoderException} with the specified detail message.
	 * 
	 * @param message
	 *            the detail message (which is saved for later retrieval by the {@link #getMessage()} method).
	 */
	public ApacheCodecEncoderException(String message) {
		super(message);
	}

	/**
	 * Creates a new instance of {@code ApacheCodecEncoderException} with the specified cause.
	 * 
	 * @param cause
	 *            the cause (which is saved for later retrieval by the {@link #getCause()} method).
	 *            (A <code>null</code> value is permitted, and indicates that the cause is nonexistent or unknown.)
	 */
	public ApacheCodecEncoderException(Throwable cause) {
		// Passing only a cause sets the message to the cause's toString, or to null when the cause
		// is null.
		super(cause);
	}
	
	/**
	 * Creates a new instance of {@code ApacheCodecEncoderException}.
	 */
	public ApacheCodecEncoderException() {
		// The message and the cause are both null.
		super();
	}

}
