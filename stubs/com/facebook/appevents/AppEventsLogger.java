// Stand-in for the Facebook SDK (its AARs do not resolve here): called members only.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
	public static void activateApp(Context context) {
		// Only logs, whereas the SDK sends an activation event.
		Log.i("AppEventsLogger", "app activated: " + context.getPackageName());
	}
}
