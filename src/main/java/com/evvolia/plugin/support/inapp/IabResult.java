package com.evvolia.plugin.support.inapp;

/**
 * The result of an in-app billing call: its response code and message.
 */
public class IabResult {
	/**
	 * Package-visible fields, and only the message has a getter.
	 */
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public String getMessage() {
		return mMessage;
	}
}
