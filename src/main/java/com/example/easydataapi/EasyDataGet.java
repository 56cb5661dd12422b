/*
 * Does the actual fetch for one EasyData: an HTTP GET kept as UTF-8 text, an HTTP GET streamed
 * into a file, or a read of a local file as UTF-8 text. doGet picks the path from the data type.
 * Each path updates the progress as it reads, checks the cancel flag between reads, and marks the
 * data as got only after reading to the end. A non-200 HTTP status is retried after a sleep, and
 * the time waited is kept on this instance.
 */
package com.example.easydataapi;

import android.util.Log;

import com.example.easyenvironment.MEDLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;

//数据获取类，主要的获取方法在这里
public class EasyDataGet {
	/**
	 * Holds the total sleep time across retries of one instance. Callers make a new EasyDataGet
	 * for each fetch, so each fetch starts with the full timeout.
	 */
	private int _nHaveWaitTime=0;
	
	public EasyDataGet(){}
	
	private void getStringFromNet(EasyData data) throws FindFileTimeoutException{
		try {
			HttpGet getmethod=new HttpGet(data.getUrl());
			HttpClient client=new DefaultHttpClient();
			HttpResponse resp=client.execute(getmethod);
			if(HttpStatus.SC_OK==resp.getStatusLine().getStatusCode()){
				InputStream is=resp.getEntity().getContent();
				BufferedInputStream bis = new BufferedInputStream(is);
				// The progress is bytes read divided by this content length, times 100. For
				// example, 200 of 400 bytes gives 50. The last byte gives exactly 100, which the
				// manager reads as complete.
				int maxlen=(int) resp.getEntity().getContentLength();
				float down=0;
				int current = 0;
				ByteArrayBuffer baf=new ByteArrayBuffer(50); //50字节缓冲区
				while((current = bis.read()) != -1){
					if(data.isNeedCancel()){
						// user has cancelled
						bis.close();
						is.close();
						MEDLog.i(this, "run method will return,data info:"+data.getInfo());
						return;
					}else{
						baf.append((byte)current);
						down=down+1;
						float progress=down/maxlen*100;
						data.setDownScale(progress);
					}
				}
				// The bytes are decoded only after the whole body is in, so a multi-byte UTF-8
				// character is never split.
				data.setData(EncodingUtils.getString(baf.toByteArray(), HTTP.UTF_8));
				bis.close();
				is.close();
				data.sethasget();
			}else{
				// Sleeps, adds the wait to the running total, and calls itself again. With waits
				// of 500 ms and a timeout of 10000 ms, retries run while the total is 0 through
				// 9500, which makes 20 retries, and then it throws.
				if(_nHaveWaitTime<data.getTimeout()){
					try {
						Thread.sleep(data.getWaitTime());
						_nHaveWaitTime+=data.getWaitTime();
						getStringFromNet(data);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}else{
					MEDLog.e(this, data.getInfo());
					throw new FindFileTimeoutException();
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void getStringFromLocal(EasyData data) throws FileNotFoundException{
		File file=new File(data.getPathAndFile());
		if(file.exists()){
		try {
			InputStream is=new FileInputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			// For a file stream opened at its start, available() gives the file size, which is the
			// divisor for the percent progress.
			int maxlen=bis.available();
			float down=0;
			int current = 0;
			ByteArrayBuffer baf=new ByteArrayBuffer(50); //50字节缓冲区
			while((current = bis.read()) != -1){
				if(data.isNeedCancel()){
					// user has cancelled
					bis.close();
					is.close();
					MEDLog.i(this, "run method will return,data info:"+data.getInfo());
					return;
				}else{
					baf.append((byte)current);
					down=down+1;
					float progress=down/maxlen*100;
					data.setDownScale(progress);
				}
			}
			data.setData(EncodingUtils.getString(baf.toByteArray(), HTTP.UTF_8));
			bis.close();
			is.close();
			data.sethasget();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		}else{
			Log.e("getFromLocal","file not find! path:"+data.getPathAndFile());
			throw new FileNotFoundException();
		}
	}
	
	private void getAndSave(EasyData data) throws FindFileTimeoutException{
		try {
			//first ,judge the data.getPath folder is or not exist,if not exist,create it
			File path=new File(data.getPath());
			if(!path.exists()){
				path.mkdirs();
			}
			File file=new File(data.getPathAndFile());
			if(!file.exists()){
				file.createNewFile();
			}
			HttpGet getmethod=new HttpGet(data.getUrl());
			HttpClient client=new DefaultHttpClient();
			HttpResponse resp=client.execute(getmethod);
			if(HttpStatus.SC_OK==resp.getStatusLine().getStatusCode()){
				InputStream is=resp.getEntity().getContent();
				int maxlen=(int) resp.getEntity().getContentLength();
				float down=0;
				byte[] bs=new byte[1024];
				int len=0;
				// Writes in chunks of up to 1024 bytes. A cancel closes both streams and leaves a
				// partial file, and hasget stays false.
				OutputStream os=new FileOutputStream(data.getPathAndFile());
				while((len=is.read(bs))!=-1){
					if(data.isNeedCancel()){
						os.close();
						is.close();
						MEDLog.i(this, "run method will return,data info:"+data.getInfo());
						return;
					}else{
						os.write(bs, 0, len);
						float downlen=len;
						down=down+downlen;
						float progress=down/maxlen*100;
						data.setDownScale(progress);
					}
				}
				os.close();
				is.close();
				data.sethasget();
			}else{
				if(_nHaveWaitTime<data.getTimeout()){
					try {
						Thread.sleep(data.getWaitTime());
						_nHaveWaitTime+=data.getWaitTime();
						getAndSave(data);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}else{
					throw new FindFileTimeoutException();
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The type must not be null, which callers ensure with isUseful first. An unknown type matches
	 * no branch, so it falls through to the failure marking. A timeout or a missing file is only
	 * printed; the caller sees it through hasget and the progress.
	 */
	public void doGet(EasyData data){
        //select the get method by the data type
        if(data.getType().equals(EasyData.GETTYPE_NET)){
            try {
                getStringFromNet(data);
            } catch (FindFileTimeoutException e) {
                e.printStackTrace();
            }
        }
        if(data.getType().equals(EasyData.GETTYPE_NETANDSAVE)){
            try {
                getAndSave(data);
            } catch (FindFileTimeoutException e) {
                e.printStackTrace();
            }
        }
        if(data.getType().equals(EasyData.GETTYPE_LOCAL)){
            try {
                getStringFromLocal(data);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        // For example, a net fetch that times out leaves hasget false. Its progress becomes -1,
        // tryGet returns -1, and getByRequest replies notask.
        if(!data.hasget()&&!data.isNeedCancel()){
            //failed: a task polled by request is answered as gone
            data.setDownScale(-1);
        }
    }
}
