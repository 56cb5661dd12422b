package com.tordano.beacon.startup;

import android.content.Context;

import com.tordano.beacon.MonitorNotifier;

/**
 * Monitor notifier that also supplies the application context.
 */
public interface BootstrapNotifier extends MonitorNotifier {
	/**
	 * Returns the application context to pair with the monitor callbacks.
	 */
	public Context getApplicationContext();
}
