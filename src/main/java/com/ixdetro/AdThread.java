/*
 * Starts itself when built, fetches the advertising id off the calling thread, and waits a random
 * 0 to 999 ms. It then posts the weak reference to the ad view to AdHandler, which loads the ad on
 * the thread that built this object.
 */
package com.ixdetro;

import android.content.Context;
import android.os.Message;

import java.lang.ref.WeakReference;

public class AdThread extends Thread {

	private Context context;
	private AdHandler hander = null;
	/**
	 * Held weakly so the waiting thread does not keep a discarded view alive.
	 */
	private WeakReference<AdViewInterface> adview;
	private int delaymil = 500;

	public AdThread(Context context, AdViewInterface obj) {
		this.context = context;
		this.adview = new WeakReference<AdViewInterface>(obj);
		// The handler is built here, not in run, so it binds to the caller's looper, which is the
		// UI thread when adShow calls this; this thread has no looper.
		hander = new AdHandler();

		// Started last, after all fields are set.
		start();
	}

	public void run() {

		AdParamInfo.getInstance().setAdId(context);

		try {
			// For example, Math.random() returning 0.42 gives a 420 ms wait.
			Thread.sleep((int) (Math.random() * 1000));
		} catch (Exception e) {
		}

		// Nothing is posted if the view is already gone; AdHandler checks again because the view
		// may vanish before delivery.
		if (adview.get() != null) {
			Message msg = new Message();
			msg.obj = adview;
			msg.what = 0;
			hander.sendMessage(msg);
		}
	}

}
