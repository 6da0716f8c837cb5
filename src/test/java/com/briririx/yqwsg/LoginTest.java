/*
 * Checks MainUnityPlayerActivity's login paths: the login dialog's Google button, SdkLoginEx types
 * 1 to 3, cancelled sign-ins, the stored last-login marker and a missing device id. Each test
 * starts from an activity launched by Start.launch with DEVICE_ID and no billing service, and
 * sign-in screens are answered by handing the activity a result for the request code it used.
 */
package com.briririx.yqwsg;

import static com.briririx.yqwsg.Start.gameMessages;
import static com.briririx.yqwsg.Start.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private static final String DEVICE_ID = "356938035643809";

	private MainUnityPlayerActivity activity = Start.launch(DEVICE_ID, null);

	private IntentForResult nextScreen() throws InterruptedException {
		assertTrue(idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 5));
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/**
	 * Passes id and name as extras, or no intent when id is null, then waits up to two seconds for
	 * a third game message; two messages always come before a login result, which is why results
	 * are read at index 2.
	 */
	private void answer(IntentForResult screen, int resultCode, String id, String name) throws InterruptedException {
		shadowOf(activity).callOnActivityResult(screen.requestCode, resultCode,
				id == null ? null : new Intent().putExtra("id", id).putExtra("name", name));
		idleUntil(() -> gameMessages().size() > 2, 2);
	}

	private Dialog loginDialog() throws InterruptedException {
		assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() instanceof DJSDKDialog, 5));
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void sdkLoginThenTheGoogleButtonSignsIn() throws Exception {
		activity.SdkLogin();
		Dialog dialog = loginDialog();
		dialog.findViewById(R.id.sdk_google_btn).performClick();
		IntentForResult picker = nextScreen();
		assertEquals(DJSDKDialog.RC_SIGN_IN, picker.requestCode);
		answer(picker, Activity.RESULT_OK, "1234", "Alice");
		// The uid prefixes the id with gp for Google, and the same login records gp under
		// SDK_Last_Login in LoginRecord.
		assertEquals("Game.LoginSuccessCallBack({\"uid\":\"gp1234\",\"nickName\":\"Alice\"})", gameMessages().get(2));
		assertTrue(idleUntil(() -> !dialog.isShowing(), 1));
		assertEquals("gp", activity.getSharedPreferences("LoginRecord", 0).getString("SDK_Last_Login", ""));
	}

	@Test
	public void sdkLoginExOneSignsInWithFacebook() throws Exception {
		activity.SdkLoginEx(1);
		// Type 1 goes straight to a sign-in screen without the dialog, and its uid is prefixed
		// with fb.
		answer(nextScreen(), Activity.RESULT_OK, "42", "Bob");
		assertEquals("Game.LoginSuccessCallBack({\"uid\":\"fb42\",\"nickName\":\"Bob\"})", gameMessages().get(2));
	}

	@Test
	public void sdkLoginExThreeSignsInAsGuestAfterTheConfirmDialog() throws Exception {
		activity.SdkLoginEx(3);
		assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.guest_tip_title), shadowOf(confirm).getTitle());
		// The guest uid is imei followed by the device id, and the nickname is the device model.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> gameMessages().size() > 2, 1);
		assertEquals("Game.LoginSuccessCallBack({\"uid\":\"imei" + DEVICE_ID + "\",\"nickName\":\"" + Build.MODEL + "\"})",
				gameMessages().get(2));
	}

	@Test
	public void aCancelledSignInShowsTheLoginFailedToast() throws Exception {
		activity.SdkLoginEx(2);
		answer(nextScreen(), Activity.RESULT_CANCELED, null, null);
		assertEquals(activity.getString(R.string.sdk_login_fail), ShadowToast.getTextOfLatestToast());
		// Reset so the next check sees the toast from the type 1 attempt, not the one left by type
		// 2.
		ShadowToast.reset();
		activity.SdkLoginEx(1);
		answer(nextScreen(), Activity.RESULT_CANCELED, null, null);
		assertEquals(activity.getString(R.string.sdk_login_fail), ShadowToast.getTextOfLatestToast());
		// Neither cancel sent anything to the game beyond the two earlier messages.
		assertEquals(2, gameMessages().size());
	}

	@Test
	public void theLastLoginMarkerFollowsTheStoredType() throws Exception {
		// commit writes synchronously, so the dialog already reads fb when it opens.
		activity.getSharedPreferences("LoginRecord", 0).edit().putString("SDK_Last_Login", "fb").commit();
		activity.SdkLogin();
		Dialog dialog = loginDialog();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.sdk_fb_last_login).getVisibility());
		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.sdk_google_last_login).getVisibility());
	}

	@Test
	public void withoutADeviceIdTheGuestLoginFails() throws Exception {
		activity = Start.launch(null, null);
		activity.SdkLoginEx(3);
		// With no device id, a guest login shows two toasts, sdk_not_deviceinfo and then
		// sdk_login_fail, and skips the confirm dialog.
		assertTrue(idleUntil(() -> ShadowToast.shownToastCount() == 2, 5));
		assertEquals(activity.getString(R.string.sdk_login_fail), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.sdk_not_deviceinfo)));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// A second attempt fails the same way, adding two more toasts.
		activity.SdkLoginEx(3);
		assertTrue(idleUntil(() -> ShadowToast.shownToastCount() == 4, 5));
	}

	@Test
	public void sdkUserRegisterBeforeInitSdkFailsTheLogin() {
		activity.SdkUserRegister();
		// Without InitSDK the register call fails at once, and LoginFailCallBack is the only
		// message sent.
		assertEquals(Arrays.asList("Game.LoginFailCallBack()"), gameMessages());
	}
}
