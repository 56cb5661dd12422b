/*
 * Callback that takes a message string; Save passes it the destination path once a save completes.
 */
package com.example.easydataapi;

public interface User{
	public void callback(String msg);
}
