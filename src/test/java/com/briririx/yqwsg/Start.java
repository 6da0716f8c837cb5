package com.briririx.yqwsg;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.android.vending.billing.PlayStoreBillingService;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: does the Android host's part for MainUnityPlayerActivity under Robolectric,
 * then reads commands from standard input (see README.md). Options, as system properties:
 * device.id (the device id), store.listing (sku=price,… that the Play store lists).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private static final String EOF = "\u0000EOF";

	private MainUnityPlayerActivity activity;
	private PlayStoreBillingService store;
	private int messagesSeen, toastsSeen, dialogsSeen;
	private ShadowActivity.IntentSenderRequest purchaseScreen;
	private boolean lastScreenIsPurchase, finished;
	private int lastRequestCode = -1;

	/** Sets the device up (phone permission granted, device id, the store bound when given) and starts the activity. */
	public static MainUnityPlayerActivity launch(String deviceId, PlayStoreBillingService store) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(deviceId);
		if (store != null) {
			Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
					new ComponentName("com.android.vending", PlayStoreBillingService.class.getName()), store);
		}
		return Robolectric.buildActivity(MainUnityPlayerActivity.class).setup().get();
	}

	/** Lets time pass while the main looper runs, until the condition holds or the seconds are up. */
	public static boolean idleUntil(BooleanSupplier condition, double seconds) throws InterruptedException {
		long deadline = System.nanoTime() + (long) (seconds * 1e9);
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean() || System.nanoTime() > deadline)
				return condition.getAsBoolean();
			Thread.sleep(20);
		}
	}

	/** The messages sent to the game so far, as GameObject.Method(arg). */
	public static List<String> gameMessages() {
		return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(item -> item.msg).toList();
	}

	@Test
	public void run() throws Exception {
		store = new PlayStoreBillingService(RuntimeEnvironment.getApplication());
		for (String item : System.getProperty("store.listing", "").split(","))
			if (item.contains("="))
				store.list(item.substring(0, item.indexOf('=')), item.substring(item.indexOf('=') + 1));
		String deviceId = System.getProperty("device.id", "");
		activity = launch(deviceId.isEmpty() ? null : deviceId, store);

		BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null;)
					lines.add(line);
			} catch (Exception e) {
				System.out.println("input: " + e);
			}
			lines.add(EOF);
		});
		reader.setDaemon(true);
		reader.start();
		System.out.println("started " + activity.getClass().getSimpleName());
		for (String line; (line = lines.poll(50, TimeUnit.MILLISECONDS)) != EOF;) {
			idleUntil(() -> false, 0);
			report();
			if (line == null || line.trim().isEmpty())
				continue;
			System.out.println("> " + line.trim());
			try {
				command(line.trim().split(" +"));
			} catch (Exception e) {
				System.out.println("error: " + (e.getCause() != null ? e.getCause() : e));
			}
			idleUntil(() -> false, 0);
			report();
		}
	}

	private void command(String[] words) throws Exception {
		switch (words[0]) {
		case "wait":
			long end = System.nanoTime() + (long) (Double.parseDouble(words[1]) * 1e9);
			while (System.nanoTime() < end) {
				idleUntil(() -> false, 0.05);
				report();
			}
			return;
		case "tap":
			tap(words[1]);
			return;
		case "answer":
			answer(words);
			return;
		default:
			call(words);
		}
	}

	private void tap(String name) {
		if (name.equals("positive") || name.equals("negative")) {
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			if (alert != null && alert.isShowing()) {
				alert.getButton(name.equals("positive") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
				return;
			}
		}
		int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; --i) {
			View view = id == 0 || !dialogs.get(i).isShowing() ? null : dialogs.get(i).findViewById(id);
			if (view != null) {
				view.performClick();
				return;
			}
		}
		System.out.println("nothing to tap: " + name);
	}

	private void answer(String[] words) {
		if (lastScreenIsPurchase) {
			ActivityResult result = store.answerPurchaseScreen();
			System.out.println("the purchase screen answers " + result.getResultCode());
			shadowOf(activity).callOnActivityResult(lastRequestCode, result.getResultCode(), result.getResultData());
		} else if (lastRequestCode >= 0) {
			Intent data = new Intent();
			for (int i = 2; i < words.length; ++i)
				data.putExtra(words[i].substring(0, words[i].indexOf('=')), words[i].substring(words[i].indexOf('=') + 1));
			shadowOf(activity).callOnActivityResult(lastRequestCode, Integer.parseInt(words[1]), data);
		} else {
			System.out.println("no screen waits for an answer");
		}
		lastRequestCode = -1;
		lastScreenIsPurchase = false;
	}

	private void call(String[] words) throws Exception {
		for (Method method : MainUnityPlayerActivity.class.getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (!method.getName().equals(words[0]) || types.length != words.length - 1)
				continue;
			Object[] args = new Object[types.length];
			for (int i = 0; i < types.length; ++i) {
				String word = words[i + 1];
				args[i] = types[i] == int.class ? Integer.valueOf(word) : types[i] == float.class ? Float.valueOf(word)
						: types[i] == boolean.class ? Boolean.valueOf(word) : word;
			}
			Object result = method.invoke(Modifier.isStatic(method.getModifiers()) ? null : activity, args);
			if (method.getReturnType() != void.class)
				System.out.println("returns " + result);
			return;
		}
		System.out.println("the activity has no public method " + words[0] + " with " + (words.length - 1) + " arguments");
	}

	/** Prints what happened since the last report: messages to the game, toasts, dialogs and screens. */
	private void report() {
		List<String> messages = gameMessages();
		for (; messagesSeen < messages.size(); ++messagesSeen)
			System.out.println(messages.get(messagesSeen));
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toastsSeen < toasts.size(); ++toastsSeen)
			System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text"));
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (; dialogsSeen < dialogs.size(); ++dialogsSeen)
			System.out.println(describe(dialogs.get(dialogsSeen)));
		ShadowActivity.IntentSenderRequest sender = shadowOf(activity).getLastIntentSenderRequest();
		for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null;) {
			boolean purchase = sender != purchaseScreen;
			int requestCode = purchase ? sender.requestCode : started.requestCode;
			purchaseScreen = sender;
			System.out.println("screen: " + started.intent.getAction() + (started.intent.getData() != null ? " " + started.intent.getData() : "")
					+ (requestCode >= 0 ? " (request " + requestCode + ")" : ""));
			if (requestCode >= 0) {
				lastRequestCode = requestCode;
				lastScreenIsPurchase = purchase;
			}
		}
		if (activity.isFinishing() && !finished) {
			finished = true;
			System.out.println("the activity finishes");
		}
	}

	private static String describe(Dialog dialog) {
		StringBuilder text = new StringBuilder("dialog:");
		if (dialog instanceof AlertDialog) {
			ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
			if (alert.getTitle().length() > 0)
				text.append(" \"").append(alert.getTitle()).append('"');
			text.append(" \"").append(alert.getMessage()).append('"');
			for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
				Button button = ((AlertDialog) dialog).getButton(which);
				if (button != null && button.getVisibility() == View.VISIBLE)
					text.append(" [").append(which == DialogInterface.BUTTON_POSITIVE ? "positive" : "negative").append(": ").append(button.getText()).append(']');
			}
		} else {
			describeViews(dialog.getWindow().getDecorView(), text);
		}
		return text.toString();
	}

	private static void describeViews(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view.getId() > 0 && view.getId() >>> 24 == 0x7f)
			text.append(" [").append(view.getResources().getResourceEntryName(view.getId()))
					.append(view instanceof Button ? ": " + ((Button) view).getText() : "").append(']');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
				describeViews(((ViewGroup) view).getChildAt(i), text);
	}
}
