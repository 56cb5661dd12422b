package com.example.easyenvironment;

import android.util.Log;

//日志：tag为调用者的类名
public class MEDLog {
	/**
	 * who must not be null, since its class name is read for the tag.
	 */
	public static void i(Object who,String msg){
		Log.i(who.getClass().getSimpleName(),msg);
	}
	
	public static void e(Object who,String msg){
		Log.e(who.getClass().getSimpleName(),msg);
	}
}
