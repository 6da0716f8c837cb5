// Stand-in for the Facebook SDK (its AARs do not resolve here): called members only.
package com.facebook;

public interface FacebookCallback<RESULT> {
	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
