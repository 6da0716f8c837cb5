// Stand-in for the Facebook SDK (its AARs do not resolve here): called members only.
package com.facebook;

public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
