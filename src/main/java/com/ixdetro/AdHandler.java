/*
 * Runs on the thread that created it and, when the ad view held weakly in a message still exists,
 * makes that view load its ad.
 */
package com.ixdetro;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class AdHandler extends Handler {

	@Override
	public void handleMessage(Message msg) {

		// msg.obj must be a WeakReference to an AdViewInterface, as AdThread sends it; any other
		// object throws ClassCastException here.
		AdViewInterface adv = (AdViewInterface) ((WeakReference<?>) msg.obj).get();
		if (adv != null) {
			adv.loadAdToWebview();
		}
	}

}
