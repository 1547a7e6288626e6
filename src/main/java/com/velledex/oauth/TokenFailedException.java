/*
 * A checked exception that carries a response code next to its message, which toString prints as
 * the code followed by the message.
 */
package com.velledex.oauth;

import app.util.text.TextBuilders;

public class TokenFailedException extends Exception {

	public int responseCode;
	
	public TokenFailedException(int response, String err) {
		super(err);
		responseCode = response;
	}
	
	@Override public String toString() {
		return TextBuilders.newStringBuilder("TokenFailedException: ").append(responseCode).append(" ").append(getMessage()).toString();
	}
	
}
