// Stand-in for the Facebook SDK (its AARs do not resolve here): called members only.
// The login screen is opened for a result; its answer, OK with the user's "id" and
// "name" extras, a cancel, or anything else, reaches the registered callback.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
	public static final int LOGIN_REQUEST_CODE = 0xFB01;
	private static final LoginManager INSTANCE = new LoginManager();

	public static LoginManager getInstance() {
		return INSTANCE;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		// A plain action intent that only a test answers, whereas the SDK starts its own login
		// activity.
		Intent intent = new Intent("com.facebook.LOGIN");
		intent.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
		activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.Callback() {
			@Override
			public void onActivityResult(int resultCode, Intent data) {
				String id = data == null ? null : data.getStringExtra("id");
				if (resultCode == Activity.RESULT_OK && id != null)
					callback.onSuccess(new LoginResult(new AccessToken(id, data.getStringExtra("name"))));
				else if (resultCode == Activity.RESULT_CANCELED)
					callback.onCancel();
				else
					callback.onError(new FacebookException("login failed with result " + resultCode));
			}
		});
	}
}
