// Stand-in for the Facebook SDK (its AARs do not resolve here): called members only.
// The token carries the user that the login screen answered with.
package com.facebook;

public class AccessToken {
	final String userId, userName;

	/**
	 * Unlike the SDK's token, it holds no token string.
	 */
	public AccessToken(String userId, String userName) {
		this.userId = userId;
		this.userName = userName;
	}
}
