/*
 * Holds one user request: create a fetch, poll its progress, or cancel it. A request is built from
 * an EasyData, from a type, name and user id, or from JSON text. toEasyData turns a create request
 * back into the EasyData that the manager fetches.
 */
package com.example.easydataapi;

import org.json.JSONException;
import org.json.JSONObject;

//DataRequest is the inputdata ,get from json,and has the info of data-request
public class DataRequest {
	/**
	 * These strings are matched against the "type" JSON field. The manager treats any type other
	 * than create or progress as a cancel.
	 */
	public static final String REQUESTTYPE_CREATETASK="create";
	public static final String REQUESTTYPE_CANCEL="cancel";
	public static final String REQUESTTYPE_PROGRESS="progress";
	private String _sType;
	private int _nUserId;
	private String _sDataName;
	private String _sEasyDataType;
	private String _sPath;
	private String _sFileName;
	private String _sUrl;
	
	public void setUserId(int userid){_nUserId=userid;}
	public void setDataName(String dataname){_sDataName=dataname;}
	public void setType(String type){_sType=type;}
	public void setEasyDataType(String type){_sEasyDataType=type;}
	public void setPath(String path){_sPath=path;}
	public void setFileName(String filename){_sFileName=filename;}
	public void setUrl(String url){_sUrl=url;}
	
	public int getUserId(){return _nUserId;}
	public String getDataName(){return _sDataName;}
	public String getType(){return _sType;}
	public String getEasyDataType(){return _sEasyDataType;}
	public String getPath(){return _sPath;}
	public String getFileName(){return _sFileName;}
	public String getUrl(){return _sUrl;}
	
	public boolean isUseful(){
		if(_sDataName==null||_sType==null){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Returns null unless the EasyData passes its own isUseful check. The EasyData type is copied
	 * into easydatatype, so toEasyData can rebuild the same kind of fetch.
	 */
	public static DataRequest instance(EasyData easydata){
		DataRequest request=null;
		if(easydata.isUseful()){
			request=new DataRequest();
			request.setType(REQUESTTYPE_CREATETASK);
			request.setUserId(easydata.getuserId());
			request.setDataName(easydata.getName());
			request.setEasyDataType(easydata.getType());
			request.setPath(easydata.getPath());
			request.setFileName(easydata.getfilename());
			request.setUrl(easydata.getUrl());
		}
		return request;
	}
	
	public static DataRequest instance(String requesttype,String dataname,int userid){
		DataRequest request=new DataRequest();
		request.setType(requesttype);
		request.setDataName(dataname);
		request.setUserId(userid);
		return request;
	}
	
	/**
	 * Keys that are absent leave their field null, or 0 for userid. If the text does not parse, an
	 * empty request comes back, and isUseful rejects it. If a later key has the wrong type, getInt
	 * or getString throws and the fields set before it are kept.
	 */
	public static DataRequest createByJsonString(String jsonstring){
		DataRequest request=new DataRequest();
		try {
			JSONObject json=new JSONObject(jsonstring);
			if(json.has("userid")){
				request.setUserId(json.getInt("userid"));
			}
			if(json.has("dataname")){
				request.setDataName(json.getString("dataname"));
			}
			if(json.has("type")){
				request.setType(json.getString("type"));
			}
			if(json.has("easydatatype")){
				request.setEasyDataType(json.getString("easydatatype"));
			}
			if(json.has("path")){
				request.setPath(json.getString("path"));
			}
			if(json.has("filename")){
				request.setFileName(json.getString("filename"));
			}
			if(json.has("url")){
				request.setUrl(json.getString("url"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return request;
	}
	
	/**
	 * The easydatatype string becomes the EasyData fetch type ("local", "net" or "netandsave").
	 * Whether that fetch is complete is checked later by EasyData.isUseful.
	 */
	public EasyData toEasyData(){
		EasyData data=new EasyData(_sEasyDataType, _sDataName, _nUserId);
		if(_sPath!=null){data.setPath(_sPath);}
		if(_sFileName!=null){data.setFileName(_sFileName);}
		if(_sUrl!=null){data.setUrl(_sUrl);}
		return data;
	}
}
