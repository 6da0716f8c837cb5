// Stand-in for the Play store's billing service, which the start and the tests bind
// in-process for the billing intent (Robolectric's ShadowApplication). Billing is
// supported; it lists the SKUs and prices it is given, owns only the purchases that a
// test adds, and answers unpaid: the purchase screen comes back cancelled by the user
// unless a test's own call sets it to pay.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class PlayStoreBillingService extends IInAppBillingService.Stub {
	private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
			ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	private final Context mContext;
	private final KeyPair mKeys;
	private final Map<String, String> mPrices = new LinkedHashMap<String, String>();
	private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>(); // sku: data, signature, token
	private boolean mPays = false;
	private String mPendingSku, mPendingPayload;

	public PlayStoreBillingService(Context context) throws GeneralSecurityException {
		mContext = context;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		mKeys = generator.generateKeyPair();
	}

	/** Lists a SKU for sale at the given price. */
	public synchronized void list(String sku, String price) {
		mPrices.put(sku, price);
	}

	/** A test's own call: the store then takes payment on its purchase screen. */
	public synchronized void setPays(boolean pays) {
		mPays = pays;
	}

	/** A test's own call: a purchase of the SKU that has not been consumed yet. */
	public synchronized void addOwned(String sku, String developerPayload) {
		mOwned.put(sku, purchase(sku, developerPayload));
	}

	/** What the purchase screen opened by the last buy intent answers. */
	public synchronized ActivityResult answerPurchaseScreen() {
		Intent data = new Intent();
		if (!mPays || mPendingSku == null) {
			data.putExtra("RESPONSE_CODE", USER_CANCELED);
			return new ActivityResult(Activity.RESULT_CANCELED, data);
		}
		String[] purchase = purchase(mPendingSku, mPendingPayload);
		mOwned.put(mPendingSku, purchase);
		mPendingSku = null;
		data.putExtra("RESPONSE_CODE", OK);
		data.putExtra("INAPP_PURCHASE_DATA", purchase[0]);
		data.putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
		return new ActivityResult(Activity.RESULT_OK, data);
	}

	private String[] purchase(String sku, String developerPayload) {
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("packageName", mContext.getPackageName());
		data.put("productId", sku);
		data.put("purchaseTime", System.currentTimeMillis());
		data.put("purchaseState", 0);
		data.put("developerPayload", developerPayload);
		String token = UUID.randomUUID().toString();
		data.put("purchaseToken", token);
		String json = new JSONObject(data).toString();
		try {
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(mKeys.getPrivate());
			signer.update(json.getBytes(StandardCharsets.UTF_8));
			return new String[] { json, Base64.getEncoder().encodeToString(signer.sign()), token };
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Subscriptions and other API versions get BILLING_UNAVAILABLE here, while the Play store
		// also supports subs on version 3.
		return apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (!mPrices.containsKey(sku))
				continue;
			// Details hold only productId, type and price; the Play store's details also carry a
			// title, a description, the price in micros and a currency code.
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("productId", sku);
			item.put("type", type);
			item.put("price", mPrices.get(sku));
			details.add(new JSONObject(item).toString());
		}
		Bundle bundle = response(OK);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!mPrices.containsKey(sku))
			return response(ITEM_UNAVAILABLE);
		if (mOwned.containsKey(sku))
			return response(ITEM_ALREADY_OWNED);
		mPendingSku = sku;
		mPendingPayload = developerPayload;
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
		Bundle bundle = response(OK);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
			skus.add(owned.getKey());
			data.add(owned.getValue()[0]);
			signatures.add(owned.getValue()[1]);
		}
		Bundle bundle = response(OK);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
			if (owned.getValue()[2].equals(purchaseToken)) {
				mOwned.remove(owned.getKey());
				return OK;
			}
		}
		return ITEM_NOT_OWNED;
	}
}
