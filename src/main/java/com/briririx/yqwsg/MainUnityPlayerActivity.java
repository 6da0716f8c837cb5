/*
 * Hosts the Unity player and links the base SDK activity's hooks to DJSDKDialog. On create it
 * builds the dialog and initialises it with a fixed SKU list; it also forwards activity results to
 * the dialog. It turns the dialog's login and payment callbacks into NotifyLoginResult and
 * NotifyPayResult calls, and passes item prices on to the Unity object Game.
 */
package com.briririx.yqwsg;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.evbeto.sg.SGSdkBaseActivity;
import com.briririx.yqwsg.util.IabHelper;
import com.briririx.yqwsg.util.IabResult;
import com.briririx.yqwsg.util.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainUnityPlayerActivity extends SGSdkBaseActivity {
	/**
	 * Set in onCreate, so it refers to the most recently created activity.
	 */
	public static MainUnityPlayerActivity instance = null;
	private static final int REQUEST_CODE_PERMISSION = 2;
	private DJSDKDialog mDJSDK;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Creating the dialog and running SDKInit here means both are done before any login or pay
		// hook can use it.
		mDJSDK = new DJSDKDialog(this);
		instance = this;
		// Each SKU here is queried for price details, and any one still owned is consumed at
		// startup.
		ArrayList<String> skuList = new ArrayList<String>();
		skuList.add("com.briririx.yqwsg6");
		skuList.add("com.briririx.yqwsg30");
		skuList.add("com.briririx.yqwsg98");
		skuList.add("com.briririx.yqwsg198");
		skuList.add("com.briririx.yqwsg328");
		skuList.add("com.briririx.yqwsg648");
		skuList.add("com.briririx.yqwsg998");
		skuList.add("com.briririx.yqwsg25");
		skuList.add("com.briririx.yqwsg68");
		mDJSDK.SDKInit(null, null, skuList);
	}
	
	/**
	 * Reads a manifest meta-data value as a string. A lookup failure, a missing key and an empty
	 * value all return an empty string, so callers never get null.
	 */
	public static String getManifestMeta(final Context context, final String key) {
        String keyValue;
        try {
            Object value = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.get(key);
            // String concatenation turns non-string meta values, such as numbers, into text.
            keyValue = value == null ? null : "" + value;
        } catch (Exception e) {
            Log.i("getManifestMeta",e.getMessage());
            return "";
        }
        if(keyValue != null && keyValue.length() != 0){
            return keyValue;
        }
        Log.i("getManifestMeta","result null");
        return "";
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
    protected void onResume() {
        super.onResume();
    }
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
	}
	
	@Override
    protected void onStop() {
        super.onStop();
    }

	@Override
    protected void onPause() {
        super.onPause();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mDJSDK.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
    public void onBackPressed() {
		
	}

	@Override
	protected SdkConfig CreateSdkConfig() {
		SdkConfig config = new SdkConfig();
		config.sdkLogoutMethodMode = SdkLogoutMethodMode.INSTANT_RETURN;
		config.useDefaultQuitMenu = false;
        return config;
	}
	
	@Override
	protected void onSdkInit() {
		NotifyInitSuccess(true);
	}
	
	@Override
	protected void onSdkLogin() {
		if(!NeedUpdate()) {
			mDJSDK.SDKLogin(new DJSDKDialog.SDKLoginFinishedListener() {
				@Override
				public void onLoginFinished(boolean ret, String userId, String userName) {
					if(ret) {
						SGUserInfo info = new SGUserInfo(userId, userName);
						NotifyLoginResult(TaskResultType.SUCCESS, info);
						mDJSDK.dismiss();
					} else {
						Toast.makeText(MainUnityPlayerActivity.this, R.string.sdk_login_fail, Toast.LENGTH_LONG).show();
					}
				}
			});
		} else
			showUpdateDialog();
	}
	
	@Override
    protected void onSdkSwitchUser() {
		onSdkLogin();
	}
    
	@Override
	protected void onSdkFeedBack() {
	}
	
	@Override
    protected void onBackKeyPressed() {
		ShowExitGame();
	}
	
	@Override
	protected void onSdkLogout() {
	}
	
	@Override
	protected void onSdkOpenCenter() {
	}
	
	@Override
	protected void onUserOperationInDefaultQuitMenu(boolean isSuccess) {
	}
	
	protected boolean hasAutoLogin() {
		return false;
	}
	
	@Override
	protected void onSdkMsg(String strMessageName, JSONObject jsonParam) {
		if (strMessageName.compareTo("Login") == 0) {
			try {
				String zoneId = jsonParam.getString("zoneId");
				String roleId = jsonParam.getString("roleId");
				String roleName = jsonParam.getString("roleName");
				String roleLevel = jsonParam.getString("roleLevel");
				
			} catch (JSONException e) {
				Log.d("onSdkMsg", "jsonParam error");
			}

		}
	}
	
	@Override
	protected void onSdkPay(final String appId, String orderId, final String serverId, final String uid, String uidName, String productId, String extra) {
		mDJSDK.SDKPay(this, productId, orderId, new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase info)
	        {	
	        	String retString = null;
	        	if (result != null  && result.isSuccess() && info != null) {
					JSONObject tempObject = new JSONObject();
					try {
						tempObject.put("data", info.getOriginalJson());
						tempObject.put("sign", info.getSignature());
						retString = Base64.encodeToString(tempObject.toString().getBytes(), Base64.DEFAULT);
						NotifyPayResult(TaskResultType.SUCCESS, retString);
					} catch (JSONException e) {
						e.printStackTrace();
					}
	        	} else if (result != null && result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE){
					Toast.makeText(MainUnityPlayerActivity.this, R.string.sdk_pay_fail, Toast.LENGTH_LONG).show();
	        	}
			}
		});
	}

	@Override
	protected String onGetReYunKey() {
		return "";
	}
	
	@Override
	protected String onGetDEKey() {
		return "";
	}

	@Override
	protected String onGetTDKey() {
		return "";
	}

	@Override
	protected void onThridShare(String title, String content, String url) {
		//not support
	}

	@Override
	protected String onGetSdkChannel() {
		return "lyandhtgp";
	}
	
	@Override
	protected void onSdkLoginEx(int type) {
		if(!NeedUpdate()) {
			mDJSDK.SDKLoginEx(new DJSDKDialog.SDKLoginFinishedListener() {
				@Override
				public void onLoginFinished(boolean ret, String userId, String userName) {
					if(ret) {
						SGUserInfo info = new SGUserInfo(userId, userName);
						NotifyLoginResult(TaskResultType.SUCCESS, info);
						mDJSDK.dismiss();
					} else {
						Toast.makeText(MainUnityPlayerActivity.this, R.string.sdk_login_fail, Toast.LENGTH_LONG).show();
						mDJSDK.dismiss();
					}
				}
			}, type);
		} else
			showUpdateDialog();
	}
	
	/**
	 * Called from the inventory listener with the SKU-to-price JSON, which is sent to the
	 * PayItemInfoBack method of the Unity object Game.
	 */
	public void OnPayItemInfoBack(String item) {
		UnityPlayer.UnitySendMessage("Game", "PayItemInfoBack", item);
	}
}
