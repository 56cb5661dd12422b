package com.example.easyview;

import android.graphics.Bitmap;

/**
 * 元素的初始绘图信息：位置、缩放、透明度、旋转、位图
 */
public class ElementStatus {
	public float _fTX;
	public float _fTY;
	public float _fScaleX;
	public float _fScaleY;
	public int _nTrans;
	public float _fRotate;
	public Bitmap _Bitmap;
	
	//原点，原大小，不透明，不旋转，无位图
	public static ElementStatus CommonStatus(){
		ElementStatus status = new ElementStatus();
		status._fScaleX = 1;
		status._fScaleY = 1;
		status._nTrans = 255;
		return status;
	}
}
