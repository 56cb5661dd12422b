package com.example.easydataapi;

//tell the user,the easydata finish operating
public interface EasyDataUser {
	public void successcallback(EasyData data);
	public void failcallback(String failinfo);
}
