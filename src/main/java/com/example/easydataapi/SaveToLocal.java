/*
 * Writes one Save job to its destination file and creates the parent directories when constructed.
 * startInThisThread picks string or stream writing from the job's type, and startInNewThread runs
 * the same thing on a new thread. Stream writing checks the job's stop flag before each chunk and
 * leaves a partial file when stopped; saved is called only when a write completes.
 */
package com.example.easydataapi;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//save to local
public class SaveToLocal{
	private Save _Save;
	
	public SaveToLocal (Save s){
		_Save = s;
		
		String p = getpath(_Save.getPathTo(),0);
		File pathHold = new File(p);
		if(!pathHold.exists()){
			pathHold.mkdirs();
		}
		
		try{
			File file = new File(_Save.getPathTo());
			file.createNewFile();
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the text before the last '/' after index 0: "a/b/c.txt" gives "a/b", because each
	 * recursion restarts the search one past the slash just found. With no slash, as in "abc", the
	 * result is empty.
	 */
	public static String getpath(String pathto, int start) {
		start++;
		if(pathto.length()>start){
			int i = pathto.indexOf('/', start);
			if(i==-1){
				//没找到'/'
				pathto = pathto.substring(0, start-1);
			}else{
				//找到了
				pathto = getpath(pathto, i);
			}
		}
		return pathto;
	}
	
	public void startInThisThread(){
		if(_Save.getType().equals(Save.SAVETYPE_STRING)){
			saveString();
		}
		
		if(_Save.getType().equals(Save.SAVETYPE_STREAM)){
			saveStream();
		}
	}

	public void startInNewThread(){
		new Thread(){

			@Override
			public void run() {
				startInThisThread();
			}
			
		}.start();
	}
	
	private void saveString(){
		try {
			FileWriter fw = new FileWriter(_Save.getPathTo());
			fw.write(_Save.getData());
			fw.close();
			_Save.saved();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void saveStream(){
		byte[] bs = new byte[1024];
		int len;
		InputStream is = _Save.getStream();
		try {
			OutputStream os = new FileOutputStream(_Save.getPathTo());
			while((len=is.read(bs))!=-1){
				if(_Save.getNeedToStop()){
					os.close();
					is.close();
					//文件存一半了
					return;
				}
				os.write(bs, 0, len);
			}
			os.close();
			is.close();
			_Save.saved();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
