/*
 * Describes one save job: either a string or an input stream, plus a destination path. The writer
 * polls getNeedToStop between chunks and calls saved on success, which marks the job done and
 * passes the destination path to the user callback; the default callback only logs it.
 */
package com.example.easydataapi;

import android.util.Log;

import java.io.InputStream;

public class Save {
	/**
	 * The type set by the constructor; SaveToLocal compares against these values to choose string
	 * or stream writing.
	 */
	public final static String SAVETYPE_STREAM = "stream";
	public final static String SAVETYPE_STRING = "string";
	
	private String _Type;
	private String _Data;
	private InputStream _Stream;
	private String _PathTo;
	private boolean _Saved = false;
	private boolean _NeedToStop = false;
	
	private User _User = new User() {
		@Override
		public void callback(String msg) {
			Log.i("mysave",msg+" have save successful");
		}
	};
	
	public Save(InputStream stream,String pathto){
		_Stream = stream;
		_PathTo = pathto;
		_Type = SAVETYPE_STREAM;
	}
	
	public Save(String data,String pathto){
		_Data = data;
		_PathTo = pathto;
		_Type = SAVETYPE_STRING;
	}
	
	public String getType(){
		return this._Type;
	}
	
	public String getData(){
		return this._Data;
	}
	
	public InputStream getStream(){
		return this._Stream;
	}
	
	public String getPathTo(){
		return this._PathTo;
	}
	
	public void saved(){
		_Saved = true;
		_User.callback(_PathTo);
	}
	
	public boolean getSaved(){
		return this._Saved;
	}
	
	public void stop(){
		this._NeedToStop = true;
	}
	
	public boolean getNeedToStop(){
		return _NeedToStop;
	}
	
	public void setUser(User user){
		_User = user;
	}

}
