/*
 * Abstract stepper bound to one AutoableElement: post runs next only once setAutoObject has
 * supplied an element, and ignores next's result.
 */
package com.example.easyview;

import android.util.Log;

/**
 * 按步推进AutoableElement状态的基类
 */
public abstract class Nextable {
	//被推进的元素
	protected AutoableElement _AutoableElement;
	//执行一步，返回是否还可继续
	protected abstract boolean next();
	//设置被推进的AutoableElement
	public void setAutoObject(AutoableElement autoableElement){
		_AutoableElement = autoableElement;
	}
	
	public void post(){
		if(_AutoableElement != null){
			next();
		}else{
			Log.i("Nextable","hasnot set AutoableElement");
		}
		
	}
}
