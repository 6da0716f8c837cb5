/*
 * Presents a full-screen login dialog and puts three sign-in routes (Facebook, Google and a
 * device-id guest login) and in-app billing behind one object owned by the host activity. SDKInit
 * must run first: it stores the SKU list, builds the Google client and starts billing setup. When
 * setup succeeds, billing queries the inventory, reports prices back to the host and consumes any
 * purchases still owned. Every login route ends in LoginSuccess or LoginFail, which clear the
 * mStartLogin guard and report to the listener set by SDKLogin or SDKLoginEx. The host activity
 * must forward onActivityResult here so that Google, Facebook and billing results reach their
 * handlers.
 */
package com.briririx.yqwsg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.briririx.yqwsg.util.IabHelper;
import com.briririx.yqwsg.util.IabResult;
import com.briririx.yqwsg.util.Inventory;
import com.briririx.yqwsg.util.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the Google client's connection-failure listener, so a failed connection clears the login
 * guard.
 */
public class DJSDKDialog extends Dialog implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {
	/**
	 * Request code given to startActivityForResult for Google sign-in; onActivityResult compares
	 * against it to route the result.
	 */
	public static final int RC_SIGN_IN = 9001;
	
	private View localView;
	
	private Activity mActivity;
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Stays null until the first Facebook login and is replaced on every attempt; onActivityResult
	 * forwards non-Google results to it only when it is set.
	 */
	public CallbackManager callbackManager;
	// SDK Dialog Button;
	private Button mFbBtn, mGoogleBtn;
	private Button mWxBtn;
	private Button mGuestBtn;
	
	private SDKLoginFinishedListener mLoginListener;
	
	/**
	 * Request code handed to the billing helper when a purchase flow is launched.
	 */
	public static final int PY_IAB_CODE = 9010;
	IabHelper mHelper;
	private String base64EncodedPublicKey = "";
	/**
	 * Set only when billing setup reports success; SDKPay refuses to start a purchase while it is
	 * false.
	 */
	private boolean supportIAB = false;
	
	/**
	 * Used both for the inventory query and for walking the query results, so SDKInit must set it
	 * before billing setup finishes.
	 */
	private ArrayList<String> mSkus;
	/**
	 * Null until an inventory query succeeds, and reset to null when a query fails; SDKPay treats
	 * null as billing unavailable.
	 */
	private Inventory mInventory = null;
	
	/**
	 * Guards against overlapping logins: it is set when a Google or guest login starts and cleared
	 * by LoginSuccess, LoginFail or a Google connection failure.
	 */
	private boolean mStartLogin = false;
	/**
	 * Read from preferences when the dialog is created and used only to mark which button was used
	 * last.
	 */
	private String mLastLoginType = null;
	/**
	 * Names the preferences file and key under which LoginSuccess stores the type prefix of the
	 * last non-guest login.
	 */
	private static String lastLoginRecord = "LoginRecord";
	private static String lastLoginKey = "SDK_Last_Login";
	
	public static String WX_APPID = "YOUR_WX_APPID";
	public static String WX_APPSEC = "YOUR_WX_APPSECRET";
	public static String WX_TOKEN_DATA = "WX_TOKEN_DATA";
	
	/**
	 * Receives the outcome of every login route; when ret is false, userId and userName are null.
	 */
	public interface SDKLoginFinishedListener {
		public void onLoginFinished(boolean ret, String userId, String userName);
	}
	
	/**
	 * The activity must also be a FragmentActivity and a MainUnityPlayerActivity, because SDKInit
	 * and the inventory listener cast it to those types.
	 */
	public DJSDKDialog(Activity context) {
		super(context);
		mActivity = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		
		LayoutInflater inflater = mActivity.getLayoutInflater();
		localView = inflater.inflate(R.layout.djsdk_login_dialog, null);
		setContentView(localView);
		initView();
		initListener();
		// DealLastLogin looks up views by id, so it must run after setContentView.
		DealLastLogin();
				
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				  WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.hide();
	}
	
	/**
	 * Sets up the Facebook SDK and app-event logging, then builds a Google sign-in client that
	 * asks for the email. enableAutoManage binds that client to the activity's lifecycle and needs
	 * a FragmentActivity. Billing setup is started last.
	 */
	public void SDKInit(String sdkAppId, String sdkAppKey, ArrayList<String> skuList) {
		mSkus = skuList;
		FacebookSdk.sdkInitialize(mActivity.getApplicationContext());
		AppEventsLogger.activateApp(mActivity.getApplicationContext());
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.build();
		mGoogleApiClient = new GoogleApiClient.Builder(mActivity.getApplicationContext())
				.enableAutoManage((FragmentActivity)mActivity /* FragmentActivity */,this /* OnConnectionFailedListener */)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
				.build(); 
		regToWx();
		InitIab();
	}
	
	/**
	 * Records the listener and shows the dialog; the route itself is chosen later by a button tap
	 * in onClick.
	 */
	public void SDKLogin(SDKLoginFinishedListener loginListener) {
		mLoginListener = loginListener;
		show();
	}
	
	/**
	 * Starts a route directly by number: 1 is Facebook, 2 Google, 3 guest and 5 the wx route. Any
	 * other number only shows the dialog. While a Google or guest login is in progress, the method
	 * returns at once.
	 */
	public void SDKLoginEx(SDKLoginFinishedListener loginListener, int type) {
		if(mStartLogin)
			return;
		
		mLoginListener = loginListener;
		show();
		if(type == 1)		//fb
			HandleFBLogin();
		if(type == 2) {		//google
			HandleGoogleLogin();
			mStartLogin = true;
		}
		if(type == 3) {		//GUEST
			// The guard is set before the call because HandleGuestLogin can fail at once and clear
			// it through LoginFail; setting it afterwards would leave it stuck at true.
			mStartLogin = true;
			HandleGuestLogin();
		}
		if(type == 5)		//wx
			HandleWXLogin();
	}
	
	/**
	 * Setup runs asynchronously. Only on success does it flag billing support and query the
	 * inventory for mSkus.
	 */
	private void InitIab() {
		mHelper = new IabHelper(mActivity, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess()) {
					supportIAB = true;
					if (mHelper == null) return;
					
					// Passing true asks for item details as well as owned purchases; the inventory
					// listener needs those details for prices.
					mHelper.queryInventoryAsync( true, mSkus, mGotInventoryListener );
				}
			}
	    });
	}
	
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	    // On success, gathers every owned purchase among mSkus for consumption and every known
	    // price into a SKU-to-price map that is sent to the host as JSON. On failure the cached
	    // inventory is dropped, so SDKPay reports billing unavailable.
	    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	        
	        // Have we been disposed of in the meantime? If so, quit.
	        if (mHelper == null) return;

	        // Did the query succeed?
	        if (result.isSuccess()) {
	            mInventory = inventory;
	                        
	            List<Purchase> consumeItems = new ArrayList<Purchase>();
				// Consuming owned items lets the same SKU be bought again. For example, if only
				// the second SKU is still owned, consumeItems ends up with that one purchase.
				for( int i = 0; i < mSkus.size(); ++i ) {
					String shopId = mSkus.get(i);
					if ( !mInventory.hasPurchase(shopId) )
			        {
						continue;
						
			        }else {
			        	Purchase p = mInventory.getPurchase( shopId );
			        	consumeItems.add(p);
			        }
				}
				Map<String, String> map = new HashMap<String, String>();
				for (int i = 0; i < mSkus.size(); ++i) {
					String shopId = mSkus.get(i);
					if (mInventory.hasDetails(shopId)) {
						String price = mInventory.getSkuDetails(shopId).getPrice();
						map.put(shopId, price);
					}
				} 
				// Prices are sent only when at least one SKU has details; two SKUs with details
				// give a two-entry JSON object keyed by SKU.
				if (map.size() > 0) {
					JSONObject jsonObject = new JSONObject(map);
					((MainUnityPlayerActivity)mActivity).OnPayItemInfoBack(jsonObject.toString());
				}
				if (consumeItems.size() > 0) {
					mHelper.consumeAsync(consumeItems, new IabHelper.OnConsumeMultiFinishedListener(){
						@Override
						public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
							// Results are matched to purchases by index, and only successfully
							// consumed SKUs are erased from the cached inventory.
							for (int i = 0; i < results.size(); ++i) {
								if (results.get(i).isSuccess() && mInventory.hasPurchase(purchases.get(i).getSku())) {
									mInventory.erasePurchase(purchases.get(i).getSku());
								}
							}
						}
					});

				}
	        } else {
	            mInventory = null;
	        }
	    }
	};


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
	private void initListener() {
		mFbBtn.setOnClickListener(this);
		mGoogleBtn.setOnClickListener(this);
	}
	
	private void initView() {
		mFbBtn = findViewById(R.id.sdk_fb_btn);
		mGoogleBtn = findViewById(R.id.sdk_google_btn);
	}
	
	private void DealLastLogin() {
		SharedPreferences sp =  mActivity.getApplicationContext().getSharedPreferences(lastLoginRecord, Context.MODE_PRIVATE);
		if (sp != null) {
			mLastLoginType = sp.getString(lastLoginKey, "");
		}
		findViewById(R.id.sdk_google_last_login).setVisibility(View.INVISIBLE);
		findViewById(R.id.sdk_fb_last_login).setVisibility(View.INVISIBLE);
		if (mLastLoginType != null) {
			if (mLastLoginType.startsWith("gp")) {
				findViewById(R.id.sdk_google_last_login).setVisibility(View.VISIBLE);
			}
			if (mLastLoginType.startsWith("fb")) {
				findViewById(R.id.sdk_fb_last_login).setVisibility(View.VISIBLE);
			}
			if (mLastLoginType.startsWith("wx")) {}
		}
	}
	
	@Override
	public void onClick(View v) {
		int Id = v.getId();
		
		if (Id == R.id.sdk_fb_btn || Id == R.id.sdk_google_btn || Id == R.id.sdk_wx_btn || Id == R.id.sdk_device_btn) {
			if (!isNetworkAvailable(mActivity)) {
				Toast.makeText(mActivity, R.string.sdk_net_fail, Toast.LENGTH_LONG).show();
				return;
			}
		}
	
		switch (Id) {
		case R.id.sdk_fb_btn:
			HandleFBLogin();
			break;
		case R.id.sdk_device_btn:
			HandleGuestLogin();
			break;
		case R.id.sdk_google_btn:
			if(mStartLogin)
				return;
			mStartLogin = true;
			HandleGoogleLogin();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns true as soon as any network from getAllNetworkInfo is CONNECTED; a missing manager
	 * or an empty list counts as offline.
	 */
	public boolean isNetworkAvailable(Activity activity) {

        ConnectivityManager manager = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manager == null) {
            return false;
        }

        NetworkInfo[] networkinfo = manager.getAllNetworkInfo();

        if (networkinfo == null || networkinfo.length < 1) {
            return false;
        }

        for (int i = 0; i < networkinfo.length; i++) {

            if (networkinfo[i].getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }

        return false;
    }
	
	/**
	 * The result returns through the activity's onActivityResult with RC_SIGN_IN, and the activity
	 * must forward it to this dialog's onActivityResult.
	 */
	private void HandleGoogleLogin() {
		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
		mActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
	}
	
	/**
	 * Clearing the guard lets the Google button be tapped again after the client fails to connect.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		mStartLogin = false;
	}
	
	/**
	 * Starts the login, then creates a fresh CallbackManager and registers the callback on it. The
	 * result arrives later through the forwarded onActivityResult, by which time the callback is
	 * registered.
	 */
	private void HandleFBLogin() {
		List<String> permissionNeeds = Arrays.asList("public_profile");
		LoginManager.getInstance().logInWithReadPermissions(mActivity, permissionNeeds);
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(final LoginResult loginResult) {
				// executeAndWait blocks, so it runs on a new thread; as a result, LoginSuccess and
				// the listener run on that thread, not the main thread.
				new Thread(new Runnable(){
					@Override
					public void run() {
						GraphRequest graphRequest = new GraphRequest(loginResult.getAccessToken(), "me");
						GraphResponse graphResponse = graphRequest.executeAndWait();
						if (graphResponse.getError() == null) {
							JSONObject jsonObject = graphResponse.getJSONObject();
							  try{
								  String userName = jsonObject.getString("name");
								  String userId = jsonObject.getString("id");
								  // Ids get an fb prefix, so Graph id 123 becomes fb123, and fb is
								  // saved as the last login type.
								  LoginSuccess(String.format("fb%s", userId), userName, "fb");
							  }catch(JSONException e){
							   e.printStackTrace();
							   LoginFail();
							  }
						}
					}
				}).start();
			}

			@Override public void onCancel() {
			 	LoginFail();
			}

			@Override public void onError(FacebookException exception) {
				LoginFail();
			}
		
		});
	}
	
	/**
	 * Guest identity comes from the telephony device id. The player must confirm it in a dialog,
	 * and only the positive button logs in, using the device model as the nickname.
	 */
	private void HandleGuestLogin() {
		TelephonyManager tm = (TelephonyManager)mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		final String uid = tm.getDeviceId();
		// devices without telephony report no usable id
		if (uid == null || uid.equals("000000000000000"))
		{
			Toast.makeText(mActivity, R.string.sdk_not_deviceinfo, Toast.LENGTH_SHORT).show();
			LoginFail();
		}
		else
		{
			final String nickName = Build.MODEL;
			AlertDialog alertDialog =  new AlertDialog.Builder(mActivity)
				.setTitle(R.string.guest_tip_title)
				.setMessage(R.string.guest_tip_info)
				.setPositiveButton(R.string.guest_tip_ok, new DialogInterface.OnClickListener() {	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Ids get an imei prefix, so device id 42 becomes imei42; this type is
						// never stored as the last login.
						LoginSuccess(String.format("imei%s", uid), nickName, "imei");
					}
				})
				.setNegativeButton(R.string.guest_tip_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LoginFail();
					}
				})
				.create();
			// Disabling both ways to dismiss means the dialog closes only through its buttons, so
			// exactly one of LoginSuccess or LoginFail runs.
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.setCancelable(false);
	        alertDialog.show();
		}
	}
	
	@SuppressLint({ "CommitPrefEdits", "NewApi" })
	private void LoginSuccess(String userId, String userName, String type) {
		mStartLogin = false;
		mLoginListener.onLoginFinished(true, userId, userName);
		if( !type.startsWith("imei"))
		{
			SharedPreferences sp =  mActivity.getApplicationContext().getSharedPreferences(lastLoginRecord, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(lastLoginKey, type);
			editor.apply();
			editor.commit();
		}
	}
	
	private void LoginFail() {
		mStartLogin = false;
		mLoginListener.onLoginFinished(false, null, null);
	}
	
	/**
	 * Results with RC_SIGN_IN are treated as Google sign-in; any other code goes to the Facebook
	 * CallbackManager if one exists. Every result is also offered to the billing helper, whose
	 * return value says whether it handled it.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_SIGN_IN) {
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			if (result.isSuccess()) {
				GoogleSignInAccount account = result.getSignInAccount();
				String userName = account.getDisplayName();
				String userId = account.getId();
				// Ids get a gp prefix, so Google id 42 becomes gp42.
				LoginSuccess(String.format("gp%s", userId), userName, "gp");
			} else {
				LoginFail();
			}
		} else if (callbackManager != null) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
		if (mHelper == null) return;
		
		if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
	        Log.d("abc", "onActivityResult handled by IABUtil.");
	    }
	}
	
	/**
	 * When setup failed or no inventory is cached, billing unavailable is reported straight to the
	 * listener. If the SKU is still owned, it is consumed first and SDKPay calls itself again;
	 * that second call reaches the purchase flow because the purchase has been erased. Otherwise
	 * the purchase flow is launched with billId as its extra data.
	 */
	public void SDKPay(final Activity activity, final String shopId, final String billId, final IabHelper.OnIabPurchaseFinishedListener listener) {
		if( mInventory == null || !supportIAB)
			listener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Error checking for billing v3 support."), null);
		else {
			try {
				if ( mInventory != null && mInventory.hasPurchase(shopId)) {
					mHelper.consumeAsync(mInventory.getPurchase(shopId), new IabHelper.OnConsumeFinishedListener() {
						@Override
						public void onConsumeFinished(Purchase purchase, IabResult result) {
							if(result.isSuccess()) {
								mInventory.erasePurchase(purchase.getSku());
								SDKPay(activity, purchase.getSku(), billId, listener);
							}
						}
					});
				}
				else
					mHelper.launchPurchaseFlow(activity, shopId, PY_IAB_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
						@Override
						public void onIabPurchaseFinished(IabResult result, Purchase info) {
							if(result.isSuccess()) {
								// A successful purchase is consumed at once, and the listener is
								// told of success without waiting for the consume to finish.
								mHelper.consumeAsync(info, new IabHelper.OnConsumeFinishedListener() {
									@Override
									public void onConsumeFinished(Purchase purchase, IabResult result) {
										if (mInventory.hasPurchase(purchase.getSku()))
											mInventory.erasePurchase(purchase.getSku());
									}
								});
								listener.onIabPurchaseFinished(result, info);
							}else {
								listener.onIabPurchaseFinished(result, null);
							}
						}
					}, billId);
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	}
	
	private void HandleWXLogin() {
	}
	
	private void regToWx() {
	}
}
