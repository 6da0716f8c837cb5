/*
 * Robolectric tests of the update check, the HTTP helper, the APK download and the game messages,
 * all reached through a MainUnityPlayerActivity launched by Start. Each test drives the main
 * looper with idleUntil before it asserts, because the behaviour it checks arrives through posted
 * work. Files written by serve go into a per-test temporary folder, and one HTTPS UpdateServer
 * reads that folder on each request. stopServer shuts the server after every test, so the next
 * test can bind the same port again.
 */
package com.evbeto.sg;

import static com.briririx.yqwsg.Start.gameMessages;
import static com.briririx.yqwsg.Start.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.briririx.yqwsg.DJSDKDialog;
import com.briririx.yqwsg.MainUnityPlayerActivity;
import com.briririx.yqwsg.Start;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import update.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class SGSdkBaseActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Null until the first serve call in a test, and it stays null in tests that serve nothing, so
	 * nothing answers requests to update.example.
	 */
	private HttpServer server;
	private MainUnityPlayerActivity activity;

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	/**
	 * Writes the file first and starts the server at most once per test; later calls only add
	 * files, which are picked up because the server reads from disk on every request.
	 */
	private void serve(String name, byte[] body) throws Exception {
		Files.write(new File(folder.getRoot(), name).toPath(), body);
		if (server == null)
			server = UpdateServer.start(folder.getRoot());
	}

	/**
	 * Takes package and version pairs and makes one forced app entry per pair, all with the same
	 * URL and description; an odd count throws ArrayIndexOutOfBoundsException. For example, ("p",
	 * "1.0") gives one app element for p holding a version element named 1.0 with force true.
	 */
	private static byte[] updateXml(String... packagesAndVersions) {
		StringBuilder xml = new StringBuilder("<update>");
		for (int i = 0; i < packagesAndVersions.length; i += 2)
			xml.append("<app package=\"").append(packagesAndVersions[i]).append("\" url=\"https://update.example/game.apk\" desc=\"Bug fixes\">")
					.append("<version name=\"").append(packagesAndVersions[i + 1]).append("\" force=\"true\"/></app>");
		return xml.append("</update>").toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Login is requested only after the update check has finished; the result of the second wait
	 * is not checked, since each test asserts which dialog it got.
	 */
	private void startAndLogin() throws InterruptedException {
		activity = Start.launch(null, null);
		assertTrue(idleUntil(() -> activity.hasCheckFinish, 10));
		activity.SdkLogin();
		idleUntil(() -> ShadowDialog.getLatestDialog() != null, 5);
	}

	@Test
	public void aForcedUpdateShowsTheUpdateDialogWhoseDownloadOpensTheUrl() throws Exception {
		serve("APKCheckUpdate.xml", updateXml("com.briririx.yqwsg", "1.0.0"));
		startAndLogin();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New Update Available", shadowOf(dialog).getTitle());
		assertEquals("Bug fixes", shadowOf(dialog).getMessage());
		// With force set, the negative button must not be visible, so the update cannot be
		// dismissed.
		assertNotEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The condition is never true and the limit is 0, so this call is used only to idle the
		// looper for the work the click posted.
		idleUntil(() -> false, 0);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://update.example/game.apk", opened.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void anUnlistedVersionOrPackageLetsTheLoginDialogShow() throws Exception {
		// Version 1.0.0, which brings up the dialog in the forced-update test, is listed here only
		// for another package, and the app's own entry names 0.9, so neither entry may bring it
		// up.
		serve("APKCheckUpdate.xml", updateXml("com.other.game", "1.0.0", "com.briririx.yqwsg", "0.9"));
		startAndLogin();
		assertTrue(ShadowDialog.getLatestDialog() instanceof DJSDKDialog);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void anUpdateServerThatDoesNotAnswerLetsLoginGoOn() throws Exception {
		// Nothing is served and no server runs, yet the failed check must still end with the login
		// dialog.
		startAndLogin();
		assertTrue(ShadowDialog.getLatestDialog() instanceof DJSDKDialog);
	}

	@Test
	public void executeHttpRequestHandsTheResponseOrNullToTheListenerOnTheMainThread() throws Exception {
		serve("hello.txt", "hello".getBytes(StandardCharsets.UTF_8));
		activity = Start.launch(null, null);
		List<Object> results = new ArrayList<Object>();
		// Records the body, or null when there is no response, then userData. An exception while
		// reading the body is recorded in its place, which makes the final equality fail.
		SGSdkBaseActivity.IHttpRequestFinishListener listener = (response, userData) -> {
			assertEquals(Looper.getMainLooper(), Looper.myLooper());
			try {
				results.add(response == null ? null : EntityUtils.toString(response.getEntity()));
			} catch (Exception e) {
				results.add(e);
			}
			results.add(userData);
		};
		activity.ExecuteHttpRequest(new HttpGet("https://update.example/hello.txt"), SGSdkBaseActivity.SdkHttpRequestMode.http, listener, "first");
		assertTrue(idleUntil(() -> results.size() == 2, 10));
		// With the server gone, the second request must reach the listener as a null response.
		// server is cleared so that stopServer does not stop it a second time.
		server.stop(0);
		server = null;
		activity.ExecuteHttpRequest(new HttpGet("https://update.example/hello.txt"), SGSdkBaseActivity.SdkHttpRequestMode.http, listener, "second");
		assertTrue(idleUntil(() -> results.size() == 4, 10));
		assertEquals(Arrays.asList("hello", "first", null, "second"), results);
	}

	@Test
	public void getFileFromServerWritesTheServedBytesToUpdateApk() throws Exception {
		byte[] apk = new byte[3000];
		// The fixed seed gives the same 3000 bytes on every run.
		new Random(1).nextBytes(apk);
		serve("update.apk", apk);
		activity = Start.launch(null, null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ProgressDialog progress = new ProgressDialog(activity);
		// Runs on the test thread with no idling afterwards, so the file is complete when this
		// call returns, and the progress ends at the byte count, 3000.
		SGSdkBaseActivity.getFileFromServer("https://update.example/update.apk", progress);
		assertArrayEquals(apk, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "update.apk").toPath()));
		assertEquals(apk.length, progress.getProgress());
	}

	@Test
	public void notifyGameAndTheHooksForChannelSubclasses() throws Exception {
		activity = Start.launch(null, null);
		activity.NotifyGame("Custom", "arg");
		activity.NotifyLogoutSuccess();
		// Only the NotifyGame call may reach the game, as Game.Custom(arg); logout and the
		// SDK-specific operation must send nothing.
		activity.ExecuteSdkSpecificOperation(1, null);
		idleUntil(() -> false, 0);
		assertEquals(Arrays.asList("Game.Custom(arg)"), gameMessages());

		Bundle meta = new Bundle();
		meta.putString("CHANNEL", "gp");
		// Sets the application metadata through the package manager shadow. An absent key must
		// give an empty string, not null.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = meta;
		assertEquals("gp", MainUnityPlayerActivity.getManifestMeta(activity, "CHANNEL"));
		assertEquals("", MainUnityPlayerActivity.getManifestMeta(activity, "MISSING"));
	}
}
