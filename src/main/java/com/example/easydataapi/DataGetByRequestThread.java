/*
 * Worker thread for request mode. It registers the EasyData in the shared EasyDatas list and then
 * fetches it, so progress polls can later find it by user id and name.
 */
package com.example.easydataapi;

//只提供请求方式
class DataGetByRequestThread extends Thread{
	private EasyData _Data;
	private EasyDatas _Datas;
	
	public DataGetByRequestThread(EasyData data ,EasyDatas datas){
		_Data=data;
		_Datas=datas;
	}
	
	public void run(){
		// The task is added here, on the new thread, before the fetch starts. A progress poll that
		// runs before this line finds nothing and reports notask.
		_Datas.add(_Data);
		EasyDataGet get=new EasyDataGet();
		get.doGet(_Data);
	}
}
