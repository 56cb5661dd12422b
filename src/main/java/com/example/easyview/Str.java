package com.example.easyview;

//字符串的持有者，用于从方法中带回一行文本
public class Str {
	/**
	 * Public and mutable, and null until a method fills it.
	 */
	public String str;
}
