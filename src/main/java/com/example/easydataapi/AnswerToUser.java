/*
 * Carries the reply to one request from a user: the reply type, the user id, the data name, the
 * progress, and either the fetched text or the saved file path. EasyDataGetManager.getByRequest
 * fills it in, and requestByJson turns it into JSON text with toJsonString.
 */
package com.example.easydataapi;

import org.json.JSONException;
import org.json.JSONObject;

//answer to user by the request from user
//收到用户的请求后，做出的反馈
public class AnswerToUser {
	/**
	 * These five strings are the values written under the "type" key. A create request gets
	 * success or fail. A progress poll gets notask, complete or wait.
	 */
	public static final String ANSWERTOUSERTYPE_CREATEFAIL="fail";
	public static final String ANSWERTOUSERTYPE_CREATESUCCESS="success";
	public static final String ANSWERTOUSERTYPE_WAIT="wait"; //have createtask,wait...
	public static final String ANSWERTOUSERTYPE_COMPLETE="complete";//create complete
	public static final String ANSWERTOUSERTYPE_NOTASK="notask";
	
	private String _sType;
	private int _nUserId;
	private String _sDataName;
	private String _sDataContent;
	private String _sPathAndFile;
	private float _nProgress;
	
	public void setUserId(int userid){_nUserId=userid;}
	public void setDataName(String dataname){_sDataName=dataname;}
	public void setType(String type){_sType=type;}
	public void setProgress(float progress){_nProgress=progress;}
	public void setDataContent(String datacontent){_sDataContent=datacontent;};
	public void setPathAndFile(String pathandfile){_sPathAndFile=pathandfile;}
	public String getPathAndFile(){return _sPathAndFile;}
	public int getUserId(){return _nUserId;}
	public String getDataName(){return _sDataName;}
	public String getType(){return _sType;}
	public float getProgress(){return _nProgress;}
	public String getDataContent(){return _sDataContent;}
	
	/**
	 * Always writes userid and progress, even when they are still 0. It skips each string field
	 * that is null. A reply to a cancel request has no type set, so it serialises to
	 * {"userid":0,"progress":0}. Returns null only if the JSONObject put throws.
	 */
	public String toJsonString(){
		JSONObject json=new JSONObject();
		String str=null;
		try {
			json.put("userid", _nUserId);
			if(_sDataName!=null){
				json.put("dataname", _sDataName);
			}
			if(_sType!=null){
				json.put("type", _sType);
			}
			json.put("progress", _nProgress);
			if(_sDataContent!=null){
				json.put("datacontent", _sDataContent);
			}
			if(_sPathAndFile!=null){
				json.put("pathandfile", _sPathAndFile);
			}
			str=json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return str;
	}
	
	/**
	 * A reply counts only if both the data name and the type are set. The user id and the progress
	 * are not checked.
	 */
	public boolean isUseful(){
		if(_sDataName!=null&&_sType!=null){
			return true;
		}else{
			return false;
		}
	}
}
