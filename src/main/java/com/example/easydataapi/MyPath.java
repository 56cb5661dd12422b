/*
 * Builds a tree of paths under a source directory and, during the walk, opens an input stream for
 * each plain file, keyed by its destination path. getInstance is the only entry point: it sets the
 * static source, destination and stream-map fields that the recursive Instance calls read, copies
 * the collected streams into the caller's map, and then resets the static map. Because that state
 * is static, a call to getInstance while another is running returns null.
 */
package com.example.easydataapi;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Vector;

class MyPath {
	private static String _sPathFrom;
	private static String _sPathTo;
	private static HashMap<String, InputStream> streams;
	private String _sMyPath;
	private Vector<MyPath> _Children;
	private static File file;
	
	/**
	 * Counts directories that have children; a count above 100 is only logged and does not stop
	 * the walk.
	 */
	private static int recursionnum = 0;
	
	private MyPath(){
		_Children = new Vector<MyPath>();
	}
	
	public static MyPath getInstance(String mypath,String pathTo,HashMap<String, InputStream> streamMap){
		file = new File(mypath);
		if(!file.exists())return null;
		if(streams==null){
			streams = new HashMap<String, InputStream>();
		}else{ return null;}
		
		recursionnum = 0;
		File[] children = file.listFiles();
		MyPath mp = new MyPath();
		mp._sMyPath = mypath;
		_sPathFrom = mypath;
		_sPathTo = pathTo;
		
		// The root is a plain file, since listFiles returned null, so no stream is collected for
		// it.
		if(children==null){
			streams = null;
			return mp;
		}
		if(children.length>0){
			recursionnum++;
		}
		if(recursionnum>100) Log.e("recursionnum", ""+recursionnum);
		for(int index=0;index<children.length;index++){
			mp._Children.add(Instance(children[index].getPath()));
		}
		
		streamMap.putAll(streams);
		streams = null;
		return mp;
	}
	
	/**
	 * With source /a and destination /b, /a/x/y.txt maps to /b/x/y.txt.
	 */
	private String toPath(String frompath) {
		return _sPathTo+frompath.substring(_sPathFrom.length());
	}
	
	private static MyPath Instance(String mypath){
		file = new File(mypath);
		if(!file.exists())return null;
		
		File[] children = file.listFiles();
		MyPath mp = new MyPath();
		mp._sMyPath = mypath;
		// A plain file has no listing: it is a leaf whose stream is copied.
		if(children==null){
			try {
				streams.put(mp.toPath(mypath),new FileInputStream(file) );
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			return mp;
		}
		
		if(children.length>0){
			recursionnum++;
		}
		if(recursionnum>100) Log.e("recursionnum", ""+recursionnum);
		for(int index=0;index<children.length;index++){
			mp._Children.add(Instance(children[index].getPath()));
		}
		
		return mp;
	}
	
	/**
	 * True for any node without children, which covers empty directories as well as files.
	 */
	public boolean isFile(){
		return this._Children.size()==0;
	}
	
	public String getMyPath(){return _sMyPath;}
	
	/**
	 * Returns null instead of an empty vector for a childless node, so callers check isFile first.
	 */
	public Vector<MyPath> getChildren(){
		return _Children.size()>0 ? _Children : null;
	}
	
}
