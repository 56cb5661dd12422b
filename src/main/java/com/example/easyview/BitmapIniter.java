package com.example.easyview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;

/**
 * 位图加载器：按文件路径解码，解码过的位图缓存起来共用
 */
public class BitmapIniter {
	private static BitmapIniter _Instance = new BitmapIniter();
	private HashMap<String, Bitmap> _Bitmaps = new HashMap<String, Bitmap>();
	
	public static BitmapIniter getSingleInstance(){
		return _Instance;
	}
	
	//文件不存在或不能解码时返回null
	public synchronized Bitmap getFromLocal(String path){
		// Keyed by the path string. Failed decodes are not cached, so later calls try again, and
		// nothing here ever removes an entry.
		Bitmap bitmap = _Bitmaps.get(path);
		if(bitmap == null){
			bitmap = BitmapFactory.decodeFile(path);
			if(bitmap != null)
				_Bitmaps.put(path, bitmap);
		}
		return bitmap;
	}
}
