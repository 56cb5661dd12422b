package com.google.ads.internals;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.google.ads.AddActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class YiView extends View
{

    private AdInfo _Ad;
    private AdAgency _Agency;

    private float _AdX;
    private float _AdY;

    private static 
    Handler _Handler;

    private String _Imei;
    
    private MachineRect _MachineRect;
    private boolean _Islandscape = false;
    private int _Height;
    private int _Width;
    public static final int _nDesignW = 720;
    public static final int _nDesignH = 1280;
    public static final String _CloseButtonImageUrl = "http://sdk.api.adserver.example/static/img/close.png";
    public static final String _CloseButtonImagePath = AdGet._sImageRoot + "close";
    public static final int _CloseButtonWidth = 64;
    public static int _CloseButtonHeight = _CloseButtonWidth;
    private Bitmap _Image = null;
    private Bitmap _CloseButton = null;

    private boolean _Destroyed = false;
    private boolean _ShowAd = false;
    private boolean _ViewSent = false;

    private static int apkid = 1;
    public YiView(Context context)
    {
        super(context);
        setFocusable(true);
        _Ad = new AdInfo("");
        _Agency = AdAgency.getInstance(this);
        DisplayMetrics metric = new DisplayMetrics();
        WindowManager wm=(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metric);
        _Width = metric.widthPixels;
        _Height = metric.heightPixels;
        _Islandscape = context.getResources().getConfiguration()
                .orientation == Configuration.ORIENTATION_LANDSCAPE;
        _MachineRect = new MachineRect(SCALETYPE.SCALETYPE_ALLSCALE, _Islandscape, _Height, _Width, _nDesignH, _nDesignW);
        TelephonyManager tm = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
        _Imei = tm.getDeviceId();
        initmyservice();
    }
    
    public static void setHandler(Handler h)
    {
        _Handler = h;
    }
    
    private void initmyservice(){
        Context context = this.getContext();
        MyService.setContext(context);
        Intent intent = new Intent(context, MyService.class);
        context.startService(intent);
        MyLog.i("myservice","Yiview have tried to start service");
    }


    public boolean show(AdInfo ad)
    {
    	_Ad = ad;
    	try
    	{
			if(ad.type().equals("local")){
				FileInputStream fis = new FileInputStream(_Ad.getImagePath());
				_Image = BitmapFactory.decodeStream(fis);
				if(_Image==null){
					File f = new File(_Ad.getImagePath());
					if (f.exists()) {
						f.delete();
					}
					return false;
				}else{
					float adSelfFactor = (float)_Width/1100;
					if(_Islandscape){
						adSelfFactor = adSelfFactor/3*2;
					}
					_Image = Bitmap.createScaledBitmap(this._Image, _Width, (int)(144*adSelfFactor), false);
					fis.close();
				}
			}else{
				FileInputStream fis = new FileInputStream(ad.getImagePath());
				_Image = BitmapFactory.decodeStream(fis);
				if(_Image==null){
					return false;
				}
				_Image = Bitmap.createScaledBitmap(this._Image, _Width, _Image.getHeight(), false);
			}
			FileInputStream fis1 = new FileInputStream(_CloseButtonImagePath);
			_CloseButton = BitmapFactory.decodeStream(fis1);
			_ShowAd = true;
			_AdX = (float)_Image.getWidth();
			_AdY = (float)_Image.getHeight();
		     MyLog.i("YiView", "has init _Image");
				fis1.close();
			}catch (IOException e) {
				e.printStackTrace(); 
			}
		return true;
    }
    

    public boolean show(AdInfo ad,int adwidth)
    {
    	_Ad = ad;
    	try
    	{
			if(ad.type().equals("local")){
				FileInputStream fis = new FileInputStream(_Ad.getImagePath());
				_Image = BitmapFactory.decodeStream(fis);
				if(_Image==null){
					File f = new File(_Ad.getImagePath());
					f.delete();
					return false;
				}else{
					float adSelfFactor = (float)adwidth/1100;
					if(_Islandscape){
						adSelfFactor = adSelfFactor/3*2;
					}
					_Image = Bitmap.createScaledBitmap(this._Image, adwidth, (int)(144*adSelfFactor), false);
					fis.close();
				}
			}else{
				FileInputStream fis = new FileInputStream(ad.getImagePath());
				_Image = BitmapFactory.decodeStream(fis);
				if(_Image==null){
					return false;
				}
				_Image = Bitmap.createScaledBitmap(this._Image, adwidth, _Image.getHeight(), false);
			}
			FileInputStream fis1 = new FileInputStream(_CloseButtonImagePath);
			_CloseButton = BitmapFactory.decodeStream(fis1);
			_ShowAd = true;
			_AdX = (float)_Image.getWidth();
			_AdY = (float)_Image.getHeight();
		     MyLog.i("YiView", "has init _Image");
				fis1.close();
			}catch (IOException e) {
				e.printStackTrace(); 
			}
		return true;
    }
    
    public void destroyAd()
    {
        _ShowAd = false;
        _Destroyed = true;
        invalidate();
    }
    
    public boolean hasShowAd()
    {
        return _ShowAd;
    }
    
    public void sendRequest()
    {
        _Agency.processMessage("request");
    }
    
    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        if (_ShowAd == true) {
            super.onDraw(canvas);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG)); 
            _MachineRect.setDesignRect(new DesignRect(_CloseButtonWidth, _CloseButtonHeight, new MiddlePoint(0, 0)));
        	float scalex = _MachineRect.xscale();
        	float scaley = _MachineRect.yscale();
        	Matrix matrix = new Matrix();
        	matrix.postScale(scalex, scaley);
        	matrix.postTranslate(_AdX-_MachineRect.width(), 0);
			AddActivity addActivity = AddActivity.getInstance(this.getContext());
			if(addActivity.getIspause()){
				//系统会自动调用onDraw，如果是本应用跳转退回的原因则不统计广告展示次数
				addActivity.setIsPause(false);
			}else if(!_ViewSent){
				_ViewSent = true;
				new HttpSendThread(_Imei,addActivity.getAppId(),"banner").send("view",_Ad.getId());
			}
        	
        	Paint paint = new Paint();
            canvas.drawBitmap(_Image, 0, 0, paint);
            canvas.drawBitmap(_CloseButton, matrix, paint);
            MyLog.i("imagesize", "h:" +_Image.getHeight()+",w:"+ _Image.getWidth());
            MyLog.i("machinesize", "H:" +_Height+",W:"+ _Width);
        }
        else if(!_Destroyed){
        	invalidate();
        	return;
    	}
    }
    
    @Override
	public boolean onTouchEvent(MotionEvent event) {
		if(_ShowAd ==true){
			if(event.getAction()== MotionEvent.ACTION_DOWN){
				if (event.getX() > 0 && event.getX() < _AdX - _MachineRect.width() && event.getY() > 0 && event.getY() < _AdY)
				{
					MyLog.i("downurl",_Ad.getLinkUrl());
					if(_Ad.getLinkUrl().contains("d?id=")){
						if(_Handler!=null){
							MyService.setUrl(_Ad.getLinkUrl());
							Message msg = new Message();
							msg.what = 1;
							_Handler.sendMessage(msg);
						}else{
							MyLog.i("yiview","handler is null");
						}
					}
					new HttpSendThread(_Imei,AddActivity.getInstance(this.getContext()).getAppId(),"banner").send("click",_Ad.getId());
					//点击保存广告id
			        saveTouchedId(AddActivity.getInstance(this.getContext()).getAd().getId());
					_Agency.processMessage("destroy");
					MyLog.i("testurl","has send message to destroy");
					new Handler().postDelayed(
							new Runnable()
							{
								@Override
								public void run() 
								{
									if (AddActivity.getInstance(YiView.this.getContext()).getApplicationExit() == false) {
										AddActivity.getInstance(YiView.this.getContext()).sendRequest(1);
									}
								}
							}, 899000);
		        }
				//关闭按钮，单独处理
	            if (event.getX() > _AdX - _MachineRect.width() && event.getX() < _AdX && event.getY() > 0 && event.getY() < _MachineRect.height()) {
	            	_Agency.processMessage("destroy");
	        		new Handler().postDelayed(
	        				new Runnable()
	        				{
	        					@Override
	        					public void run() 
	        					{
	        						if (AddActivity.getInstance(YiView.this.getContext()).getApplicationExit() == false) {
	        							AddActivity.getInstance(YiView.this.getContext()).sendRequest(1);
	        						}
	        					}
	        				}, 899000);

	            }
	        	MyLog.i("close", _MachineRect.x1()+","+_MachineRect.x2()+","+0+","+_MachineRect.y2()+",");
			}
		}
	   return true;
    }
    
    private void saveTouchedId(int id){
		try {
			JSONObject  touchedid = new JSONObject(AdGet.getTouchedId());
			JSONArray touchedarray = touchedid.getJSONArray("array");
			touchedarray.put(id);
			JSONObject newarray = new JSONObject();
			newarray.put("array", touchedarray);
			SharedPreferences preferences = getContext().getSharedPreferences("mySP", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("touchedid",newarray.toString()).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
    
}
