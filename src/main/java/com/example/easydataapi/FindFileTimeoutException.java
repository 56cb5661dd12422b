/*
 * Checked exception with no message or extra state.
 */
package com.example.easydataapi;

public class FindFileTimeoutException extends Exception {
	private static final long serialVersionUID = 1L;

	public FindFileTimeoutException(){
		super();
	}
}
