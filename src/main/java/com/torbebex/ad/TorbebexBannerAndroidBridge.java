package com.torbebex.ad;

import android.os.Handler;
import android.webkit.JavascriptInterface;

/**
 * @brief TorbebexBannerAndroidBridge 클래스 Class
 */
public class TorbebexBannerAndroidBridge {

	private final TorbebexBannerAdView bannerAdView;
	/**
	 * Built on the thread that creates the bridge. setClose runs on a WebView thread, so close()
	 * is posted back here.
	 */
	private final Handler handler = new Handler();

	/**
	 * @description TorbebexBannerAndroidBridge 생성자
	 * @param view
	 */
	public TorbebexBannerAndroidBridge(TorbebexBannerAdView view) {
		this.bannerAdView = view;
	}

	/**
	 * @description 하이브리드앱의 close() 콜백을 처리하기 위함
	 * @param message
	 */
	@JavascriptInterface
	public void setClose(String message) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				bannerAdView.close();
			}
		});
	}
}
