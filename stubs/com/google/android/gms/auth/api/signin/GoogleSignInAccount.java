// Stand-in for Google sign-in (play-services-auth is not served here): called members only.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
	private final String mId, mDisplayName;

	public GoogleSignInAccount(String id, String displayName) {
		mId = id;
		mDisplayName = displayName;
	}

	public String getId() {
		return mId;
	}

	public String getDisplayName() {
		return mDisplayName;
	}
}
