/*
 * Describes one piece of data to fetch and holds the result. Its fields cover how to get it (local
 * file, net, or net and save to a file), who asked, where it lives, the progress, the cancel flag,
 * the retry timing and the fetched text. EasyDataGet reads the request fields and writes back the
 * data, the progress and the hasget flag. The worker threads and the manager read the flags that
 * the user or another thread sets.
 */
package com.example.easydataapi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

//数据相关信息的类
public class EasyData {
	public static final String GETTYPE_LOCAL="local";
	public static final String GETTYPE_NET="net";
	public static final String GETTYPE_NETANDSAVE="netandsave";
	private String _sType;//GETTYPE_LOCAL, GETTYPE_NET or GETTYPE_NETANDSAVE
	private String _sName;
	private int _nUserId;
	private String _sUrl;
	private String _sPath;
	private String _sFileName;
	/**
	 * Holds the progress as a percent, from 0 to 100, while reading. EasyDataGet.doGet sets it to
	 * -1 when the fetch ends without data and without a cancel.
	 */
	private float _nDownScale;
	private EasyDataUser _User;
	private String _sData;
	private boolean _NeedToCancel=false;
	/**
	 * With the defaults, 10000 ms timeout and 500 ms wait, a failing HTTP status is retried 20
	 * times before EasyDataGet gives up.
	 */
	private int _nTimeout=10000;
	private int _nWaitTime=500;
	private boolean _HasGet=false;
	
	public EasyData(String type,String name,int userId){
		_sType=type;
		_sName=name;
		_nUserId=userId;
	}
	
	public static EasyData createNetEasyData(String name,int userId,String url){
		EasyData data=new EasyData(GETTYPE_NET, name, userId);
		data.setUrl(url);
		return data;
	}
	
	public static EasyData createNetAndSaveEasyData(String name,int userId,String url,String path,String filename){
		EasyData data=new EasyData(GETTYPE_NETANDSAVE, name, userId);
		data.setUrl(url);
		data.setPath(path);
		data.setFileName(filename);
		return data;
	}
	
	public static EasyData createLocalEasyData(String name,int userId,String path,String filename){
		EasyData data=new EasyData(GETTYPE_LOCAL, name, userId);
		data.setPath(path);
		data.setFileName(filename);
		return data;
	}
	
	public int getTimeout(){return _nTimeout;}
	public int getWaitTime(){return _nWaitTime;}
	
	/**
	 * For the net and local types, this returns the text held in memory. For netandsave, nothing
	 * is held in memory, so it reads the saved file through a synchronous local fetch. Returns
	 * null until the fetch has succeeded.
	 */
	public String getStringData(){
		String returnstring=null;
		if(hasget()){
			if(!_sType.equals(GETTYPE_NETANDSAVE)){
				returnstring=_sData;
			}else{
				// This temporary local EasyData only needs the path and file name. The name "data"
				// and user id 1 are never looked up anywhere.
				EasyData data=EasyData.createLocalEasyData("data",1,_sPath,_sFileName);
				EasyDataGet get=new EasyDataGet();
				get.doGet(data);
				returnstring=data.getData();
			}
		}
	return returnstring;
	}
	
	/**
	 * Returns a stream only for a finished netandsave fetch whose file still exists, and null in
	 * every other case. The caller must close the stream.
	 */
	public FileInputStream get(){
		FileInputStream fis=null;
		if(hasget()&&_sType.equals(GETTYPE_NETANDSAVE)){
			File file=new File(getPathAndFile());
			if(file.exists()){
				try {
					fis=new FileInputStream(file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		return fis;
	}
	
	public void cancel(){
		_NeedToCancel=true;
	}
	
	public boolean isNeedCancel(){
		return _NeedToCancel;
	}
	
	public void setTimeout(int timeout){_nTimeout=timeout;}
	public void setWaitTime(int waittime){_nWaitTime=waittime;}
	public void setDownScale(float downscale){_nDownScale=downscale;}
	public void setUser(EasyDataUser user){_User=user;}
	public void setData(String data){_sData=data;}
	public void setPath(String path){_sPath=path;}
	public void setFileName(String filename){_sFileName=filename;}
	public void setHasGet(){_HasGet=true;}
	public void setUrl(String url){_sUrl=url;}
	
	/**
	 * org.json drops a key whose value is null, so unset fields such as data or savepath are left
	 * out. url and filename are never written.
	 */
	public String getJsonString(){
		JSONObject json=new JSONObject();
		try {
			json.put("hasget", _HasGet);
			json.put("type", _sType);
			json.put("name", _sName);
			json.put("data", _sData);
			json.put("savepath", _sPath);
			json.put("userId", _nUserId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	
	public void sethasget(){
		_HasGet=true;
	}
	
	public boolean hasget(){
		return _HasGet;
	}
	
	public EasyDataUser getUser(){return _User;}
	public String getPath(){return _sPath;}
	public String getfilename(){return _sFileName;}
	public float getDownScale(){return _nDownScale;}
	/**
	 * Joins with "/", for example path "/sdcard/app" and file "a.txt" give "/sdcard/app/a.txt".
	 * Returns null if either part is missing.
	 */
	public String getPathAndFile(){
		if(_sPath!=null&&_sFileName!=null){
			return _sPath+"/"+_sFileName;
		}else{
			return null;
		}
	}
	public String getData(){return _sData;}
	public int getuserId(){return _nUserId;}
	public String getName(){return _sName;}
	public String getType(){return _sType;}
	public String getUrl(){return _sUrl;}
	
	/**
	 * Checks only the fields the chosen type needs. Local needs path and file name, net needs the
	 * url, and netandsave needs all three. Any other type string fails.
	 */
	public boolean isUseful(){
		if(_sType==null||_sName==null){
			return false;
		}else{
			if(_sType.equals(EasyData.GETTYPE_LOCAL)){
				if(_sPath==null||_sFileName==null){
					return false;
				}else{
					return true;
				}
			}else if(_sType.equals(EasyData.GETTYPE_NET)){
				if(_sUrl==null){
					return false;
				}else{
					return true;
				}
			}else if(_sType.equals(EasyData.GETTYPE_NETANDSAVE)){
				if(_sPath==null||_sFileName==null||_sUrl==null){
					return false;
				}else{
					return true;
				}
			}else{
				return false;
			}
		}
	}
	
	public String getInfo(){
		String info="EasyData:";
		info+="userId="+_nUserId+",name="+_sName;
		if(_sUrl!=null){
			info=info+",url="+_sUrl;
		}
		if(_sPath!=null){
			info=info+",file="+getPathAndFile();
		}
		return info;
	}
}
