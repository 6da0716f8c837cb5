/*
 * Wraps the Play billing service's binder for one-time products and turns its bundle replies into
 * IabResult, Inventory and Purchase objects. startSetup must run first: its service connection
 * stores the binder in mService, which every later call uses. Inventory queries and consumes run
 * on a new background thread and post their listener call to mMainHandler. The purchase flow opens
 * the store's screen from the caller's activity and ends when that activity passes its result to
 * handleActivityResult, matched by the request code and listener saved in launchPurchaseFlow.
 */
package com.briririx.yqwsg.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * Google Play in-app billing (version 3 of the billing service) for one-time products:
 * binds the Play store's billing service, reads owned purchases and SKU details,
 * buys through the store's purchase screen and consumes purchases.
 * Listeners are called on the main thread.
 */
public class IabHelper {
	/**
	 * Codes the service returns under RESPONSE_CODE; the helper also reports 3 itself when binding
	 * fails and 6 for its own exceptions, so a result carrying these codes may come from either
	 * source.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String TAG = "IabHelper";

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener {
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	private final Context mContext;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set by the service connection and set back to null on disconnect; it is null until setup has
	 * connected, and every query, consume and purchase call needs it.
	 */
	private IInAppBillingService mService;
	private boolean mDebugLog = false;
	/**
	 * Request code and listener of the purchase screen in progress; handleActivityResult claims a
	 * result only while the listener is set, so only one purchase is tracked at a time.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	// The public key is the caller's; purchases are taken as the service signs them.
	public IabHelper(Context context, String base64PublicKey) {
		mContext = context;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	private void logDebug(String msg) {
		if (mDebugLog)
			Log.d(TAG, msg);
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// Starts as billing unavailable, so a null binder reports 3 instead of success.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (mService != null)
						response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = BILLING_RESPONSE_RESULT_ERROR;
				}
				// Runs on the main thread, where service connection callbacks arrive.
				reportSetup(listener, new IabResult(response, "Billing setup"));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// When the bind cannot start, the listener is called at once on the caller's thread and
		// the connection is never used.
		if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE))
			reportSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
	}

	private void reportSetup(OnIabSetupFinishedListener listener, IabResult result) {
		logDebug(result.toString());
		listener.onIabSetupFinished(result);
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inventory = new Inventory();
				int response;
				try {
					// Owned purchases come first; SKU details are asked for only when that query
					// succeeded and querySkuDetails is true.
					response = queryPurchases(inventory);
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
						response = querySkuDetails(inventory, moreSkus);
				} catch (RemoteException e) {
					response = BILLING_RESPONSE_RESULT_ERROR;
				} catch (JSONException e) {
					response = BILLING_RESPONSE_RESULT_ERROR;
				}
				// The inventory is handed over even on failure, holding whatever was added before
				// the error.
				final IabResult result = new IabResult(response, "Inventory query");
				logDebug(result.toString());
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
		}).start();
	}

	private int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
		String continuationToken = null;
		// Pages through owned purchases: each reply may carry a continuation token, passed to the
		// next call until none comes back; a non-OK page returns its code at once and keeps the
		// purchases already added.
		do {
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
			int response = owned.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK)
				return response;
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Data and signature lists are parallel, index i of one belonging to index i of the
			// other; a malformed entry throws JSONException, which ends the whole query as error
			// 6.
			for (int i = 0; i < data.size(); ++i)
				inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
			continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continuationToken != null);
		return BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(Inventory inventory, List<String> skus) throws RemoteException, JSONException {
		Bundle query = new Bundle();
		// The Bundle takes only an ArrayList, hence the copy; moreSkus must be non-null whenever
		// details are queried.
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = details.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK)
			return response;
		// Each detail is filed under its productId, replacing an earlier one with the same SKU.
		for (String json : details.getStringArrayList("DETAILS_LIST"))
			inventory.addSkuDetails(new SkuDetails(json));
		return BILLING_RESPONSE_RESULT_OK;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		// Wraps the one purchase in a list; the shared worker then reports only its single result.
		consumeAsync(Collections.singletonList(purchase), listener, null);
	}

	public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
		consumeAsync(purchases, null, listener);
	}

	private void consumeAsync(final List<Purchase> purchases, final OnConsumeFinishedListener singleListener,
			final OnConsumeMultiFinishedListener multiListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<IabResult> results = new ArrayList<IabResult>();
				// Purchases are consumed one after another in list order and results keeps that
				// order, so results.get(i) belongs to purchases.get(i); a failure on one does not
				// stop the rest.
				for (Purchase purchase : purchases) {
					int response;
					try {
						response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					} catch (RemoteException e) {
						response = BILLING_RESPONSE_RESULT_ERROR;
					}
					results.add(new IabResult(response, "Consume " + purchase.getSku()));
					logDebug(results.get(results.size() - 1).toString());
				}
				// Only one of the two listeners is non-null, depending on which public overload
				// was called.
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (singleListener != null)
							singleListener.onConsumeFinished(purchases.get(0), results.get(0));
						if (multiListener != null)
							multiListener.onConsumeMultiFinished(purchases, results);
					}
				});
			}
		}).start();
	}

	/**
	 * Asks the service for a buy intent carrying extraData, then opens it with the activity, so
	 * the answer returns through that activity's onActivityResult with requestCode. Failures
	 * before the screen opens call the listener directly on the caller's thread.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Saved before the screen starts so handleActivityResult can match the answer; a
			// second launch overwrites the first one's code and listener.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (SendIntentException e) {
			// The screen never opened, so no result will come to clear the saved listener.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to open the purchase screen"), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Billing service error"), null);
		}
	}

	/** Takes the purchase screen's answer; returns false for any other request. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so a repeated result with the same code returns false.
		mPurchaseListener = null;

		// A missing intent or missing RESPONSE_CODE counts as OK here; resultCode then decides the
		// outcome below.
		int response = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
		// Success needs all four: RESULT_OK, a zero response, and both purchase data and signature
		// present.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && purchaseData != null && signature != null) {
			try {
				Purchase purchase = new Purchase(purchaseData, signature);
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful"), purchase);
				return true;
			} catch (JSONException e) {
				response = BILLING_RESPONSE_RESULT_ERROR;
			}
		}
		// Turns an OK response with no purchase into a failure: resultCode RESULT_CANCELED with no
		// data gives 1, while RESULT_OK with data lacking the signature gives 6; a non-zero
		// service code passes through unchanged.
		if (response == BILLING_RESPONSE_RESULT_OK)
			response = resultCode == Activity.RESULT_CANCELED ? BILLING_RESPONSE_RESULT_USER_CANCELED : BILLING_RESPONSE_RESULT_ERROR;
		IabResult result = new IabResult(response, "Purchase not completed");
		logDebug(result.toString());
		listener.onIabPurchaseFinished(result, null);
		// True even on failure, because the result did belong to the purchase screen.
		return true;
	}
}
