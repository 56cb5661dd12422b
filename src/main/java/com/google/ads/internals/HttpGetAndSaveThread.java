package com.google.ads.internals;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import org.apache.http.protocol.HTTP;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;

public class HttpGetAndSaveThread extends Thread {

	private Vector<GetAndSave> _GetAndSaves = new Vector<GetAndSave>();

	public HttpGetAndSaveThread(GetAndSave getAndSave) {
		_GetAndSaves.add(getAndSave);
	}

	public HttpGetAndSaveThread(Vector<GetAndSave> getAndSaves) {
		_GetAndSaves = getAndSaves;
	}

	@Override
	public void run() {
		for (int i = 0; i < _GetAndSaves.size(); i++) {
			try {
				MyLog.i("version528", "url:"+_GetAndSaves.get(i).getString());
				URL myURL = new URL(_GetAndSaves.get(i).getString());
				URLConnection ucon = myURL.openConnection();
				ucon.setConnectTimeout(10000);
				InputStream is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				if (_GetAndSaves.get(i).saveString() == null) {
					ByteArrayBuffer baf = new ByteArrayBuffer(50);
					int current = 0;
					while ((current = bis.read()) != -1) {
						baf.append((byte) current);
					}
					String data = EncodingUtils.getString(baf.toByteArray(),
							HTTP.UTF_8);
					MyLog.i("version528", "httpgetandsave data:"+data);
					_GetAndSaves.get(i).setDefaultData(data);
					_GetAndSaves.get(i).setHaveGeted(true);
				} else {
					MyLog.i("testadget", "try to save image");
					int len = 0;
					byte[] bs = new byte[1024];
					OutputStream os = new FileOutputStream(_GetAndSaves.get(i)
							.saveString());
					while ((len = is.read(bs)) != -1) {
						os.write(bs, 0, len);
					}
					if (!_GetAndSaves.get(i).haveGeted()) {
						MyLog.i("testadget", _GetAndSaves.get(i).getString());
					}
					MyLog.i("testadget", "save image success!");
					os.close();
					is.close();
					_GetAndSaves.get(i).setHaveGeted(true);
				}
				bis.close();
				is.close();

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

}
