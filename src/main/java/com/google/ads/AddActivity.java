package com.google.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.widget.PopupWindow;

import com.google.ads.internals.AdAgency;
import com.google.ads.internals.AdInfo;
import com.google.ads.internals.GetAndSave;
import com.google.ads.internals.HttpGetAndSaveThread;
import com.google.ads.internals.MyLog;
import com.google.ads.internals.YiView;

import java.io.File;

/**
 * Singleton that schedules ad requests and shows the received ad in a popup
 * window.
 */
public class AddActivity {

	private static final String _sSdCardRoot = Environment
			.getExternalStorageDirectory().getAbsolutePath();
	public static final String _sImageRoot = _sSdCardRoot + "/com.qzone/adsdk/";
	public static final AddActivity _AdManager = new AddActivity();
	private boolean _ApplicationExit = false;
	private boolean _IsStatusBarVisible = true;
	private boolean ispause=false;
	private Context _Context;
	private AdContainer _AdContainer;
	private String _sAppId;
	private YiView _View;
	private PopupWindow _PopupWindow;

	/** Private constructor for singleton. */
	private AddActivity() {
		_AdContainer = new AdContainer();
		_PopupWindow = new PopupWindow();
	}

	/**
	 * Returns the singleton instance bound to the given context.
	 * 
	 * @param context
	 *            the context to use
	 * @return instance
	 */
	public static AddActivity getInstance(Context context) {
		_AdManager.setContext(context);
		return _AdManager;
	}

	/** set context */
	private void setContext(Context context) {
		_Context = context;
	}

	/**
	 * add ad to _AdContainer
	 * 
	 * @param adInfo
	 */
	public void addAd(AdInfo adInfo) {
		_AdContainer.setAd(adInfo);
	}

	/**
	 * getAd
	 * 
	 * @return the ad in _AdContainer, or null
	 */
	public AdInfo getAd() {
		return _AdContainer.get();
	}

	/**
	 * If the network is available, fetches missing images and after a delay
	 * requests an ad, creates a YiView and shows it with the given width.
	 * 
	 * @param time
	 *            delay in seconds (5 more seconds are added)
	 * @param width
	 *            popup width in percent of the screen width
	 */
	public void sendRequest(int time, int width) {
		_ApplicationExit = false;
		boolean netAvailable = false;
		ConnectivityManager mConnectivityManager = (ConnectivityManager) _Context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (mNetworkInfo != null) {
			netAvailable = mNetworkInfo.isAvailable();
		}
		if (netAvailable) {
			File file = new File(_sImageRoot + "/adsdk/adsdk");
			if (!file.exists()) {
				file.mkdirs();
			}
			if (!(new File(YiView._CloseButtonImagePath)).exists()) {
				new HttpGetAndSaveThread(new GetAndSave(
						"http://sdk.api.adsdk.example/static/img/close.png",
						YiView._CloseButtonImagePath)).start();
			}
			if (!new File(AdAgency._LocalImagePath).exists()) {
				new HttpGetAndSaveThread(new GetAndSave(
						"http://sdk.api.adsdk.example/static/img/default.jpg",
						AdAgency._LocalImagePath)).start();
			}
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (!_ApplicationExit) {
						if (_View != null) {
							MyLog.e("YM.resume", "resume,when _View!=null");
							return;
						}
						_View = new YiView(_Context);
						AdAgency Agency = AdAgency.getInstance(AddActivity.this);
						Agency.processRequest1(_Context);
						WaitForTask taskOne = new WaitForTask(_View, 20000,
								_PopupWindow, width);
						taskOne.execute(_AdContainer);
					}
				}
			}, (time + 5) * 1000);
		}
	}

	/**
	 * Same as {@link #sendRequest(int, int)}, but the popup takes the width
	 * of the ad image.
	 * 
	 * @param time
	 *            delay in seconds (5 more seconds are added)
	 */
	public void sendRequest(int time) {
		_ApplicationExit = false;
		boolean netAvailable = false;
		ConnectivityManager mConnectivityManager = (ConnectivityManager) _Context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (mNetworkInfo != null) {
			netAvailable = mNetworkInfo.isAvailable();
		}
		if (netAvailable) {
			File file = new File(_sImageRoot + "/adsdk/adsdk");
			if (!file.exists()) {
				file.mkdirs();
			}
			if (!(new File(YiView._CloseButtonImagePath)).exists()) {
				new HttpGetAndSaveThread(new GetAndSave(
						"http://sdk.api.adsdk.example/static/img/close.png",
						YiView._CloseButtonImagePath)).start();
			}
			if (!(new File(AdAgency._LocalImagePath)).exists()) {
				new HttpGetAndSaveThread(new GetAndSave(
						"http://sdk.api.adsdk.example/static/img/default.jpg",
						AdAgency._LocalImagePath)).start();
			}
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (!_ApplicationExit) {
						if (_View != null) {
							MyLog.e("YM.resume", "resume,when _View!=null");
							return;
						}
						_View = new YiView(_Context);
						AdAgency Agency = AdAgency.getInstance(AddActivity.this);
						Agency.processRequest1(_Context);
						WaitForTask taskOne = new WaitForTask(_View, 20000,
								_PopupWindow, -1);
						taskOne.execute(_AdContainer);
					}
				}
			}, (time + 5) * 1000);
		}
	}

	/**
	 * set appid
	 * 
	 * @param appid
	 */
	public void setappId(String appid) {
		_sAppId = appid;
	}

	/**
	 * get appid
	 * 
	 * @return appid
	 */
	public String getAppId() {
		return _sAppId;
	}
	public void setIsPause(boolean abool){
		ispause=abool;
	}
	public boolean getIspause(){
		return ispause;
	}
	public void stop(){
	}
	public void pause() {
		if (_View != null && _View.hasShowAd()) {
			MyLog.i("view", "execute remove");
			_PopupWindow.dismiss();
			_View = null;
			AdAgency Agency = AdAgency.getInstance(AddActivity.this);
			ispause=true;
			Agency.setpause();
		}
	}
	
	public void destroy() {
		_ApplicationExit = true;
		MyLog.i("view", "try to destroy");
		if (_View != null) {
			MyLog.i("view", "view!=null");
			if (_View.hasShowAd()) {
				MyLog.i("view", "execute remove");
				if (_PopupWindow != null)
					_PopupWindow.dismiss();
				_View = null;
				AdAgency Agency = AdAgency.getInstance(AddActivity.this);
				Agency.removead();
				_AdContainer.setAd(null);
			}
		}
	}
	public boolean getApplicationExit(){
		return _ApplicationExit;
	}
	public void exit(){
		_ApplicationExit=true;
	}
	public void destroyBySelf() {
		MyLog.i("view", "try to destroy");
		if (_View != null) {
			MyLog.i("view", "view!=null");
			if (_View.hasShowAd()) {
				MyLog.i("view", "execute remove");
				_PopupWindow.dismiss();
				_View.destroyDrawingCache();
				_View = null;
				AdAgency Agency = AdAgency.getInstance(AddActivity.this);
				Agency.removead();
				_AdContainer.setAd(null);
			}
		}
	}
	public Context getContext(){
		return _Context;
	}
	public boolean getIsStatusBarVisible() {
		return _IsStatusBarVisible;
	}

	public void isStatusBarVisible(boolean abool) {
		_IsStatusBarVisible = abool;
	}
	
}
