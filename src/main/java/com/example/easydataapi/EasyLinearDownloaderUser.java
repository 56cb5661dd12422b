/*
 * Callback that receives each item EasyLinearDownloader fetches, in list order.
 */
package com.example.easydataapi;

public interface EasyLinearDownloaderUser {
	public void oneDowned(EasyData data);
}
