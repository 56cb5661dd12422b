/*
 * Copies files into a target directory, either by mirroring a source directory tree or by writing
 * a fixed set of bundled asset files. Both flows fill a map from destination path to open input
 * stream, and writeAll then drains each stream into its file and drops the map. For a directory
 * copy, start builds the tree with MyPath, creates the directory skeleton and then writes. For
 * assets, leitingcreatefile has to run before leitinggetallstream and writeAll, because write
 * creates files but not their parent directories.
 */
package com.example.easydataapi;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class FileCopy {
	private String _sPathFrom;
	private String _sPathTo;
	private MyPath _MyPathFrom;
	/**
	 * Maps each destination absolute path to the source stream copied there; it is filled before
	 * writeAll and set to null by it.
	 */
	private HashMap<String, InputStream> _Streams;
	
	private FileCopy(){
		
	}
	
	/**
	 * Returns null when the source path does not exist; otherwise it creates the destination
	 * directory, with any missing parents, before returning.
	 */
	public static FileCopy Instance(String pathfrom,String pathto){
		//判断paths是否有效
		File file = new File(pathfrom);
		if(file.exists()){
			File tofile = new File(pathto);
			if(!tofile.exists()){
				tofile.mkdirs();
			}
			FileCopy f = new FileCopy();
			f._sPathFrom = pathfrom;
			f._sPathTo = pathto;
			return f;
		}else{
			return null;
		}
	}
	
	/**
	 * Has only a destination and no source path, so it serves the asset methods rather than start.
	 */
	public static FileCopy LeitingCopy(String pathto){
		FileCopy fileCopy = new FileCopy();
		fileCopy._sPathTo = pathto;
		return fileCopy;
	}
	
	public void leitingcreatefile(){
		// mkdirs creates the destination and leiting in one step; every later mkdir needs the
		// parent made by the step before it, so this order matters.
		File leiting = new File(this._sPathTo + "/leiting");
		leiting.mkdirs();
		File _static = new File(this._sPathTo + "/leiting/static");
		_static.mkdir();
		File css = new File(this._sPathTo + "/leiting/static/css");
		css.mkdir();
		File images = new File(this._sPathTo + "/leiting/static/images");
		images.mkdir();
		File download = new File(this._sPathTo + "/leiting/static/images/download");
		download.mkdir();
		File js = new File(this._sPathTo + "/leiting/static/js");
		js.mkdir();
		Log.i("testcopy", this._sPathTo + "/leiting");
	}
	
	/**
	 * Each asset is opened by its path relative to the asset root and keyed by the same relative
	 * path under the destination, so destination /d gives /d/leiting/icon.png.
	 */
	public void leitinggetallstream(AssetManager assetManager){
		_Streams = new HashMap<String, InputStream>();
		
		String itemstreamurl = "leiting/static/css/item.css";
		String liststreamurl = "leiting/static/css/list.css";
		String a1streamurl = "leiting/static/images/a1.jpg";
		String bannrstreamurl = "leiting/static/images/bannr.jpg";
		String go_topstreamurl = "leiting/static/images/go_top.png";
		String item_bgstreamurl = "leiting/static/images/item_bg.png";
		String like_tbstreamurl = "leiting/static/images/like_tb.png";
		String itemjsstreamurl = "leiting/static/js/item.js";
		String listjsstreamurl = "leiting/static/js/list.js";
		String listlocaljsstreamurl = "leiting/static/js/listlocal.js";
		String jqueryminjsstreamurl = "leiting/static/jquery.min.js";
		String iconstreamurl = "leiting/icon.png";
		String itemhtmlurl = "leiting/item.html";
		String listhtmlurl = "leiting/list.html";
		String listlocalhtmlurl = "leiting/listlocal.html";
		
		// All the opens share one try, so when one asset fails to open, the assets after it are
		// not added, while the ones already opened stay in the map.
		try {
			_Streams.put(this._sPathTo+"/"+itemstreamurl, assetManager.open(itemstreamurl));
			_Streams.put(this._sPathTo+"/"+liststreamurl, assetManager.open(liststreamurl));
			_Streams.put(this._sPathTo+"/"+a1streamurl, assetManager.open(a1streamurl));
			_Streams.put(this._sPathTo+"/"+bannrstreamurl, assetManager.open(bannrstreamurl));
			_Streams.put(this._sPathTo+"/"+go_topstreamurl, assetManager.open(go_topstreamurl));
			_Streams.put(this._sPathTo+"/"+item_bgstreamurl, assetManager.open(item_bgstreamurl));
			_Streams.put(this._sPathTo+"/"+like_tbstreamurl, assetManager.open(like_tbstreamurl));
			_Streams.put(this._sPathTo+"/"+itemjsstreamurl, assetManager.open(itemjsstreamurl));
			_Streams.put(this._sPathTo+"/"+listjsstreamurl, assetManager.open(listjsstreamurl));
			_Streams.put(this._sPathTo+"/"+listlocaljsstreamurl, assetManager.open(listlocaljsstreamurl));
			_Streams.put(this._sPathTo+"/"+jqueryminjsstreamurl, assetManager.open(jqueryminjsstreamurl));
			_Streams.put(this._sPathTo+"/"+iconstreamurl, assetManager.open(iconstreamurl));
			_Streams.put(this._sPathTo+"/"+itemhtmlurl, assetManager.open(itemhtmlurl));
			_Streams.put(this._sPathTo+"/"+listhtmlurl, assetManager.open(listhtmlurl));
			_Streams.put(this._sPathTo+"/"+listlocalhtmlurl, assetManager.open(listlocalhtmlurl));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	public void start() {
		getAllPathAndFile();
		createFileHold(_MyPathFrom);
		writeAll();
	}
	
	/**
	 * Maps each source directory to the destination by replacing the source prefix: with source /a
	 * and destination /b, /a/x becomes /b/x. Nodes without children, empty directories included,
	 * are skipped here; files among them are written later by writeAll.
	 */
	private void createFileHold(MyPath _MyPathFrom) {
		if(!_MyPathFrom.isFile()){//如果是文件夹,创建文件夹
			File file = new File(_sPathTo + _MyPathFrom.getMyPath().substring(_sPathFrom.length()));
			// mkdir is enough because the recursion creates each parent before its children.
			file.mkdir();
			Vector<MyPath> vp = _MyPathFrom.getChildren();
			for(int index=0;index<vp.size();index++){
				MyPath childpath = vp.get(index);
				createFileHold(childpath);
			}
		}
		//如果是文件,返回
		
	}

	private void getAllPathAndFile(){
		_Streams = new HashMap<String, InputStream>();
		_MyPathFrom = MyPath.getInstance(_sPathFrom, _sPathTo, _Streams);
	}
	
	private void write(String absPath,InputStream is){
		File file = new File(absPath);
		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Copies in 1024-byte chunks until read returns -1, then closes both streams.
		byte[] bs = new byte[1024];
		int len = 0;
		try {
			OutputStream outputStream = new FileOutputStream(file);
			while((len=is.read(bs))!=-1){
				outputStream.write(bs, 0, len);
			}
			outputStream.close();
			is.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Writes every mapped entry and then nulls the map, so one of the fill steps has to run again
	 * before each further call.
	 */
	public void writeAll(){
		Set<String> paths = _Streams.keySet();
		Iterator<String> it = paths.iterator();
		String p;
		while(it.hasNext()){
			p = it.next();
			write(p, _Streams.get(p));
		}
		_Streams = null;
	}
	
}
