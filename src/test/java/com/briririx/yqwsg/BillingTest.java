/*
 * Drives MainUnityPlayerActivity's payment calls under Robolectric, with a PlayStoreBillingService
 * bound as the Play billing service through Start.launch. Each test reads what the activity sent
 * to the game from Start.gameMessages and lets posted and background work finish with
 * Start.idleUntil, which pumps the main looper. JUnit builds a new instance per test, so each test
 * gets a fresh store listing one SKU at US$0.99.
 */
package com.briririx.yqwsg;

import static com.briririx.yqwsg.Start.gameMessages;
import static com.briririx.yqwsg.Start.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.PlayStoreBillingService;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private static final String SKU = "com.briririx.yqwsg6";
	private static final String INIT = "Game.InitFinishCallBack()";

	private final PlayStoreBillingService store;
	private MainUnityPlayerActivity activity;

	public BillingTest() throws Exception {
		store = new PlayStoreBillingService(RuntimeEnvironment.getApplication());
		store.list(SKU, "US$0.99");
	}

	/**
	 * Launches with the given store, where null leaves billing unbound, and waits for
	 * InitFinishCallBack, which PayWithAmount needs before it can succeed.
	 */
	private void startAndInit(PlayStoreBillingService boundStore) throws InterruptedException {
		activity = Start.launch(null, boundStore);
		activity.InitSDK();
		assertTrue(idleUntil(() -> gameMessages().contains(INIT), 3));
	}

	private IntentSenderRequest payForSku() throws InterruptedException {
		activity.PayWithAmount("0.99", "bill-7", "Gems", "role1", "zone1", SKU, "extra");
		// Waits up to two seconds for the activity to start the purchase screen as an intent
		// sender.
		idleUntil(() -> shadowOf(activity).getLastIntentSenderRequest() != null, 2);
		return shadowOf(activity).getLastIntentSenderRequest();
	}

	private List<String> ownedSkus() {
		// Reads what the store still holds as owned; an empty list after a purchase means the
		// activity consumed it.
		return store.getPurchases(3, activity.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
	}

	@Test
	public void theListedPricesReachTheGameAtStart() throws Exception {
		store.list("com.briririx.yqwsg30", "US$4.99");
		store.list("com.other.sku", "US$1.99");
		activity = Start.launch(null, store);
		// The price message is the first to reach the game, sent during start-up without InitSDK.
		assertTrue(idleUntil(() -> !gameMessages().isEmpty(), 5));
		String message = gameMessages().get(0);
		assertTrue(message.startsWith("Game.PayItemInfoBack("));
		// 21 is the length of Game.PayItemInfoBack( so the substring is the JSON argument; its two
		// entries are the two com.briririx.yqwsg SKUs, leaving com.other.sku out.
		JSONObject prices = new JSONObject(message.substring(21, message.length() - 1));
		assertEquals(2, prices.length());
		assertEquals("US$0.99", prices.getString(SKU));
		assertEquals("US$4.99", prices.getString("com.briririx.yqwsg30"));
	}

	@Test
	public void aPaidPurchaseSendsItsDataAndSignatureToTheGame() throws Exception {
		startAndInit(store);
		store.setPays(true);
		IntentSenderRequest purchaseScreen = payForSku();
		// The screen must be opened with the request code the activity later matches in
		// onActivityResult.
		assertEquals(DJSDKDialog.PY_IAB_CODE, purchaseScreen.requestCode);
		ActivityResult answer = store.answerPurchaseScreen();
		shadowOf(activity).callOnActivityResult(purchaseScreen.requestCode, answer.getResultCode(), answer.getResultData());

		String message = gameMessages().get(gameMessages().size() - 1);
		assertTrue(message.startsWith("Game.PaySuccessCallBack("));
		// 24 is the length of Game.PaySuccessCallBack( and the argument is Base64 of a JSON object
		// whose data and sign repeat the screen's purchase data and signature verbatim.
		JSONObject sent = new JSONObject(new String(Base64.decode(message.substring(24, message.length() - 1), Base64.DEFAULT)));
		assertEquals(answer.getResultData().getStringExtra("INAPP_PURCHASE_DATA"), sent.getString("data"));
		assertEquals(answer.getResultData().getStringExtra("INAPP_DATA_SIGNATURE"), sent.getString("sign"));
		// The bill id passed to PayWithAmount travels as the purchase's developer payload.
		assertEquals("bill-7", new JSONObject(sent.getString("data")).getString("developerPayload"));
		assertTrue(idleUntil(() -> ownedSkus().isEmpty(), 2));
	}

	@Test
	public void payWithAmountBeforeInitSdkFails() {
		activity = Start.launch(null, store);
		activity.PayWithAmount("0.99", "bill-7", "Gems", "role1", "zone1", SKU, "extra");
		// No idling here: the fail callback is sent synchronously.
		assertTrue(gameMessages().contains("Game.PayFailCallBack()"));
	}

	@Test
	public void withoutABillingServiceThePayFailedToastShows() throws Exception {
		startAndInit(null);
		activity.PayWithAmount("0.99", "bill-7", "Gems", "role1", "zone1", SKU, "extra");
		// A zero-second idle runs the looper once so the toast posted by the failure is shown.
		idleUntil(() -> false, 0);
		assertEquals(activity.getString(R.string.sdk_pay_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anUnpaidPurchaseSendsNothingAndOtherRequestCodesAreLeftAlone() throws Exception {
		startAndInit(store);
		IntentSenderRequest purchaseScreen = payForSku();
		Intent paidLooking = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_DATA_SIGNATURE", "sig")
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + SKU + "\",\"purchaseToken\":\"token\"}");
		// 1234 is not the purchase request code, so this paid-looking answer must be ignored.
		shadowOf(activity).callOnActivityResult(1234, Activity.RESULT_OK, paidLooking);
		ActivityResult answer = store.answerPurchaseScreen();
		// Without setPays(true) the store's screen answers canceled.
		assertEquals(Activity.RESULT_CANCELED, answer.getResultCode());
		shadowOf(activity).callOnActivityResult(purchaseScreen.requestCode, answer.getResultCode(), answer.getResultData());
		idleUntil(() -> false, 0.2);
		// Neither answer may add a game message after INIT or show a toast.
		assertEquals(INIT, gameMessages().get(gameMessages().size() - 1));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void aPurchaseStillOwnedAtStartIsConsumed() throws Exception {
		store.addOwned(SKU, "old-bill");
		activity = Start.launch(null, store);
		// A purchase owned before launch is consumed during start-up, with no InitSDK call.
		assertTrue(idleUntil(() -> ownedSkus().isEmpty(), 5));
	}
}
