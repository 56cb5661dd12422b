/*
 * Writes log lines under the single Android tag "torbebex", with the caller's tag in front of each
 * message. Nothing is written until setLogSwitch(true). After that, logTypes selects None
 * (nothing), Default (message only) or Detail (message combined with jsonMessage).
 */
package com.torbebex.ad;

import android.util.Log;

public class TorbebexLogger {
	public static final String TAG = "torbebex";
	
	public static void createLog(LogLevels logLevels, String tag, String message, String jsonMessage) {
		if (!isLogSwitch()) {
			return;
		}
		
		// With message "load" and jsonMessage "{}" the result is "load | {}". If none of the
		// checks below match, it stays empty.
		String createMessage = "";
		
		if ((message == "") && (jsonMessage != "") ) {
			createMessage = jsonMessage;
		}
        if (jsonMessage == "") {
        	createMessage = message;
        }
        if ((message != "") && (jsonMessage != "") ) {
        	createMessage = message + " | " + jsonMessage;
        }
        
        // In Default mode jsonMessage is ignored and only message is printed.
        switch (getLogTypes()) {
	        case Default:
	        {
	        	switch (logLevels) {
		        	case Verbose:  Log.v(TAG, tag + ": " + message);       break;
		        	case Debug:    Log.d(TAG, tag + ": " + message);       break;
					case Info:     Log.i(TAG, tag + ": " + message);       break;
					case Warn:     Log.w(TAG, tag + ": " + message);       break;
					case Error:    Log.e(TAG, tag + ": " + message);       break;
	        	}
	        	break;
	        }        
	        case Detail:
	        {
	        	switch (logLevels) {
		    	    case Verbose:  Log.v(TAG, tag + ": " + createMessage); break;
		        	case Debug:    Log.d(TAG, tag + ": " + createMessage); break;
					case Info:     Log.i(TAG, tag + ": " + createMessage); break;
					case Warn:     Log.w(TAG, tag + ": " + createMessage); break;
					case Error:    Log.e(TAG, tag + ": " + createMessage); break;
	        	}
	        	break;
	        }						
		case None:
			break;
		default:
			break;
        }
	}
	
	/**
	 * Off by default, so createLog returns at once until it is enabled.
	 */
	private static boolean logSwitch = false;
	
	public static boolean isLogSwitch() {
		return logSwitch;
	}

	public static void setLogSwitch(boolean logSwitch) {
		TorbebexLogger.logSwitch = logSwitch;
	}
		
	public enum LogTypes {		
		None,
		Default,
		Detail,		
	}
	
	public enum LogLevels {
		Verbose,
		Debug,
		Info,
		Warn,
		Error
	}
	
	/**
	 * Default prints message alone; switching to Detail adds jsonMessage.
	 */
	private static LogTypes logTypes = LogTypes.Default;
	
	public static LogTypes getLogTypes() {
		return logTypes;
	}

	public static void setLogTypes(LogTypes logTypes) {
		TorbebexLogger.logTypes = logTypes;
	}	
}
