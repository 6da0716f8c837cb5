/*
 * Bridges a Unity game and one channel's SDK. Public methods called from the game post Message
 * codes to mHandler, which runs the abstract onSdk* hooks on the main thread. The Notify* methods
 * report results back through UnityPlayer.UnitySendMessage to the "Game" object. mSdkInited gates
 * most requests and becomes true only one second after a subclass calls NotifyInitSuccess. The
 * activity also starts a background version check in onCreate, whose result NeedUpdate and
 * showUpdateDialog read; shows a timed splash overlay driven by mSplashHandler; and runs HTTP
 * requests on AsyncTasks that report to a listener.
 */
package com.evbeto.sg;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.briririx.yqwsg.R;
import com.briririx.yqwsg.UnityPlayerNativeActivity;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Each subclass supplies one channel's SDK calls through the abstract hooks, while this class
 * decides when and on which thread they run. CreateSdkConfig must return a config before any
 * message is handled.
 */
abstract public class SGSdkBaseActivity extends UnityPlayerNativeActivity {
	
	/**
	 * Outcome passed to NotifyLoginResult and NotifyPayResult; in both, FAIL and CANCEL produce
	 * the same failure callback to the game.
	 */
	public enum TaskResultType{
		SUCCESS,	//成功
		CANCEL,		//用户取消
		FAIL,		//失败
	}
	
	//登陆结果信息
	public class SGUserInfo {
		public String uid;	//用户登陆的uid
		public String nickName; //用户的昵称
		
		public SGUserInfo() {}
		
		public SGUserInfo(String inUid , String inNickName) {
			uid = inUid;
			nickName = inNickName;
		}
		
		/**
		 * Builds a JSON object with the keys "uid" and "nickName"; NotifyLoginResult sends this
		 * string as the argument of LoginSuccessCallBack.
		 */
		public String toJsonString() throws JSONException {
			JSONObject jsonRes = new JSONObject();
			jsonRes.put("uid", uid);
			jsonRes.put("nickName", nickName);
			return jsonRes.toString();
		}
	}
	
	/**
	 * Chooses how HttpRequestTask.GetHttpClient builds its client: http gets a default client,
	 * while https gets a client with its own scheme registry on port 443.
	 */
	protected enum SdkHttpRequestMode
	{
		http,
		https,
	}
	
	/**
	 * Message codes for mHandler. Each public entry point posts one, and handleMessage maps it to
	 * a hook, so hooks run on the thread whose looper mHandler was built on rather than on the
	 * caller's thread.
	 */
	private static final int INIT_SDK = 1;
	private static final int LOGIN = 2;
	private static final int SWITCH_USER = 3;
	private static final int LOG_OUT = 4;
	private static final int PAY_MONEY = 5;
	private static final int BACK_PRESSED = 6;
	private static final int SHOW_SPLASH = 7;
	private static final int SET_SPLASH_PROGRESS = 8;
	private static final int HIDE_SPLASH = 9;
	private static final int SDK_MSG = 10;
	private static final int SDK_SPECIFIC_OPERATION = 11;
	private static final int SDK_SHARE = 20;
	private static final int OPEN_CENTER = 21;
	private static final int FEED_BACK = 22;

	/**
	 * Unlike the other codes, LOGINEX carries its payload, the login type, in Message.arg1 instead
	 * of msg.obj.
	 */
	private static final int LOGINEX = 102; // 呼叫登入方式提供 sdk 使用。

	protected enum ShowFloatWindowTime
	{
		NO_SHOW,
		AFTER_INIT,
		AFTER_LOGIN,
	}

	/**
	 * Read only by NotifyLogoutSuccess: in CALL_BACK mode a logout is forwarded to the game, and
	 * in INSTANT_RETURN mode it is not.
	 */
	public enum SdkLogoutMethodMode
	{
		INSTANT_RETURN,	//SDK调用后立刻返回
		CALL_BACK,		//SDK登出完成后，会调用回调函数 
	}
	
	/**
	 * Created once per onCreate by CreateSdkConfig. BACK_PRESSED handling and NotifyLogoutSuccess
	 * read it without a null check.
	 */
	public class SdkConfig
	{
		public SdkLogoutMethodMode sdkLogoutMethodMode = SdkLogoutMethodMode.CALL_BACK;
		public boolean useDefaultQuitMenu = false;	//是否使用默认的退出界面对话框，默认不使用
	}
	
	/**
	 * onCreate calls this before super.onCreate, so it must not depend on anything set up by the
	 * base activity's onCreate, and it must not return null.
	 */
	abstract protected SdkConfig CreateSdkConfig();
	
	abstract protected void onSdkInit();
	abstract protected void onSdkLogin();
	abstract protected void onSdkSwitchUser();
	abstract protected void onSdkLogout();
	abstract protected void onSdkPay(String price , String billNo , String billTitle , String roleId , String zoneId , String itemID , String expend);
	abstract protected void onBackKeyPressed();
	abstract protected boolean hasAutoLogin();
	abstract protected void onSdkOpenCenter();
	abstract protected void onSdkFeedBack();
	abstract protected void onThridShare(String userName , String title , String desc);


	//外部接口
	abstract protected String onGetSdkChannel();
	abstract protected String onGetTDKey();
	abstract protected String onGetReYunKey();
	abstract protected String onGetDEKey();


	/**
	 * Default does nothing. It receives every SdkMsgHandle message whose "msg" is not
	 * "keyPressed", together with the whole parsed JSON object.
	 */
	protected void onSdkMsg(String msg , JSONObject jsonObj) {};
	
	//默认退出菜单使用，用户在退出对话框中选择确定(true)或取消(false)后调用
	protected void onUserOperationInDefaultQuitMenu(boolean isOk) {} ;  
	
	//子类没有处理返回按键，用于显示默认退出界面框，如果子类有对话框需要显示，要处理此接口并返回
	protected boolean subHasDealBack(){
		// Returning false means the default quit dialog is shown whenever useDefaultQuitMenu is on
		// and back is pressed.
		return false;
	}
	
	//异步执行一个Http请求
	protected void ExecuteHttpRequest(HttpUriRequest httpRequest , IHttpRequestFinishListener httpRequestFinishListener)
	{
		// Uses plain http mode and no user data; both overloads funnel into the four-argument
		// version.
		ExecuteHttpRequest(httpRequest ,  SdkHttpRequestMode.http, httpRequestFinishListener ,null);
	}
	
	//异步执行一个Http请求
	protected void ExecuteHttpRequest(HttpUriRequest httpRequest , SdkHttpRequestMode httpRequestMode , IHttpRequestFinishListener httpRequestFinishListener)
	{
		ExecuteHttpRequest(httpRequest ,  httpRequestMode, httpRequestFinishListener ,null);
	}
	
	//异步执行一个Http请求，可以传递用户数据
	protected void ExecuteHttpRequest(HttpUriRequest httpRequest , SdkHttpRequestMode httpRequestMode , IHttpRequestFinishListener httpRequestFinishListener , Object userData)
	{
		// Each call gets its own AsyncTask. The request runs off the main thread, and the listener
		// is called later from onPostExecute.
		HttpRequestInfo httpRequestInfo = new HttpRequestInfo(httpRequest , httpRequestMode , httpRequestFinishListener , userData);
		new HttpRequestTask().execute(httpRequestInfo);
	}
	
	protected interface IHttpRequestFinishListener
	{
		/**
		 * httpResponse is null when the request threw a ClientProtocolException or IOException;
		 * userData is returned exactly as it was passed in.
		 */
		public void Finish(HttpResponse httpResponse , Object userData);
	}
	
	protected void NotifyGame(String func , String arg)
	{
		// Sends to the Unity object named "Game", the same target every Notify* method uses.
		UnityPlayer.UnitySendMessage("Game", func, arg);
	}
	
	//<------------------------内部实现
	private class IntSize
	{
		public int width;
		public int height;
	};
	private class FloatData
	{
		public float data;
		public FloatData(float inData)
		{
			data = inData;
		}
	}
	private class SdkMsgInfo
	{
		public String msg;
		public JSONObject jsonObj;
	}
	private class SdkSpecificOperInfo
	{
		public int operId;
		public Object param;
	}
	private class PayInfo
	{
		public String price;
		public String billNo;
		public String billTitle;
		public String roleId;
		public String zoneId;
		public String itemID;
		public String expend;
	}
	
	private class ShareInfo
	{
		public String userName;
		public String title;
		public String desc;
	}
	
	private class HttpRequestInfo
	{
		public HttpUriRequest httpRequest;
		public SdkHttpRequestMode httpRequestMode;
		public IHttpRequestFinishListener httpRequestFinishListener;
		public Object userData;
		public HttpRequestInfo(HttpUriRequest inHttpRequest , SdkHttpRequestMode inHttpRequestMode , IHttpRequestFinishListener inHttpRequestFinishListener , Object inUserData)
		{
			httpRequest = inHttpRequest;
			httpRequestMode = inHttpRequestMode;
			httpRequestFinishListener = inHttpRequestFinishListener;
			userData = inUserData;
		}
	}
	/**
	 * Set to true only by the timer task in NotifyInitSuccess. SdkLogin, SdkLoginEx, PayWithAmount
	 * and the other gated entry points check it before posting.
	 */
	private boolean mSdkInited = false;
	/**
	 * Non-null only while the splash overlay is attached. SHOW_SPLASH builds it, and
	 * mSplashHandler code 2 tears it down and nulls it.
	 */
	private RelativeLayout mRelLayout = null;
	private ProgressBar mProgressBar = null;
	private SdkConfig mSdkConfig;
	
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Codes with no case are ignored. Cases that carry data cast msg.obj to the holder
			// type that their posting method put there.
			switch(msg.what)
			{
			case INIT_SDK:
				onSdkInit();
				return;
			case LOGIN:
				onSdkLogin();
				return;
			case LOGINEX:
				onSdkLoginEx(msg.arg1);
				return;
			case SWITCH_USER:
				onSdkSwitchUser();
				return;
			case LOG_OUT:
				onSdkLogout();
				return;
			case SDK_SHARE:
				{
					ShareInfo infosShare = (ShareInfo)msg.obj;
					onThridShare(infosShare.userName, infosShare.title, infosShare.desc);
				}
				return;
			case PAY_MONEY:
				{
					PayInfo infos = (PayInfo)msg.obj;
					onSdkPay(infos.price, infos.billNo, infos.billTitle, infos.roleId, infos.zoneId, infos.itemID, infos.expend);
				}
				return;
			case HIDE_SPLASH:
				// Records that the game has finished loading. If the image sequence is already
				// over, the overlay closes now; otherwise ShowGameSplash closes it when the last
				// image finishes.
				isLoadFinished = true;
				if(splashIndex >= maxSplashIndex)
					mSplashHandler.sendEmptyMessage(2);
				return;
			case SDK_SPECIFIC_OPERATION:
				{
					SdkSpecificOperInfo operInfo = (SdkSpecificOperInfo)msg.obj;
					onSDKSpecificOperation(operInfo.operId , operInfo.param);
				}
				return;
			case SDK_MSG:
				{
					SdkMsgInfo msgInfo = (SdkMsgInfo)msg.obj;
					onSdkMsg(msgInfo.msg ,msgInfo.jsonObj);
				}
				return;
			case BACK_PRESSED:
				// With the default quit menu, the hook and the dialog both run only when
				// subHasDealBack returns false. Without it, the hook always runs.
				if(mSdkConfig.useDefaultQuitMenu)
				{
					boolean subHasDeal = subHasDealBack();
					if (!subHasDeal) {
						onBackKeyPressed();
						ShowExitGame();
					}
				}
				else
				{
					onBackKeyPressed();
				}
				return;
				
			case FEED_BACK:
				onSdkFeedBack();
				return;
			case  OPEN_CENTER:
				onSdkOpenCenter();
				return;
			case SHOW_SPLASH:
			{
				// Only the first SHOW_SPLASH builds and attaches the overlay. A repeat while it is
				// still shown only resets isLoadFinished.
				if(mRelLayout == null)
				{
					Resources resources = getResources();
					// The layout and the progress bar are looked up at runtime by resource name
					// and by view tag, so this class compiles without references to those
					// resources.
					XmlResourceParser parse = resources.getXml(resources.getIdentifier("djsg_splash_ui", "layout", getPackageName()));
					LayoutInflater inflater = LayoutInflater.from(SGSdkBaseActivity.this);
					View view = inflater.inflate(parse, null);
					mRelLayout = (RelativeLayout)view;
					mRelLayout.setVisibility(View.VISIBLE);
					mProgressBar = mRelLayout.findViewWithTag("djsg_progressbar");
					
					IntSize size = GetScreenSize();
					// The bar is three fifths of the screen wide and sits at nine tenths of its
					// height, using integer division. For 1920x1080: 1920/5=384, times 3 is 1152
					// wide; 1080/10=108, times 9 is a top margin of 972; the height is fixed at 3
					// pixels.
					int width = size.width / 5;
					width = width * 3;
					RelativeLayout.LayoutParams lpProgress = (RelativeLayout.LayoutParams) mProgressBar.getLayoutParams();
					lpProgress.width = width;
					lpProgress.height = 3;
					lpProgress.topMargin = (size.height / 10) * 9;

					// A max of 1000 lets SET_SPLASH_PROGRESS map a 0–1 fraction to thousandths.
					// The bar stays invisible until mSplashHandler code 3 shows it after the
					// images, and only if loading is not yet done.
					mProgressBar.setMax(1000);
					mProgressBar.setProgress(0);
					mProgressBar.setVisibility(View.INVISIBLE);
					
					ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.MATCH_PARENT);
					// addContentView layers the full-screen overlay on top of the content that is
					// already there, rather than replacing it.
					SGSdkBaseActivity.this.addContentView(mRelLayout, param);
					
					DealGameSplash();
				}
				
				// Runs on every SHOW_SPLASH, so a HIDE_SPLASH that arrived earlier is forgotten.
				isLoadFinished = false;
			}
			return;
			case SET_SPLASH_PROGRESS:
			{
				// Progress that arrives before SHOW_SPLASH or after tear-down is logged and
				// dropped.
				if(mProgressBar == null)
				{
					Log.d("sgBase" , "In msg:SET_SPLASH_PROGRESS,mProgress == null");
					return;
				}
				int max = mProgressBar.getMax();
				FloatData data = (FloatData)msg.obj; 
				// Scales the fraction by the bar's max and rounds, for example 0.4567 times 1000
				// gives 456.7, which becomes 457.
				int progress = Math.round(max * data.data);
				mProgressBar.setProgress(progress);
			}
			return;
			}
		}
	};
	
	//------------------------------------自动更新--------
	// <版本更新 信息 类>
	public class UpdateInfo {
		/**
		 * needUpdate becomes true only when a version child of this app's package entry matches
		 * the current versionName.
		 */
		public boolean needUpdate=false;
		public boolean force=false;
		public String url=""; // 更新后的版本 更新地址
		public String description=""; // 更新内容简述
		public String packageName ="";
	};

	// <系统>
	private UpdateInfo mCurUpdateInfo = null;
	/**
	 * Set on the main thread by handler once the background check ends, whether it succeeded or
	 * failed.
	 */
	public boolean hasCheckFinish = false; // 是否检查结束
	/**
	 * Set only when a non-forced dialog is shown, which stops NeedUpdate from returning true
	 * again. A forced dialog leaves it false.
	 */
	public boolean hasShowUpdateDialog = false;
	public boolean hasSuccLogin = false;
	public static String TAG = "SGSdkBaseActivity";
	
	/**
	 * Receives the result of CheckVersionTask. Both outcomes only mark the check finished; what
	 * was found is read from mCurUpdateInfo.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CHECK_UPDATE_ERROR:
				hasCheckFinish = true;
				break;
			case CHECK_UPDATE_FINISH:// 检查更新结束
				hasCheckFinish = true;
				break;
			}
		}

	};

	// <需要更新版本的主服务器地址>
	private static String update_check_url = "https://update.example/APKCheckUpdate.xml";
	private static final int CHECK_UPDATE_ERROR = 2;
	private static final int CHECK_UPDATE_FINISH = 1;
	/**
	 * Started on a new thread from onCreate. It fetches the XML, stores the parsed result in
	 * mCurUpdateInfo, then posts CHECK_UPDATE_FINISH, or CHECK_UPDATE_ERROR on any exception.
	 */
	public class CheckVersionTask implements Runnable {
		public void run() {
			try {
				// 服务器地址
				String path = update_check_url;
				if (path != null) {
					// 从服务器获取XML描述信息
					URL url = new URL(path);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					// Only the connect phase has a 5000 ms limit; no read timeout is set on the
					// connection.
					conn.setConnectTimeout(5000);
					InputStream is = conn.getInputStream();
					// Assigned before the finish message is posted, so a reader that sees
					// hasCheckFinish set by that message also sees this value. It can be null when
					// the XML has no root element.
					mCurUpdateInfo = getUpdateInfo(is);
					is.close();
					conn.disconnect();
					Log.i(TAG, "版本号检查完成 ");
					// 消息
					Message msg = new Message();
					msg.what = CHECK_UPDATE_FINISH;
					handler.sendMessage(msg);

				} else {
					Log.i(TAG, "版本号检查失败 ");
					Message msg = new Message();
					msg.what = CHECK_UPDATE_ERROR;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				// Any exception lands here, including network errors and missing XML attributes
				// thrown out of getUpdateInfo. mCurUpdateInfo then keeps its earlier value.
				Log.i(TAG, "版本号检查失败 ");
				Message msg = new Message();
				msg.what = CHECK_UPDATE_ERROR;
				handler.sendMessage(msg);

				e.printStackTrace();
			}
		}
	}

	/**
	 * Dereferences mCurUpdateInfo without a check, so call it only after NeedUpdate has returned
	 * true.
	 */
	protected void showUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("New Update Available");
		builder.setMessage(mCurUpdateInfo.description);
		// 点确定按钮时打开更新地址并结束当前界面
		builder.setPositiveButton("Download",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						// Opens the update url in whichever activity handles ACTION_VIEW for it,
						// then finishes this activity.
						intent.setData(Uri.parse(mCurUpdateInfo.url));
						startActivity(intent);
						finish();

					}
				});
	
		// Only a non-forced update gets a Cancel button. With setCancelable(false), a forced
		// dialog can be left only through Download.
		if(mCurUpdateInfo.force==false)
		{
			hasShowUpdateDialog=true;
			builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// 隐藏当前对话框
				}
			});
		}
		AlertDialog dialog = builder.create();

		// Back presses and outside touches are blocked, so only the buttons close the dialog.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		
		dialog.show();
	}

	/**
	 * Expects a root element whose element children carry "package", "url" and "desc" attributes
	 * and contain version elements with "name" and "force" attributes. Only children whose package
	 * equals this app's package name are used. The result has needUpdate false when none match,
	 * and the method returns null when there is no root element.
	 */
	public UpdateInfo getUpdateInfo(InputStream is) throws Exception {
		UpdateInfo localUpdateInfo = new UpdateInfo();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 禁止解析外部实体
		try {
			// Turns off external entity resolution. A parser that rejects these features is used
			// anyway, with no error raised.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
		}

		try {
			Document localDocument = factory.newDocumentBuilder().parse(is);
			Element localElement = localDocument.getDocumentElement();

			if (localElement == null)
				return null;

			NodeList nodes = localElement.getChildNodes();

			if (nodes == null)
				return null;

				// 得到当前包名
				PackageManager pm = this.getPackageManager();
				PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
			  String  curPackageName = pi.packageName; // 包名

			  // 遍历 所有节点
			  for(int i =0 ; i<nodes.getLength();i++)
			  {
				  Node curNode = nodes.item(i);
				  
				  if(curNode==null)
					  continue;
				  
				  // 当前节点 是元素节点
				  if(curNode.getNodeType() == Node.ELEMENT_NODE)
				  {
					  // 获取 包名
		    		Node packageNameAttr = curNode.getAttributes().getNamedItem("package");
		    		// A child element without a "package" attribute makes getNamedItem return
		    		// null, and the resulting NullPointerException is not caught here; it reaches
		    		// CheckVersionTask as a failed check.
		    		String packageName = packageNameAttr.getNodeValue();
		    		
		    		
		    		if(packageName.equals(curPackageName))
		    		{
		    			// 获取 所有属性
		    			Node URLAttr = curNode.getAttributes().getNamedItem("url");
		    			Node descAttr = curNode.getAttributes().getNamedItem("desc");
		    			
		    			String url =  URLAttr.getNodeValue();
		    			String description = descAttr.getNodeValue();

		    			// 设置 信息
		    			localUpdateInfo.url=url;
		    			localUpdateInfo.description=description;
		    			localUpdateInfo.packageName=packageName;
		    			// Reset for every matching package element, so if several share the
		    			// package name, the last one wins.
		    			localUpdateInfo.needUpdate=false;
		    			localUpdateInfo.force=false;
		    			
		    			// 遍历所有版本节点
    					NodeList childNodes = curNode.getChildNodes();

    					if (childNodes == null)
    						return localUpdateInfo;

    					for (int j = 0; j < childNodes.getLength(); j++) {
    						Node versionNode = childNodes.item(j);
    						if (versionNode == null)
    							continue;

    						// 版本节点
    						if (versionNode.getNodeType() == Node.ELEMENT_NODE) {

    							// 获取 全版本短标号
    							Node versionNameAttr = versionNode
    									.getAttributes().getNamedItem("name");
    		    			    String versionName= versionNameAttr.getNodeValue();
    		    			    
    		    			    // 当前版本 也在里面 
    		    			    if(versionName!=null && getVersionName().startsWith(versionName))
    		    			    {
    		    			    	localUpdateInfo.needUpdate=true;
    		    			    // 是否强制更新
    		    			    Node forceAttr = versionNode.getAttributes().getNamedItem("force");
    		    		 	    String forceStr =  forceAttr.getNodeValue();
    		    			    // Any value starting with "true" forces the update. Either way,
    		    			    // the break stops the scan at the first matching version element.
    		    			    if(forceStr!=null && forceStr.startsWith("true")){
    		    			    	localUpdateInfo.force=true;
    		    			    	break;
    		    			    	
    		    			    }
    		    			    else
    		    			    {
    		    			    	localUpdateInfo.force=false;
	    		    			    break;
    		    			    }
    		    			    	
    		    			    }
    		    			
    						}
    					}
		    		}
		    		
		    	}
			  }
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return localUpdateInfo;
	}


	/**
	 * 获取当前客户端版本信息
	 */
	private String getVersionName() throws Exception {
		PackageManager packageManager = getPackageManager();
  		PackageInfo packageInfo = packageManager.getPackageInfo(
                this.getPackageName(), 0);
		return packageInfo.versionName;
	}
 
	
	/**
	 * 从服务器获取apk文件
	 */
	public static void getFileFromServer(String path, ProgressDialog pd)
			throws Exception {
		// 如果相等的话表示当前的sdcard挂载在手机上并且是可用的
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// Saves the body to "update.apk" at the external storage root, and does nothing when
			// storage is not mounted.
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			// 获取到文件的大小
			pd.setMax(conn.getContentLength());
			InputStream is = conn.getInputStream();
			File file = new File(Environment.getExternalStorageDirectory(),
					"update.apk");
			FileOutputStream fos = new FileOutputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			byte[] buffer = new byte[1024];
			int len;
			int total = 0;
			while ((len = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				total += len;
				// 获取当前下载量
				pd.setProgress(total);
			}
			fos.close();
			bis.close();
			is.close();
		}
	}
 
	
	//---------------------------------------------------------
	
	protected boolean IsSdkInited(){ return mSdkInited;}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Resets state before super.onCreate, so a recreated activity starts uninitialised with no
		// splash, and mSdkConfig exists before any message can arrive.
		mSdkInited = false;
		mRelLayout = null;
		mProgressBar = null;
		mSdkConfig = CreateSdkConfig();

        super.onCreate(savedInstanceState);
         
		// 获取当前 显示器宽高比，超宽屏时左右留边
		float aspectRatio = (float) getWindowManager().getDefaultDisplay()
				.getWidth()
				/ getWindowManager().getDefaultDisplay().getHeight();
		// Applies to very wide displays. For 2340x1080, the ratio is about 2.17, so the window is
		// pinned left with x=96 and width 2340-192=2148, leaving 96 pixels on each side.
		if (aspectRatio >= 2.06) {
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.gravity = Gravity.LEFT;
			params.x = 96;

			// 宽高
			params.width = getWindowManager().getDefaultDisplay().getWidth()-    96 *2;
			params.height = getWindowManager().getDefaultDisplay().getHeight();
		}

		// 版本更新
		new Thread(new CheckVersionTask()).start();
	}
	
	private IntSize GetScreenSize()
	{
		DisplayMetrics metric=new DisplayMetrics();
		// getMetrics gives the current display size in pixels, which the splash layout math above
		// depends on.
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		IntSize size = new IntSize();
		size.width =  metric.widthPixels;
		size.height = metric.heightPixels;
		return size;
	}
	
	//---------------------------------------------------------
	
	protected void NotifyInitSuccess(boolean waitDelay)
	{
		// When waitDelay is true, the game first gets SdkFuncCallBack with
		// {"loginWndLogout":true}. If building the JSON fails, it gets an empty string instead.
		if(waitDelay)
		{
			String jsonStr = "";
			try {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("loginWndLogout", true);
				jsonStr = jsonObj.toString();
			} catch (JSONException e) {
			}
			Log.d("sgBase" , "Game.SdkFuncCallBack");
			UnityPlayer.UnitySendMessage("Game" , "SdkFuncCallBack" , jsonStr);
		}
		
		// In both cases, InitFinishCallBack comes 1000 ms later on the Timer thread. mSdkInited
		// flips just before it, so gated calls stay refused during that second.
		final Timer timer = new Timer();
		final TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				// Cancelling inside the single task lets the Timer's thread end after this one
				// run.
				timer.cancel();
				Log.d("sgBase" , "Game.InitFinishCallBack");
				mSdkInited = true;
				UnityPlayer.UnitySendMessage("Game" , "InitFinishCallBack" , "");
			}
		};
		timer.schedule(timerTask, 1000);
	}
	
	protected void NotifyLoginResult(TaskResultType loginTaskType , SGUserInfo userInfo){
		switch(loginTaskType)
		{
		case SUCCESS:
			{
				String jsonStr = "";
				boolean succ = false;
				// A SUCCESS without user info, or one whose JSON cannot be built, is reported to
				// the game as LoginFailCallBack.
				if(userInfo != null)
				{
					try {
						jsonStr = userInfo.toJsonString();
						succ = true;
					} catch (JSONException e) {
					}
				}
				
				if(succ)
				{
					hasSuccLogin = true;
					UnityPlayer.UnitySendMessage("Game" , "LoginSuccessCallBack" , jsonStr);
				}else
				{
					Log.d("sgBase" , "Game.LoginFailCallBack");
					UnityPlayer.UnitySendMessage("Game" , "LoginFailCallBack" , "");
				}
			}
			break;
		case FAIL:
		case CANCEL:
			Log.d("sgBase" , "Game.LoginFailCallBack");
			UnityPlayer.UnitySendMessage("Game" , "LoginFailCallBack" , "");
			break;
		}
	}
	
	protected boolean NeedUpdate()
	{
		// True only after the check has finished, found a matching version, and no non-forced
		// dialog has been shown yet.
		return hasCheckFinish && mCurUpdateInfo != null && mCurUpdateInfo.needUpdate == true && hasShowUpdateDialog == false;
	}
	
	protected void NotifyPayResult(TaskResultType payTaskResult , String outTradeNo)
	{
		switch(payTaskResult)
		{
		case SUCCESS:
			Log.d("sgBase" , "Game.PaySuccessCallBack");
			// A null trade number is sent as an empty string, because UnitySendMessage is given a
			// string argument in every call here.
			if(outTradeNo != null)
				UnityPlayer.UnitySendMessage("Game" , "PaySuccessCallBack" , outTradeNo);
			else
				UnityPlayer.UnitySendMessage("Game" , "PaySuccessCallBack" , "");
			break;
		case FAIL:
		case CANCEL:
			Log.d("sgBase" , "Game.PayFailCallBack");
			UnityPlayer.UnitySendMessage("Game" , "PayFailCallBack" , "");
			break;
		}
	}
	
	public void NotifyLogoutSuccess()
	{
		if(mSdkConfig.sdkLogoutMethodMode == SdkLogoutMethodMode.CALL_BACK)
		{
			Log.d("sgBase" , "Game.LogoutCallBack");
			UnityPlayer.UnitySendMessage("Game" , "LogoutCallBackNew" , "");
		}
	}
	
	protected void NotifySelectQuitInQuitMenu()
	{
		// finish alone would leave the process alive, so System.exit ends it right after.
		finish();
		System.exit(0);
	}
	
	
	/**
	 * Default does nothing; called on the main thread with the loginType from SdkLoginEx.
	 */
	protected void onSdkLoginEx(int loginType) {} ;

	//-----------------------------------------------
	
	
	private void DealGameSplash()
	{
		// Restarts the image sequence from the first image each time a new overlay is built.
		splashIndex = 0;
		ShowGameSplash();
	}
	
	/**
	 * Image tags cycle through "djsg_imageview0" and "djsg_imageview1" via splashIndex %
	 * maxSplashIndex.
	 */
	private int maxSplashIndex = 2;
	/**
	 * Volatile because splash threads advance these values while the main thread's handlers read
	 * and write them.
	 */
	private volatile int splashIndex = 0;
	private volatile boolean isLoadFinished = false;
	private Handler mSplashHandler = new Handler()
	{
		public void	handleMessage(Message msg)
		{
			// Code 0 fades the current image in over one second, and fillAfter keeps it opaque
			// afterwards.
			if(msg.what == 0)
			{
				ImageView image = mRelLayout.findViewWithTag(String.format("djsg_imageview%d" , splashIndex % maxSplashIndex));
				AlphaAnimation animation = new AlphaAnimation(0,1);
				animation.setDuration(1000);  
						
				animation.setFillAfter(true);  
				image.startAnimation(animation); 
			}
			else if(msg.what == 1)
			{
				// The last image is never faded out, so it stays on screen until the overlay is
				// removed or the progress bar appears.
				if(splashIndex == maxSplashIndex - 1)
					return;
				
				ImageView image = mRelLayout.findViewWithTag(String.format("djsg_imageview%d" , splashIndex % maxSplashIndex));
				AlphaAnimation animation = new AlphaAnimation(1,0);
				animation.setDuration(1000);  
						
				animation.setFillAfter(true); 
			
				if(image != null)
				image.startAnimation(animation); 
			}else if(msg.what == 2)
			{
				if(mProgressBar != null)
				{
					mProgressBar.setVisibility(View.GONE);
					mProgressBar = null;
				}
				
				if(mRelLayout != null)
				{
					mRelLayout.removeAllViews();
					mRelLayout.setVisibility(View.GONE);
					mRelLayout = null;
				}
				
				// Tells the game the overlay is gone, after both views have been cleared and
				// nulled.
				UnityPlayer.UnitySendMessage("Game" , "SplashShowFinish" , "");
			}else if(msg.what == 3)
			{
				// Code 3 comes from ShowGameSplash once the images are done. If HIDE_SPLASH has
				// arrived since then, the bar stays hidden.
				if(isLoadFinished)
					return;
				
				if(mProgressBar != null)
				mProgressBar.setVisibility(View.VISIBLE);
			}
		}
	};
		
	
	public void ShowGameSplash()
	{
		// Once every image has been shown, the overlay closes if the game already hid the splash.
		// Otherwise the progress bar shows and HIDE_SPLASH closes it later.
		if(splashIndex >= maxSplashIndex)
		{
			if(isLoadFinished)
				mSplashHandler.sendEmptyMessage(2);
			else
				mSplashHandler.sendEmptyMessage(3);
			return;
		}
		
		// Each image step runs on a new thread: fade in, wait 2 s, fade out, wait 1 s, then
		// advance and recurse. With two images, the sequence ends after about 6 s.
		Thread t = new Thread(new Runnable() {			
			@Override
			public void run() {
				try {
					
					mSplashHandler.sendEmptyMessage(0);
					Thread.sleep(2000);
					mSplashHandler.sendEmptyMessage(1);
					Thread.sleep(1000);
				} catch (InterruptedException e) {
		
				}
				// An interrupt skips the remaining wait but still advances, so the sequence always
				// reaches its end.
				splashIndex ++;
				ShowGameSplash();
			}
		});
		
		t.start();
	
	}
	
	//------------------------------------
	public void InitSDK()
	{
		// Not gated by mSdkInited, so every call, including the retries from SdkLogin, runs
		// onSdkInit again.
		Log.d("sgBase" , "InitSDK");
		Message msg = new Message();
		msg.what = INIT_SDK;
		mHandler.sendMessage(msg);
	}
	
	public void SdkSwitchUser()
	{	
		Message msg = new Message();
		msg.what = SWITCH_USER;
		mHandler.sendMessage(msg);
	}

	
	public String GetSDKChannel()
	{
		return onGetSdkChannel();
	}

	public String GetTDKey()
	{
		return onGetTDKey();
	}

	public String GetReYunKey()
	{
		return onGetReYunKey();
	}
	
	public String GetDEKey()
	{
		return onGetDEKey();
	}

	
	public void SdkLogin()
	{
		// When the SDK is not yet initialised, this posts an init and calls itself again every
		// 1200 ms until mSdkInited is set. The game sees no failure in the meantime.
		if(mSdkInited)
		{
			Log.d("sgBase" , "SdkLogin");
			Message msg = new Message();
			msg.what = LOGIN;
			mHandler.sendMessage(msg);
		}else
		{
			Log.d("sgBase" , "Call SdkLogin , but mSdkInited == false , so call Init First");
			InitSDK();
			final Timer timer = new Timer();
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					SdkLogin();
				}
			};
		
			timer.schedule(timerTask, 1200);
		}
	
	}
	
	public void SdkLoginEx(final int loginType)
	{
		// Retries in the same way as SdkLogin, and carries the same loginType through each retry.
		if(mSdkInited)
		{
			Log.d("sgBase" , "SdkLoginEx");
			Message msg = new Message();
			msg.what = LOGINEX;
			msg.arg1 = loginType;
			mHandler.sendMessage(msg);
		}else
		{
			Log.d("sgBase" , "Call SdkLoginEx , but mSdkInited == false , so call Init First");
			InitSDK();
			final Timer timer = new Timer();
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					SdkLoginEx(loginType);
				}
			};
		
			timer.schedule(timerTask, 1200);
		}
	
	}

	public void SdkUserRegister() {
		// Posts the same LOGIN code as SdkLogin. Before init, it reports a cancelled login instead
		// of retrying.
		if(mSdkInited)
		{
			Log.d("sgBase" , "SdkUserRegister");
			Message msg = new Message();
			msg.what = LOGIN;
			mHandler.sendMessage(msg);
		}else
		{
			Log.d("sgBase" , "Call SdkUserRegister , but mSdkInited == false , so notify login cancel");
			NotifyLoginResult(TaskResultType.CANCEL , null);
		}
	}
	
	public void  SdkEnterFeedback()
	{
		if(mSdkInited)
		{
			Log.d("sgBase" , "SdkEnterFeedback");
			Message msg = new Message();
			msg.what = FEED_BACK;
			mHandler.sendMessage(msg);
		}else
		{
			Log.d("sgBase" , "Call SdkEnterFeedback , but mSdkInited == false");
		}
	
		
	}
	
	public void  SdkOpenCenter()
	{
		if(mSdkInited)
		{
			Log.d("sgBase" , "SdkOpenCenter");
			Message msg = new Message();
			msg.what = OPEN_CENTER;
			mHandler.sendMessage(msg);
		}else
		{
			Log.d("sgBase" , "Call SdkOpenCenter , but mSdkInited == false");
		}
	}
	
	public void ThridShare(String userName , String title , String desc)
	{
		// Dropped silently, with no log or callback, when the SDK is not initialised.
		if(mSdkInited)
		{
			ShareInfo shareInfo = new ShareInfo();
			shareInfo.userName = userName;
			shareInfo.title = title;
			shareInfo.desc = desc;
			Message msg = new Message();
			msg.what = SDK_SHARE;
			msg.obj = shareInfo;
			mHandler.sendMessage(msg);
		}	
	}
	
	public void SdkLogout()
	{
		if(mSdkInited)
		{
			Log.d("sgBase" , "SdkLogout");
			Message msg = new Message();
			msg.what = LOG_OUT;
			mHandler.sendMessage(msg);
		}else
		{
			Log.d("sgBase" , "Call SdkLogout , but mSdkInited == false");
		}
	}
	
	public void PayWithAmount(String price , String billNo , String billTitle , String roleId , String zoneId , String itemID , String expend)
	{
		if(mSdkInited)
		{
			Log.d("sgBase" , "PayWithAmount");
			PayInfo infos = new PayInfo();
			infos.price = price;
			infos.billNo = billNo;
			infos.billTitle = billTitle;
			infos.roleId = roleId;
			infos.zoneId = zoneId;
			infos.itemID = itemID;
			infos.expend = expend;
			
			Message msg = new Message();
			msg.what = PAY_MONEY;
			msg.obj = infos;
			mHandler.sendMessage(msg);
		}else
		{
			Log.d("sgBase" , "Call PayWithAmount , but mSdkInited == false, so notify pay cancel");
			// Before init, the game gets PayFailCallBack at once, on the caller's thread.
			NotifyPayResult(TaskResultType.CANCEL , null);
		}
	}
	
	public void Game_HideSplashScreen()
	{
		Log.d("sgBase" , "Game_HideSplashScreen");
		Message msg = new Message();
		msg.what = HIDE_SPLASH;
		mHandler.sendMessage(msg);
	}
	
	public void Game_SplahScreenProgress(float pro)
	{
		Log.d("sgBase" , "Game_SplahScreenProgress");
		Message msg = new Message();
		msg.what = SET_SPLASH_PROGRESS;
		// The float is boxed in FloatData because a Message carries objects in obj.
		msg.obj = new FloatData(pro);
		mHandler.sendMessage(msg);
	}
	
	public void Game_ShowSplashScreen()
	{
		Log.d("sgBase" , "Game_ShowSplashScreen");
		Message msg = new Message();
		msg.what = SHOW_SPLASH;
		mHandler.sendMessage(msg);
	}
	
	public void SdkMsgHandle(String jsonStr)
	{
		Log.d("sgBase" , "SdkMsgHandle");
		JSONObject jsonObj = null;
		try {
		   // Input that is not JSON, or that has no "msg" string, is ignored.
		   jsonObj = new JSONObject(jsonStr);
		} catch (JSONException e) {
			return;
		}
		
		String msg = null;
		try {
			msg = jsonObj.getString("msg");
		} catch (JSONException e) {
			return;
		}
		String key;
		if(msg.compareTo("keyPressed") == 0)
		{
			try {
				key = jsonObj.getString("key");
			} catch (JSONException e) {
				return;
			}
			
			// Only the back key becomes BACK_PRESSED; other keyPressed messages are dropped.
			if(key.compareTo("back") == 0)
			{
				Message hMsg = new Message();
				hMsg.what = BACK_PRESSED;
				mHandler.sendMessage(hMsg);
			}
			
		}else
		{	
			try {
				// Parses the same string again. It succeeded above, so the object forwarded holds
				// the same content, including "msg".
				jsonObj = new JSONObject(jsonStr);
			} catch (JSONException e) {
				jsonObj = null;
			}
			
			if(jsonObj != null)
			{
				SdkMsgInfo msgInfo = new SdkMsgInfo();
				msgInfo.msg = msg;
				msgInfo.jsonObj = jsonObj;
				
				Message hMsg = new Message();
				hMsg.what = SDK_MSG;
				hMsg.obj = msgInfo;
				mHandler.sendMessage(hMsg);
			}
		}
	}
	
	/**
	 * Default does nothing; it receives whatever ExecuteSdkSpecificOperation posted, on the main
	 * thread.
	 */
	protected void onSDKSpecificOperation(int operationId , Object param)
	{
		
	}
	
	protected void ExecuteSdkSpecificOperation(int operationId , Object param)
	{
		SdkSpecificOperInfo operInfo = new SdkSpecificOperInfo();
		operInfo.operId = operationId;
		operInfo.param = param;
		
		Message msg = new Message();
		msg.what = SDK_SPECIFIC_OPERATION;
		msg.obj = operInfo;
		// Posting through mHandler lets a subclass move its own operation from any thread onto the
		// main thread.
		mHandler.sendMessage(msg);
	}
	
	private class HttpRequestTask extends AsyncTask<HttpRequestInfo, Void, HttpResponse>
	{
		/**
		 * Kept in a field because onPostExecute gets only the response, yet it needs the listener
		 * and the userData.
		 */
		private HttpRequestInfo mHttpRequestInfo;
		
		@Override
		protected HttpResponse doInBackground(HttpRequestInfo... params) 
		{
			mHttpRequestInfo = params[0];
			if(mHttpRequestInfo == null)
				return null;
			
			try {
				// A new client is built for every request. Protocol and I/O failures become a null
				// response instead of an exception.
				return GetHttpClient(mHttpRequestInfo.httpRequestMode).execute(mHttpRequestInfo.httpRequest);
			} catch (ClientProtocolException e) {
				return null;
			} catch (IOException e) {
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(HttpResponse response)
		{
			// Runs on the main thread. With no info or no listener, the response is simply
			// discarded.
			if(	mHttpRequestInfo != null && 
				mHttpRequestInfo.httpRequestFinishListener != null)
				mHttpRequestInfo.httpRequestFinishListener.Finish(response , mHttpRequestInfo.userData);
		}
		
		//真实https实现
		private HttpClient GetHttpClient(SdkHttpRequestMode httpRequestMode)
		{
			switch(httpRequestMode)
			{
			case http:
				return new DefaultHttpClient();
			case https:
				{
					// HTTP/1.1 with ISO-8859-1 as the content charset and expect-continue on. Only
					// the "https" scheme is registered, using the default SSL socket factory.
					BasicHttpParams params = new BasicHttpParams();
					HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
					HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
					HttpProtocolParams.setUseExpectContinue(params, true);
					SchemeRegistry schReg = new SchemeRegistry();
					schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
					ThreadSafeClientConnManager conMgr = new ThreadSafeClientConnManager(params, schReg);
					return new DefaultHttpClient(conMgr, params);
				}
			default:
				return new DefaultHttpClient();
			}
		}
	}
	
	// 物理键 提示退出 弹框
    protected void ShowExitGame() {
		
		   // The message and button texts come from string resources. OK calls the hook with true
		   // and then exits the process; Cancel calls it with false and leaves the game running.
		   new AlertDialog.Builder(this).setMessage(R.string.exit_game_info)
		   .setPositiveButton(R.string.exit_game_ok,
		     new DialogInterface.OnClickListener() 
		   {
		    
		    public void onClick(DialogInterface dialog,
		      int whichButton)
		    {
				//回调
				onUserOperationInDefaultQuitMenu(true);
		    	NotifySelectQuitInQuitMenu();
		     }

		   }).setNegativeButton(R.string.exit_game_cancel,
		     new DialogInterface.OnClickListener() {
		    
		    public void onClick(DialogInterface dialog,
		      int whichButton) 
		    {
				//回调
				onUserOperationInDefaultQuitMenu(false);
		     }
		   }).show();
    
    }
   
}
