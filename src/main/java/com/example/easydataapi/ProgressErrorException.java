/*
 * Checked exception that carries a progress value; printStackTrace logs that value to the Android
 * log after the usual trace.
 */
package com.example.easydataapi;

import android.util.Log;

public class ProgressErrorException extends Exception {
	private static final long serialVersionUID = 1L;
	private int _nErrorProgress = 0;
	
	public ProgressErrorException(int progress){
		super();
		_nErrorProgress = progress;
	}

	@Override
	public void printStackTrace() {
		super.printStackTrace();
		Log.e("ProgressErrorException","error progress:"+_nErrorProgress);
	}
	
	
}
