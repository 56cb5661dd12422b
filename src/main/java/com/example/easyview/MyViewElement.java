/*
 * Drawable, optionally clickable bitmap sprite whose position, scale, alpha and rotation are plain
 * fields, set directly or by a Nextable. draw builds a fresh Matrix from these fields on each
 * call. istouch tests a point against either a fixed rectangle or the scaled bitmap bounds. The
 * two effects run on java.util.Timer threads, change the same fields, and report back through
 * MyView.effectcallback when they finish.
 */
package com.example.easyview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * View组件：带位置、缩放、透明度、旋转的位图元素。
 * 能设置是否可见、是否可点，带名字，可有自定义的点击区域。
 */
public class MyViewElement {
	//画笔
	protected static Paint _Paint = new Paint();
	//可视性
	protected boolean _Visible = true;
	//可点性
	protected boolean _Touchable = false;
	//绘图信息
	protected float _fX = 0;
	protected float _fY = 0;
	protected float _fScaleX = 1;
	protected float _fScaleY = 1;
	/**
	 * Alpha passed to the Paint in draw, from 0 transparent to 255 opaque.
	 */
	protected int _nTrans;
	protected float _fRotate;
	//数据
	protected Bitmap _Bitmap;
	//元素的名字
	protected String _sName;

	//可点击的矩形区域
	protected Rect _VisiableRect;

	public MyViewElement(ElementStatus status, String name) {
		
		_fX = status._fTX;
		_fY = status._fTY;
		_fScaleX = status._fScaleX;
		_fScaleY = status._fScaleY;
		_nTrans = status._nTrans;
		_fRotate = status._fRotate;
		_Bitmap = status._Bitmap;
		// No touch rect: istouch follows the bitmap's current position and scale.
		
		_sName = name;
		
	}
	
	public MyViewElement(ElementStatus status, String name, Rect visiableRect) {
		
		_fX = status._fTX;
		_fY = status._fTY;
		_fScaleX = status._fScaleX;
		_fScaleY = status._fScaleY;
		_nTrans = status._nTrans;
		_fRotate = status._fRotate;
		_Bitmap = status._Bitmap;
		//自定义点击区域
		_VisiableRect = visiableRect;
		
		_sName = name;
		
	}
	
	public void setCoordinateX(float value){
		_fX = value;
	}
	
	public void setCoordinateY(float value){
		_fY = value;
	}
	
	public void setScaleX(float value){
		_fScaleX = value;
	}
	
	public void setScaleY(float value){
		_fScaleY = value;
	}
	
	public void setAlpha(int value){
		_nTrans = value;
	}
	
	public void setRotate(float value){
		_fRotate = value;
	}
	
	public void setBitmap(Bitmap value){
		_Bitmap = value;
	}
	
	public void setVisible(boolean visible){
		_Visible = visible;
	}
	
	public void setTouchable(boolean istouch){
		_Touchable = istouch;
	}
	
	public String getName(){
		return _sName;
	}
	//点击效果：缩小到0.9倍，250毫秒后还原并回调view
	public void clickeffect1(final MyView view){
		// Touch stays off until the timer restores the sprite, so istouch rejects taps during the
		// 250 ms effect.
		_Touchable = false;
		_OriginX = _fX;
		_OriginY = _fY;
		
		// Shifting by a twentieth of the bitmap size keeps the 0.9-scaled image centred: a 200 px
		// wide bitmap shrinks to 180 px and moves right by 10, so its centre stays at 100.
		_fX = _OriginX + _Bitmap.getWidth()/20.0f;
		_fY = _OriginY + _Bitmap.getHeight()/20.0f;
		Log.i("bitmapwidth",_Bitmap.getWidth()+"");
		_fScaleX = 0.9f;
		_fScaleY = 0.9f;
		
		view.invalidate();
		
		Timer timer = new Timer();
		
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				_fScaleX = 1f;
				_fScaleY = 1f;
				_fX = _OriginX;
				_fY = _OriginY;
				// Runs on the Timer thread, hence postInvalidate rather than invalidate.
				view.postInvalidate();
				view.effectcallback(_sName);
				_Touchable = true;
				
			}
		}, 250);
	
	}
	protected float _OriginX;
	protected float _OriginY;
	//消失效果：每100毫秒降低一次透明度，完全透明后隐藏并回调view
	public void disappeareffect1(final MyView view, final int steps){
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// Integer division sets the fade per 100 ms tick; with steps 10 each tick takes
				// 25, so from 255 alpha reaches 5 after ten ticks and goes negative, hiding the
				// element, on the eleventh.
				_nTrans -= 255/steps;
				if(_nTrans < 0){
					_Visible = false;
					view.effectcallback(_sName);
					// Cancelling stops the repeating task, so the callback fires once.
					timer.cancel();
				}
				view.postInvalidate();
			}
		}, 0,  100);
	}
	/**
	 * 按旋转、缩放、平移的顺序绘制位图
	 * @param canvas
	 */
	public void draw(Canvas canvas){
		if(_Visible && _Bitmap != null){
			// The Paint is static and shared by every element, so alpha is set again before each
			// draw.
			_Paint.setAlpha(_nTrans);
			
			Matrix matrix = new Matrix();
			// Rotation turns about the bitmap's centre in its own pixels, then scale works about
			// the origin, then translation, so _fX,_fY is the top-left of the scaled, unrotated
			// image.
			matrix.postRotate(_fRotate,_Bitmap.getWidth()/2.0f, _Bitmap.getHeight()/2.0f);
			matrix.postScale(_fScaleX, _fScaleY);
			matrix.postTranslate(_fX, _fY);
			Log.i("buttonx"+_sName,_fX+"");
			canvas.drawBitmap(_Bitmap, matrix, _Paint);

		}
	}
	/**
	 * elementistouch
	 * x，y为TouchEvent的坐标
	 * @param x
	 * @param y
	 * @return
	 */
	public boolean istouch(float x, float y){
			if(_Touchable && _Visible){	
				//有自定义区域时优先使用区域，否则按缩放后的位图范围判断
				if(_VisiableRect != null){
					// Custom rectangle coordinates are absolute view coordinates and do not follow
					// position or scale changes.
					if(	x > _VisiableRect.x1 &&
							x< _VisiableRect.x2 &&
							y > _VisiableRect.y1 &&
							y < _VisiableRect.y2){
						
						return true;
						
					}else
						return false;
				}else if(_Bitmap != null){
						// Bounds use the scaled size but ignore rotation, and edges are excluded.
						if(	x > _fX &&
							x< _fX + _Bitmap.getWidth()*_fScaleX &&
							y > _fY &&
							y < _fY + _Bitmap.getHeight()*_fScaleY){
						
							return true;
						}
					}
				
				return false;				
			}else
				return false;
		}

	//默认动画
	public void move(Point point){
		// Offsets are added, not assigned: a point of (5, -3) moves the element right 5 and up 3.
		_fX += point.x;
		_fY += point.y;
		
	}
	//点击效果
	public void onTouch(final MyView view){
		
	}
}
