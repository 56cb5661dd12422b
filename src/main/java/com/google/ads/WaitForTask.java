package com.google.ads;

import android.R;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.google.ads.internals.DesignRect;
import com.google.ads.internals.MachineRect;
import com.google.ads.internals.MiddlePoint;
import com.google.ads.internals.MyLog;
import com.google.ads.internals.SCALETYPE;
import com.google.ads.internals.YiView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;

class WaitForTask extends AsyncTask<AdContainer, R.integer, AdContainer> {
	private YiView _View;
	private int _TimeOut;
	private PopupWindow _PopupWindow;
	private int _HasSleepTime = 0;
	private int _nWidth;
	public WaitForTask(YiView view, int time_out, PopupWindow pw, int width) {
		_TimeOut = time_out;
		_View = view;
		_PopupWindow = pw;
		_nWidth = width;
	}

	protected AdContainer doInBackground(AdContainer... params) {
		while (!params[0].hasAd()) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (_HasSleepTime > _TimeOut) {
				MyLog.e("WaifForTask", "time out,ad is null");
				return params[0];
			}
			_HasSleepTime = _HasSleepTime + 500;
		}
		return params[0];
	}

	protected void onPostExecute(AdContainer result) {
		Bitmap bitmap = null;
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) _View.getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(mDisplayMetrics);
		int _Width = mDisplayMetrics.widthPixels;
		int _Height = mDisplayMetrics.heightPixels;
		boolean isslandscape;
		if (_View.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isslandscape = true;
		} else {
			isslandscape = false;
		}
		float scale;
		try {

			if (result.get() == null) {
				return;
			}
			if (result.get().type().equals("local")) {
				bitmap = BitmapFactory.decodeFile(result.get().getImagePath());
				if (bitmap == null)
					return;
				scale= _Width / 1100f;
				if(isslandscape)
					scale=scale/3f*2f;
				bitmap = Bitmap.createScaledBitmap(bitmap, _Width,
						(int) (144 * scale), false);
			} else {
				FileInputStream fis;
				fis = new FileInputStream(result.get().getImagePath());
				bitmap = BitmapFactory.decodeStream(fis);
				if (bitmap == null)
					return;
				int h = bitmap.getHeight();
				bitmap = Bitmap.createScaledBitmap(bitmap, _Width, h, false);
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}

		MachineRect _MachineRect = new MachineRect(
				SCALETYPE.SCALETYPE_ALLSCALE, isslandscape, _Height,
				_Width, YiView._nDesignH, YiView._nDesignW);
		_MachineRect.setDesignRect(new DesignRect(
				YiView._CloseButtonWidth,
				YiView._CloseButtonHeight,
				new MiddlePoint(0f, 0f)));
		float width = bitmap.getWidth();
		float height = bitmap.getHeight();
		int x = 0;
		if (_nWidth == -1) {
			_PopupWindow.setWidth((int) width);
			_View.show(result.get());
		} else {
			if (_nWidth > 100)
				_nWidth = 100;
			int scaledwidth = _nWidth * _Width / 100;
			_PopupWindow.setWidth(scaledwidth);
			_View.show(result.get(), scaledwidth);
			x = (_Width - scaledwidth) / 2;
		}

		_PopupWindow.setHeight((int) height);
		_PopupWindow.setContentView(_View);
		if (_View != null) {
			if (!AddActivity.getInstance(_View.getContext()).getApplicationExit())
				_PopupWindow.showAtLocation(_View, Gravity.NO_GRAVITY, x,
						getStatusBarHeight(_View.getContext()));
		}
	}

	/**
	 * 获取状态栏高度
	 */
	public static int getStatusBarHeight(Context context) {
		int statusBarHeight = 0;
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(obj).toString());
			if (AddActivity.getInstance(context).getIsStatusBarVisible())
				statusBarHeight = context.getResources()
						.getDimensionPixelSize(x);
			else
				statusBarHeight = 0;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return statusBarHeight;
	}
}
