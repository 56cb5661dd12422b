package com.google.ads.internals;

public class GetAndSave {
	private String _GetString = null;
	private String _SaveString = null;
	private boolean _HaveGeted;
	private String _DefaultData;
	public GetAndSave(String getString, String saveString) {
		_GetString = getString;
		_SaveString = saveString;
	}
	public String getString() {
		return _GetString;
	}
	public String saveString() {
		return _SaveString;
	}
	public void setHaveGeted(boolean abool) {
		_HaveGeted = abool;
	}
	public boolean haveGeted() {
		return _HaveGeted;
	}
	public void setDefaultData(String defaultdata) {
		_DefaultData = defaultdata;
	}
	public String getDefaultData() {
		return _DefaultData;
	}
}
