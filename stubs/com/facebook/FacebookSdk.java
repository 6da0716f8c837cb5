// Stand-in for the Facebook SDK (its AARs do not resolve here): called members only.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	/**
	 * Does nothing, whereas the SDK's call sets the SDK up.
	 */
	public static void sdkInitialize(Context context) {
	}
}
