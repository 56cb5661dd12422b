/*
 * Custom View that draws an optional background bitmap, then its MyViewElement list in insertion
 * order. An ACTION_DOWN touch goes to checkAndRunElement, which hands it to the first element in
 * the list whose istouch accepts the point. Elements added through the AutoableElement overload of
 * addElement also have their Nextable stored. Each outside call to next() then advances all of
 * them by one step. Elements request redraws themselves through invalidate or postInvalidate.
 */
package com.example.easyview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.example.easyenvironment.Info;

import java.util.Vector;

/**
 * 自绘舞台：可带背景图，按添加顺序绘制并管理MyViewElement，
 * 并把next()分发给各个可自动推进的元素。
 * MyView 在Activity控制下管理
 */
public class MyView extends View {
	//背景图相关
	private static Paint _Paint = new Paint();
	/**
	 * Set only by the constructors that receive a non-null bitmap; the drawing methods skip the
	 * background otherwise.
	 */
	private boolean _Backgroundable = false;
	private Bitmap _BackgroundBitmap;
	//精灵相关
	protected Vector<MyViewElement> _Elements = new Vector<MyViewElement>();
	private Vector<Nextable> _Nextables = new Vector<Nextable>();
	//舞台相关
	private Point _Place = new Point();
	private float _nWidth;
	private float _nHeight;
	
	public MyView(Context context) {
		super(context);
		//坐标
		_Place.x = 0;
		_Place.y =0;
		//写死的，通过Info的原始值读的
		int screenWidth =Info.info._IntValues.get("screenwidth");
		_nWidth = screenWidth;
		_nHeight = Info.info._IntValues.get("screenheight");
		this.setLayoutParams(new ViewGroup.LayoutParams((int)_nWidth, (int)_nHeight));
	}
	
	public MyView(Context context, Bitmap b) {
		super(context);
		//坐标
		_Place.x = 0;
		_Place.y = 0;
		
		// With a null bitmap the stage size stays 0 and no layout params are set.
		if (b != null) {
			_Backgroundable = true;
			_BackgroundBitmap = b;
			
			_nWidth = _BackgroundBitmap.getWidth();
			_nHeight = _BackgroundBitmap.getHeight();
			
			this.setLayoutParams(new ViewGroup.LayoutParams((int)_nWidth, (int)_nHeight));
		}
		
	}
	
	public MyView(Context context, Rect r) {
		super(context);
		//坐标
		_Place.x = r.x1;
		_Place.y = r.y1;
		
		_nWidth = r.x2 - r.x1;
		_nHeight = r.y2 - r.y1;
		
		// Layout width and height are the rectangle's far edges, while _Place and the size fields
		// describe the inner rectangle; e.g. Rect(50, 250, 100, 400) gives layout 250x400 and a
		// 200x300 stage at 50,100.
		this.setLayoutParams(new ViewGroup.LayoutParams((int)r.x2, (int)r.y2));

	}
	
	/**
	 * 背景图会缩放到矩形区域的大小。
	 */
	public MyView(Context context, Rect r, Bitmap b) {
		super(context);
		//坐标
		_Place.x = r.x1;
		_Place.y = r.y1;
		
		_nWidth = r.x2 - r.x1;
		_nHeight = r.y2 - r.y1;
		
		this.setLayoutParams(new ViewGroup.LayoutParams((int)r.x2, (int)r.y2));
		
		if (b != null) {
			_Backgroundable = true;
			// The background is stretched to exactly the rectangle's size without filtering, so
			// its aspect ratio can change.
			_BackgroundBitmap =Bitmap.createScaledBitmap(b, (int)_nWidth, (int)_nHeight, false);
		}
	}
	
	//按名字查找元素，找不到返回null
	public MyViewElement getElementByName(String name){
		for(int i = 0; i < _Elements.size(); i++){
			// The first match in insertion order wins.
			if(_Elements.get(i).getName().equals(name))
				return _Elements.get(i);
		}
		return null;
	}
	
	/**
	 * 让每个可自动推进的元素执行一步。
	 */
	public void next(){
		for(int i = 0; i < _Nextables.size(); i++){
			Nextable o = _Nextables.get(i);
			// Null entries come from elements whose getNext returned null; they are logged and
			// skipped.
			if(o != null)
				o.post();//执行一步
			else
				Log.e("MyView",i+" of _Nextables is null!");
		}
	}
	protected boolean istouch(float x, float y){
		// Strict comparisons leave the stage's edges outside; a stage at 0,0 that is 480 wide
		// accepts x only from just above 0 to just below 480.
		if(x > _Place.x && x < _Place.x + _nWidth &&
				y > _Place.y && y < _Place.y + _nHeight)
			return true;
		return false;
	}
	/**
	 * 遍历精灵检查是否执行
	 * @param x
	 * @param y
	 * @return 是否有元素处理了点击
	 */
	protected boolean checkAndRunElement(float x, float y){
		for(int i = 0; i < _Elements.size(); i++){
			MyViewElement element = _Elements.get(i);
			// Only the first hit handles the touch; elements after it are not checked.
			if(element.istouch(x,y)){
				element.onTouch(this);
				return true;
			}
		}
		return false;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Only the bitmap depends on _Backgroundable; the element loop below runs either way.
		if(_Backgroundable)
			canvas.drawBitmap(_BackgroundBitmap, _Place.x, _Place.y, _Paint);
			//然后是我的children
			for(int i = 0 ;i < _Elements.size(); i++){
				_Elements.get(i).draw(canvas);
			}
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Draws the background and elements again after the framework's own child dispatch.
		super.dispatchDraw(canvas);
		
		if(_Backgroundable)
			canvas.drawBitmap(_BackgroundBitmap, _Place.x, _Place.y, _Paint);
		//然后是我的children
		for(int i = 0 ;i < _Elements.size(); i++){
			_Elements.get(i).draw(canvas);
		}
	}
	/**
	 * 按下时先交给元素处理，没有元素处理时只记录是否点在舞台区域内。
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		//越底的手势优先级越高，按vector顺序处理
		if(event.getAction() == MotionEvent.ACTION_DOWN &&
				checkAndRunElement(x,y)){
			Log.i("touch",toString());
			return true;
		}
		else{
			if(istouch(x, y))
				Log.i("touch",toString());
			return false;
		}
	}
	
	/**
	 * Hook called by element effects when they finish, from their Timer thread; empty here so
	 * subclasses can override it.
	 */
	protected void effectcallback(String elementname){}
	
	 
	public void addElement(MyViewElement element){
		_Elements.add(element);
	}
	
	/**
	 * Java picks this overload by the argument's static type, so an AutoableElement passed as a
	 * plain MyViewElement is drawn but never advanced.
	 */
	public void addElement(AutoableElement element){
		_Nextables.add(element.getNext());
		_Elements.add(element);
	}

}
