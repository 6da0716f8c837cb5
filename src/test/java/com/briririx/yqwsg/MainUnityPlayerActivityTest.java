/*
 * Checks the activity's start-up, SDK init, splash screen, message handling and channel getters,
 * each with an activity launched with no device id and no billing service. Game messages and
 * looper pumping come from Start's helpers, so results posted to the main thread are seen only
 * after idleUntil.
 */
package com.briririx.yqwsg;

import static com.briririx.yqwsg.Start.gameMessages;
import static com.briririx.yqwsg.Start.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainUnityPlayerActivityTest {
	private final MainUnityPlayerActivity activity = Start.launch(null, null);

	@Test
	public void startHostsTheUnityPlayerFullScreenBindsBillingAndChecksForAnUpdate() throws Exception {
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof UnityPlayer);
		activity.onWindowFocusChanged(true);
		assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, activity.getWindow().getDecorView().getSystemUiVisibility());
		// The billing bind is attempted even though no store answers it, so exactly one service
		// connection is recorded.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		// hasCheckFinish turns true once the update check ends; the test allows up to ten seconds.
		assertTrue(idleUntil(() -> activity.hasCheckFinish, 10));
	}

	@Test
	public void initSdkTellsTheGameAndFinishesASecondLater() throws Exception {
		activity.InitSDK();
		// After 0.3 seconds only SdkFuncCallBack has arrived; InitFinishCallBack follows later,
		// within three more seconds.
		idleUntil(() -> false, 0.3);
		assertEquals(Arrays.asList("Game.SdkFuncCallBack({\"loginWndLogout\":true})"), gameMessages());
		assertTrue(idleUntil(() -> gameMessages().contains("Game.InitFinishCallBack()"), 3));
	}

	@Test
	public void splashShowsProgressAndEndsInSplashShowFinish() throws Exception {
		activity.Game_ShowSplashScreen();
		idleUntil(() -> false, 0);
		View decor = activity.getWindow().getDecorView();
		ProgressBar progressBar = decor.findViewWithTag("djsg_progressbar");
		activity.Game_SplahScreenProgress(0.5f);
		idleUntil(() -> false, 0);
		// A progress of 0.5 shows as 500 on the bar.
		assertEquals(500, progressBar.getProgress());
		activity.Game_HideSplashScreen();
		assertTrue(idleUntil(() -> gameMessages().contains("Game.SplashShowFinish()"), 10));
		// Hiding ends with SplashShowFinish and removes the splash image view.
		assertNull(decor.findViewWithTag("djsg_imageview0"));
	}

	@Test
	public void sdkMsgHandleOpensTheExitDialogOnBackAndHandsOtherMessagesOn() throws Exception {
		activity.SdkMsgHandle("not json");
		activity.SdkMsgHandle("{\"msg\":\"Login\",\"zoneId\":\"1\"}");
		idleUntil(() -> false, 0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Text that is not JSON is logged under onSdkMsg as jsonParam error, and a Login message
		// opens no dialog.
		assertEquals("jsonParam error", ShadowLog.getLogsForTag("onSdkMsg").get(0).msg);

		activity.SdkMsgHandle("{\"msg\":\"keyPressed\",\"key\":\"back\"}");
		idleUntil(() -> false, 0);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.exit_game_info), shadowOf(exit).getMessage());
		// The negative button closes the exit dialog and keeps the activity running.
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idleUntil(() -> false, 0);
		assertFalse(exit.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void gettersAndThisChannelsHooks() throws Exception {
		assertEquals("lyandhtgp", activity.GetSDKChannel());
		assertEquals(Arrays.asList("", "", ""), Arrays.asList(activity.GetTDKey(), activity.GetReYunKey(), activity.GetDEKey()));
		activity.InitSDK();
		assertTrue(idleUntil(() -> gameMessages().contains("Game.InitFinishCallBack()"), 3));
		activity.SdkLogout();
		activity.SdkOpenCenter();
		activity.SdkEnterFeedback();
		activity.ThridShare("player", "title", "text");
		idleUntil(() -> false, 0.2);
		// The two messages are SdkFuncCallBack and InitFinishCallBack from InitSDK; logout,
		// centre, feedback and share add none and open no dialog.
		assertEquals(2, gameMessages().size());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
