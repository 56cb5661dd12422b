/*
 * Shared list of request-mode tasks, added by worker threads and looked up by user id and data
 * name. The Vector makes each single add, get or remove call synchronized. A scan across several
 * calls is not locked as a whole.
 */
package com.example.easydataapi;

import android.util.Log;

import java.util.Vector;

//存储EasyData的类，只在模块内部可见，内部用Vector保存数据
class EasyDatas {
	private Vector<EasyData> _Datas;
	
	public EasyDatas(){
		_Datas=new Vector<EasyData>();
	}
	
	public void add(EasyData data){
		_Datas.add(data);
	}

	//尝试获取目标进程进度，如果有目标，则返回目标进度，否则返回-1
	public float tryGet(int id,String dataname){
		EasyData data=find(id,dataname);
		float returnvalue=0;
		if(data!=null){
			returnvalue=data.getDownScale();
		}else{
			Log.e("EasyDatas tryGet","no such task:id+"+id+",dataname="+dataname);
			returnvalue=-1;
		}
		return returnvalue;
	}
	//获取目标进程（无论是否完成），没有则为空
	public EasyData find(int id,String dataname){
		// Returns the first match in the order added, so with duplicate user and name pairs the
		// earliest task wins.
		for(int i=0;i<_Datas.size();i++){
			if(id==_Datas.get(i).getuserId()&&dataname.equals(_Datas.get(i).getName())){
				return _Datas.get(i);
			}
		}
		return null;
	}
	//尝试获取获取目标进程，如果能有返回目标进程，否则为空
	public EasyData get(int id,String dataname){
		EasyData data=null;
		boolean getsucceed=false;
		for(int i=0;i<_Datas.size();i++){
			if(id==_Datas.get(i).getuserId()&&dataname.equals(_Datas.get(i).getName())){
				// Only a finished task is returned and removed. An unfinished match is skipped,
				// the scan goes on, and null comes back if no later match has finished.
				if(_Datas.get(i).hasget()){
					//have get the data
					data=_Datas.get(i);
					getsucceed=true;
					_Datas.remove(i);
					break;
				}
			}
		}
		if(!getsucceed){
			Log.e("EasyDatas", "get data failed."+"userId="+id+"dataname="+dataname);
		}
		return data;
	}
}
