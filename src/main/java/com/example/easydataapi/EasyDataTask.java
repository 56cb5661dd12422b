/*
 * Runs one EasyData fetch through an AsyncTask subclass. doInbackground fetches on the calling
 * thread through the manager, and onPostExecute is the empty hook for the result. Subclasses
 * override either one.
 */
package com.example.easydataapi;

//用于所有的异步请求数据的Task
//本类提供判断是否有用、自动返回对象的功能
public class EasyDataTask {
	protected EasyData _Data;
	
	public void start(EasyData data){
		_Data=data;
		MyAsyncTask task=new MyAsyncTask(this);
		task.execute(0);
	}
	
	//doInbackground将做真正的数据请求操作
	//将会被MyAsyncTask执行
	//子类可以重写此方法，改变此类的使用
	//默认返回_Data
	public EasyData doInbackground(){
		EasyDataGetManager manager =EasyDataGetManager.getInstance();
		// getInThisThread blocks until the fetch ends. If the data fails isUseful, it only logs,
		// and _Data comes back without a result.
		manager.getInThisThread(_Data);
		return _Data;
	}
	
	//做完doInbackground的数据回调值会调用此方法
	//用户将在这里写自己的回调操作，子类可以重写改变的实现
	public void onPostExecute(EasyData data){
		
	}
}
