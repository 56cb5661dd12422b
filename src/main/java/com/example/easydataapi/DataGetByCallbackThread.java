/*
 * Worker thread for callback mode. It fetches one EasyData and then calls back on this same worker
 * thread, not on the caller's thread.
 */
package com.example.easydataapi;

import android.util.Log;

import com.example.easyenvironment.MEDLog;

//只提供回调方式
class DataGetByCallbackThread extends Thread{
	private EasyData _Data;
	public DataGetByCallbackThread(EasyData data) {
		_Data=data;
	}
	
	public void run(){
		EasyDataGet get=new EasyDataGet();
		get.doGet(_Data);
		
		// A cancelled fetch ends with no callback at all, neither success nor fail. The user only
		// gets the log line.
		if(_Data.isNeedCancel()){
			//need cancel, do nothing
			MEDLog.i(this, "run method will return,data info:"+_Data.getInfo());
		}else{
			if(_Data.getUser()==null){
				Log.e("getByCallback","pass data without user,please provide the uer!!");
			}else{
				if(_Data.hasget()){
					_Data.getUser().successcallback(_Data);
				}else{
					_Data.getUser().failcallback("has doget,but has not get the data");
				}
			}
		}
	}
}
