// Stand-in for Google sign-in (play-services-auth is not served here): called members only.
// The sign-in intent opens the account picker; its answer carries the picked
// account as the extras "id" and "name", and a cancelled picker carries none.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Auth {
	public static final String GOOGLE_SIGN_IN_API = "Auth.GOOGLE_SIGN_IN_API";
	public static final SignInApi GoogleSignInApi = new SignInApi();

	public static final class SignInApi {
		/**
		 * The client is ignored, and the intent names an action rather than a Play services
		 * activity.
		 */
		public Intent getSignInIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
		}

		public GoogleSignInResult getSignInResultFromIntent(Intent data) {
			String id = data == null ? null : data.getStringExtra("id");
			return new GoogleSignInResult(id == null ? null : new GoogleSignInAccount(id, data.getStringExtra("name")));
		}
	}
}
