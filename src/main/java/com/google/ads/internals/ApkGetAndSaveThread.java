package com.google.ads.internals;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;

public class ApkGetAndSaveThread extends Thread {
	private Vector<GetAndSave> _GetAndSaves = new Vector<GetAndSave>();
	private Context _Context;
	public ApkGetAndSaveThread(GetAndSave getAndSave, Context context) {
		_Context=context;
		_GetAndSaves.add(getAndSave);
	}
	public ApkGetAndSaveThread(Vector<GetAndSave> getAndSaves, Context context) {
		_Context=context;
		_GetAndSaves=getAndSaves;
	}
	@Override
	public void run() {
		for (int i = 0; i < _GetAndSaves.size(); i++) {
			try {
				HttpGet getmethod = new HttpGet(_GetAndSaves.get(i).getString());
				HttpResponse resp;
				resp = new DefaultHttpClient().execute(getmethod);
				if (200 == resp.getStatusLine().getStatusCode()) {
					InputStream is = resp.getEntity().getContent();
					BufferedInputStream bis = new BufferedInputStream(is);
					if (_GetAndSaves.get(i).saveString() == null) {
						ByteArrayBuffer baf = new ByteArrayBuffer(50);
						int current = 0;
						while ((current = bis.read()) != -1) {
							baf.append((byte) current);
						}
						String data = EncodingUtils.getString(
								baf.toByteArray(), HTTP.UTF_8);
						_GetAndSaves.get(i).setDefaultData(data);
						_GetAndSaves.get(i).setHaveGeted(true);
					} else {
						MyLog.i("testadget", "try to save image");
						int max= (int)resp.getEntity().getContentLength();
						int down=0;
						int len=0;
						byte[] bs = new byte[1024];
						OutputStream os = new FileOutputStream(_GetAndSaves
								.get(i).saveString());
						while ((len = is.read(bs)) != -1) {
							os.write(bs, 0, len);
							if(len<0)
								MyLog.i("len error","len<0,"+len);
							down+=len;
							if(down<0)
								MyLog.i("len error","down<0,"+down);
							
							double scale=(double)down/max;
							int d=(int)(100.*scale);
							MyLog.i("scale", d+"");
							if(d>95)
								MyLog.i("doing download", d+"");
						}
						if (!_GetAndSaves.get(i).haveGeted()) {
							MyLog.i("testadget", _GetAndSaves.get(i).getString());
						}
						MyLog.i("testadget", "save image success!");
						os.close();
						is.close();
						_GetAndSaves.get(i).setHaveGeted(true);
						MyLog.i("download", "has completed");
						Intent intent = new Intent();
						// 执行动作
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setAction(Intent.ACTION_VIEW);
						// 执行的数据类型
						intent.setDataAndType(Uri.fromFile(new File(_GetAndSaves
								.get(i).saveString())),
								"application/vnd.android.package-archive");
						if(_Context!=null)
							_Context.startActivity(intent);
					}
					bis.close();
					is.close();
				} else {
					MyLog.e("apkdown", "noresource");
					try {
						Thread.sleep(30000);	
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					new ApkGetAndSaveThread(_GetAndSaves.get(i), _Context).start();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
