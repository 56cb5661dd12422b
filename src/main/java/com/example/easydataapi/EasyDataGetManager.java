/*
 * Single entry point for fetching data in three modes. The caller can fetch on its own thread,
 * fetch on a worker thread with an EasyDataUser callback, or fetch in request mode, where create,
 * progress and cancel requests (as objects or JSON) act on one shared EasyDatas list. Request mode
 * replies at once. The user must poll with progress requests until complete, and a complete reply
 * removes the task from the list.
 */
package com.example.easydataapi;

import android.util.Log;

//数据获取的主要类，封装所有的依赖关系，用户只需要调这个类的这几个公共接口即可,是GetData模块的主框架。
public class EasyDataGetManager {
	public final static int TIMEOUT=10000;
	private EasyDatas _Datas;
	/**
	 * Created eagerly when the class loads, so every caller shares one EasyDatas list of tasks.
	 */
	private static final EasyDataGetManager _EasyDataManager=new EasyDataGetManager();
	
	private EasyDataGetManager(){
		_Datas=new EasyDatas();
	}
	
	public static EasyDataGetManager getInstance(){
		return _EasyDataManager;
	}
	
	//get from this thread,will wait until it finish
	public void getInThisThread(EasyData data){
		if(data.isUseful()){
			EasyDataGet del=new EasyDataGet();
			del.doGet(data);
		}else{
			Log.e("getInThisThread","the data is not useful,info:"+data.getInfo());
		}
	}
	
	//only can get by callback
	public void getByCallback(EasyData data){
		if(data.getUser()==null){
			Log.e("getByCallback","pass data without user,please provide the uer!!");
		}else{
			if(data.isUseful()){
				Thread getthread=new DataGetByCallbackThread(data);
				getthread.start();
			}else{
				Log.e("getByCallback","the data is not useful,info:"+data.getInfo());
			}
		}
	}
	
	//反馈策略由Request决定
	public AnswerToUser getByRequest(DataRequest request){
		AnswerToUser answer=null;
		// An unusable request (no data name or no type) gives a null reply. requestByJson passes
		// that null on.
		if(request.isUseful()){
			answer=new AnswerToUser();
			String type=request.getType();
			if(type.equals(DataRequest.REQUESTTYPE_CREATETASK)){
				EasyData data=request.toEasyData();
				if(data.isUseful()){
					// The reply says success once the thread has started. A later fetch failure
					// shows up only as notask on a progress poll.
					Thread getdatathread=new DataGetByRequestThread(data, _Datas);
					getdatathread.start();
					answer.setType(AnswerToUser.ANSWERTOUSERTYPE_CREATESUCCESS);
					answer.setUserId(request.getUserId());
					answer.setDataName(request.getDataName());
				}else{
					answer.setType(AnswerToUser.ANSWERTOUSERTYPE_CREATEFAIL);
					answer.setUserId(request.getUserId());
					answer.setDataName(request.getDataName());
					Log.e("getByRequest","the create request is not useful,info:"+data.getInfo());
				}
			}else if(type.equals(DataRequest.REQUESTTYPE_PROGRESS)){
				// tryGet returns -1 both for an unknown task and for a failed fetch. It returns
				// 100 when every byte has been read. Any other value is a reply of wait with that
				// percent.
				float progress=_Datas.tryGet(request.getUserId(), request.getDataName());
				if(progress==-1){
					answer.setType(AnswerToUser.ANSWERTOUSERTYPE_NOTASK);
					answer.setUserId(request.getUserId());
					answer.setDataName(request.getDataName());
				}else if(progress==100){
					answer.setType(AnswerToUser.ANSWERTOUSERTYPE_COMPLETE);
					answer.setUserId(request.getUserId());
					answer.setDataName(request.getDataName());
					// get removes the task from the list, so the next poll for the same user and
					// name gets notask.
					EasyData data=_Datas.get(request.getUserId(), request.getDataName());
					if(!data.getType().equals(EasyData.GETTYPE_NETANDSAVE)){
						//will get data content
						answer.setDataContent(data.getData());
					}else{
						//just send file path and file name
						answer.setPathAndFile(data.getPathAndFile());
					}
				}else{
					answer.setType(AnswerToUser.ANSWERTOUSERTYPE_WAIT);
					answer.setProgress(progress);
					answer.setUserId(request.getUserId());
					answer.setDataName(request.getDataName());
				}
			}else{
				// Any type other than create or progress cancels here. The first task with this
				// user and name gets its flag set, and the worker stops at its next read check.
				// The reply still has no type.
				EasyData data=_Datas.find(request.getUserId(), request.getDataName());
				if(data!=null){
					data.cancel();
				}
			}
		}else{
			Log.e("getByRequest","request is not useful");
		}
		return answer;
	}
	
	/**
	 * Returns null when the JSON does not parse or lacks dataname or type, because getByRequest
	 * then replies null.
	 */
	public String requestByJson(String jsonstring){
		DataRequest request=DataRequest.createByJsonString(jsonstring);
		AnswerToUser answer=getByRequest(request);
		if(answer==null){
			return null;
		}
		return answer.toJsonString();
	}
}
