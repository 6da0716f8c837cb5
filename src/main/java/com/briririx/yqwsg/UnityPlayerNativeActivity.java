/*
 * Hosts a Unity player as the whole content view of a FragmentActivity, creating it once when the
 * activity is created.
 */
package com.briririx.yqwsg;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerNativeActivity extends FragmentActivity {
	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
	}
}
