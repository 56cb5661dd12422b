/*
 * Fetches a list of EasyData items one at a time, in list order, through the shared
 * EasyDataGetManager. start requests the item at the pointer, and each success callback hands that
 * item to the user, advances the pointer and requests the next one, so at most one fetch is in
 * flight. cancel sets a flag that ends the chain at the next success and cancels the item being
 * fetched.
 */
package com.example.easydataapi;

import com.example.easyenvironment.MEDLog;

import java.util.Vector;

public class EasyLinearDownloader implements EasyDataUser{
	private EasyDataGetManager _EasyDataManager;
	/**
	 * Index of the item being fetched; only successcallback advances it, so it equals the number
	 * of items already handed to the user.
	 */
	private int _nDownPointer = 0;//当前下载指针
	private EasyLinearDownloaderUser _User;
	private Vector<EasyData> _DatasVector;
	/**
	 * Once set, successcallback neither notifies the user nor requests another item.
	 */
	private boolean _Canceled = false;
	private int _nMinTimeout = 3000;
	private int _nMaxTimeout = 10000;
	
	public EasyLinearDownloader(Vector<EasyData> datas,EasyLinearDownloaderUser user) throws EasyDataIsNotUsefulException{
		_User = user;
		_DatasVector = datas;
		
		// Each item gets this downloader as its callback target before it is checked, and the
		// first item that is not useful aborts construction with an exception.
		for(int i=0;i<datas.size();i++){
			EasyData data = datas.get(i);
			data.setUser(this);
			if(data.isUseful()){
				
			}else{
				throw new EasyDataIsNotUsefulException();
			}
		}
		
		_EasyDataManager = EasyDataGetManager.getInstance();
		
	}
	
	public EasyLinearDownloader(Vector<EasyData> datas,EasyLinearDownloaderUser user,int mintimeout,int maxtimeout) throws EasyDataIsNotUsefulException{
		_User = user;
		_DatasVector = datas;
		
		for(int i=0;i<datas.size();i++){
			EasyData data = datas.get(i);
			data.setUser(this);
			if(data.isUseful()){
				
			}else{
				throw new EasyDataIsNotUsefulException();
			}
		}
		
		_EasyDataManager = EasyDataGetManager.getInstance();
		_nMinTimeout = mintimeout;
		_nMaxTimeout = maxtimeout;
	}
	
	public void start(){
		// With an empty list, size()-1 is -1, so nothing is fetched and only an error is logged.
		if(_nDownPointer<=_DatasVector.size()-1){
			EasyData item = _DatasVector.get(_nDownPointer);
			_EasyDataManager.getByCallback(item);
		}else{
			MEDLog.e(this, "downpointer is outindex datasvector");
		}
	}
	
	public void cancel(){
		_Canceled = true;
		if(_nDownPointer<=_DatasVector.size()-1){
			EasyData item = _DatasVector.get(_nDownPointer);
			item.cancel();
		}
	}

	@Override
	public void successcallback(EasyData data) {
		if(_Canceled){
			MEDLog.i(this, "have canceled");
		}else{
			MEDLog.i(this, "get one data success,data info:"+data.getInfo());
			// The user hears about this item before the next fetch is requested, so the user sees
			// items in order.
			_User.oneDowned(data);
			_nDownPointer++;
			// After the last item nothing more is requested and the chain ends quietly: with three
			// items the pointer reaches 3, which fails this test.
			if(_nDownPointer<=_DatasVector.size()-1){
				EasyData item = _DatasVector.get(_nDownPointer);
				_EasyDataManager.getByCallback(item);
			}
		}
		
	}

	@Override
	public void failcallback(String msg) {
		// A failure is only logged; the pointer stays put and no next item is requested, so the
		// sequence stops at the failed item.
		MEDLog.e(this, "get data failed,info:"+msg);
	}

}
