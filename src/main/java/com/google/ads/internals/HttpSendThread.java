package com.google.ads.internals;

import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class HttpSendThread extends Thread {
	private final String _Preffix = "http://sdk.api.adsdk.example/count/do?type=";
	private String _Suffix1 = "&from=", _Imei;
	private final String _Suffix2 = "&adsid=";
	private String _SendString;
	private String _sParamsCata="&cata=";
	public HttpSendThread(String imei, String appid,String cata) {
		_Suffix1 = _Suffix1 + appid;
		_Imei = "&imei=" + imei;
		_sParamsCata=_sParamsCata+cata;
	}

	public void send(String what, int id) {
		_SendString = _Preffix + what + _Imei + _Suffix1 + _Suffix2 + id+_sParamsCata;
		start();

	}

	public void run() {
		try {
			MyLog.i("httpsend", "has send:" + _SendString);
			HttpGet httpRequest = new HttpGet(_SendString);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			httpclient.execute(httpRequest);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
