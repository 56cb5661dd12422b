/*
 * Runs an EasyDataTask's background work on an AsyncTask worker and passes the result to the
 * task's onPostExecute, unless the returned data is flagged for cancellation, in which case it
 * only logs.
 */
package com.example.easydataapi;

import android.os.AsyncTask;

import com.example.easyenvironment.MEDLog;

class MyAsyncTask extends AsyncTask<Integer, Integer, EasyData>{
	private EasyDataTask _Task;
	
	public MyAsyncTask(EasyDataTask task){
		_Task = task;
	}
	
	@Override
	protected EasyData doInBackground(Integer... params) {
		return _Task.doInbackground();
		
	}
	
	@Override
	protected void onPostExecute(EasyData data){
		if(data.isNeedCancel()){
			MEDLog.i(this, "onPostExecute will return,data info:"+data.getInfo());
		}else{
			_Task.onPostExecute(data);
		}
	}
}
