/*
 * AsyncTask whose background step calls the overridable hook mydoinbackground. The hook does
 * nothing by default, and the task always returns null.
 */
package com.example.easydataapi;

import android.os.AsyncTask;

//提供异步获取数据的能力，处理并返回交给用户
public class EasyAsyncTask extends AsyncTask<Integer, Integer, Integer>{
	@Override
	protected Integer doInBackground(Integer... params) {
		mydoinbackground();
		return null;
	}
	
	protected void mydoinbackground(){
		
	}
}
