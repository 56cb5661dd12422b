/*
 * Steps an AutoableElement through a JSON array, one object per call. Each key that matches a
 * TypeEnum property name sets that property, and other keys are ignored. The cursor only moves
 * forward, so once the array is used up each call returns STOP and changes nothing.
 */
package com.example.easyview;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 按JSON数组逐步设置元素属性，每一步对应数组中的一个对象
 */
public class NextablebyJson extends Nextable {
	private BitmapIniter _Initer = BitmapIniter.getSingleInstance();
	private JSONArray _JsonArray;
	/**
	 * 未进行线程安全保护
	 */
	private int index = 0;
	
	/**
	 * The array is kept as given and read one entry per step.
	 */
	public NextablebyJson(JSONArray jsonArray){
		 _JsonArray = jsonArray;
	}

	@Override
	protected boolean next() {
		
		if(_JsonArray == null){
			Log.i("NextablebyJson", "jsonobject is null");
			return false;
		}else if(index < _JsonArray.length()){
			JSONObject jsonobject = null;
			try {
				// index advances even when the read fails, so a non-object entry is an empty step.
				 jsonobject = _JsonArray.getJSONObject(index++);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// names() returns null for an empty object, which is an empty step too.
			JSONArray keyarray = jsonobject == null ? null : jsonobject.names();
			
			// A bad value only skips its own key; e.g. {"alpha":128,"scalex":"big"} sets alpha and
			// leaves the scale unchanged.
			for(int i = 0 ; keyarray != null && i < keyarray.length(); i++){
				try {
					String nameinside = keyarray.getString(i);
					if(nameinside.equals(TypeEnum.MYVIEWELEMENT_PROPERTYTYPE_ALPHA)){
						_AutoableElement.setAlpha(jsonobject.getInt(nameinside));
					}else if(nameinside.equals(TypeEnum.MYVIEWELEMENT_PROPERTYTYPE_BITMAP)){
						// Bitmap values are names looked up through BitmapIniter.
						_AutoableElement.setBitmap(_Initer.getFromLocal(jsonobject.getString(nameinside)));
					}else if(nameinside.equals(TypeEnum.MYVIEWELEMENT_PROPERTYTYPE_COORDINATEX)){
						_AutoableElement.setCoordinateX((float)jsonobject.getDouble(nameinside));
					}else if(nameinside.equals(TypeEnum.MYVIEWELEMENT_PROPERTYTYPE_COORDINATEY)){
						_AutoableElement.setCoordinateY((float)jsonobject.getDouble(nameinside));
					}else if(nameinside.equals(TypeEnum.MYVIEWELEMENT_PROPERTYTYPE_ROTATE)){
						_AutoableElement.setRotate((float)jsonobject.getDouble(nameinside));
					}else if(nameinside.equals(TypeEnum.MYVIEWELEMENT_PROPERTYTYPE_SCALEX)){
						_AutoableElement.setScaleX((float)jsonobject.getDouble(nameinside));
					}else if(nameinside.equals(TypeEnum.MYVIEWELEMENT_PROPERTYTYPE_SCALEY)){
						_AutoableElement.setScaleY((float)jsonobject.getDouble(nameinside));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		
			// Continue is returned even for an empty or unreadable entry.
			return TypeEnum.NEXT_RETURNTYPE_CONTINUE;
		}else
			return TypeEnum.NEXT_RETURNTYPE_STOP;
	}

}
