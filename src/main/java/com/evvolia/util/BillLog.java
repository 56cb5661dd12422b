package com.evvolia.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class BillLog implements Runnable {
    public static final String DEBUGTAG	= BillLog.class.getSimpleName();
    public static final String BILLLOG_VERSION	= "2015.02.23";

    public static final int SKT   = 1;
    public static final int KT    = 3;
    public static final int LGU   = 4;
    public static final int GOOGLE   = 5;
    public static final int EXTRA   = 6;

    private static final String BILL_HEADER_SKT	   = "MXS";
    private static final String BILL_HEADER_KT	   = "MXK";
    private static final String BILL_HEADER_LGU	   = "MXL";
    private static final String BILL_HEADER_GOOGLE	   = "MXG";
    private static final String BILL_HEADER_EXTRA	   = "MX";

    private static final int SENDPACKET_HEADER_SIZE		= 4;
    private static final int SENDPACKET_PHONE_SIZE		= 12;
    private static final int SENDPACKET_GAMEKIND_SIZE	= 4;
    private static final int SENDPACKET_BILLCODE_SIZE		= 12;
    private static final int SENDPACKET_BILLMONEY_SIZE = 4;
    private static final int SENDPACKET_DATA_SIZE      = 4;

    private static final int SENDPACKET_SIZE			= SENDPACKET_PHONE_SIZE + SENDPACKET_GAMEKIND_SIZE + SENDPACKET_BILLCODE_SIZE + SENDPACKET_BILLMONEY_SIZE;

    private static final int TIMEOUT		= 60000;

    // The charge-log server's address; a run or test points it at a server of its own.
    public static String chargeLogHost = System.getProperty("billlog.host", "203.0.113.21");

    private static final int ANDROID_HEADER_SIZE	= 4;
    private static final int SND_ONEPACKET_LEN		= 10240;

    private Activity mAct = null;

    private String	 mUrl;
    private int      mPort;
    private String mUserID;
    private String mGameID;
    private String mChargeCode;
    private int mMoney;
    private int mPlatformId;
    private InetAddress serverAddr;
    private Socket socket = null;
    private BufferedInputStream bis = null;
    private BufferedOutputStream bos = null;
    private boolean	 bConnected;
    private boolean mIsTest;

    public static void sendLog(Activity pAct, String url, int port, String pUserID, String pGameID, String pChargeCode, int pMoney, int pPlatform, boolean bTest) {
        BillLog bLog = new BillLog();
        bLog.mAct = pAct;
        bLog.mUrl = url;
        bLog.mPort = port;
        if (pUserID != null) {
            if ( pUserID.length() > 12 ) {
                bLog.mUserID = pUserID.substring(0, 12);
            } else {
                bLog.mUserID = pUserID;
            }
        } else {
            bLog.mUserID = "NULL";
        }
        if (pGameID != null) {
            if ( pGameID.length() > 4 ) {
                bLog.mGameID = pGameID.substring(0, 4);
            } else {
                bLog.mGameID = pGameID;
            }
        } else {
            bLog.mGameID = "NULL";
        }

        if (pChargeCode != null) {
            if ( pChargeCode.length() > 12 ) {
                bLog.mChargeCode = pChargeCode.substring(0, 12);
            } else {
                bLog.mChargeCode = pChargeCode;
            }
        } else {
            bLog.mChargeCode = "NULL";
        }

        bLog.mMoney = pMoney;
        bLog.mPlatformId = pPlatform;
        bLog.mIsTest = bTest;
        bLog.bConnected = false;
        new Thread(bLog).start(); 
    }

    public static void sendLog(Activity pAct, String pUserID, String pGameID, String pChargeCode, int pMoney, int pPlatform, boolean bTest) {
        BillLog bLog = new BillLog();
        bLog.mAct = pAct;
        bLog.mUrl = chargeLogHost;
        if (bTest){
            bLog.mPort = 34599;
        }  else {
            bLog.mPort = 34500;
        }
        if (pUserID != null) {
            if ( pUserID.length() > 12 ) {
                bLog.mUserID = pUserID.substring(0, 12); 
            } else {
                bLog.mUserID = pUserID;
            }
        } else {
            bLog.mUserID = "NULL";
        }
        if (pGameID != null) {
            if ( pGameID.length() > 4 ) {
                bLog.mGameID = pGameID.substring(0, 4);
            } else {
                bLog.mGameID = pGameID;
            }
        } else {
            bLog.mGameID = "NULL";
        }

        if (pChargeCode != null) {
            if ( pChargeCode.length() > 12 ) {
                bLog.mChargeCode = pChargeCode.substring(0, 12);
            } else {
                bLog.mChargeCode = pChargeCode;
            }
        } else {
            bLog.mChargeCode = "NULL";
        }

        bLog.mMoney = pMoney;
        bLog.mPlatformId = pPlatform;
        bLog.mIsTest = bTest;
        bLog.bConnected = false;
        new Thread(bLog).start(); 
    }

    private void connect() throws Exception {

        try {
            serverAddr = InetAddress.getByName(mUrl);
        } catch (UnknownHostException e) {
            if (mIsTest){
                Log.d(DEBUGTAG,"UnknownHostException : "+e);
            }
            if (mIsTest){
                ShowToast(mAct, "UnknownHostException");
            }
            throw new Exception();
        }

        try {
            socket = new Socket(serverAddr, mPort);
            socket.setSoTimeout(TIMEOUT);
            bis = new BufferedInputStream(socket.getInputStream());
            bos = new BufferedOutputStream(socket.getOutputStream());
            bConnected = true;
            if (mIsTest){
                Log.d(DEBUGTAG,"connect OK");
            }

        } catch (Exception e) {
            disconnect();
            if (mIsTest){
                Log.d(DEBUGTAG,"connect ERROR : "+e);
            }
            if (mIsTest){
                ShowToast(mAct, "연결에러");
            }
            throw new Exception();
        }
    }

    protected void disconnect() {
        bConnected = false;
        try {
            if (bis != null) bis.close();
            if (bos != null) bos.close();
            if(socket != null) socket.close();
        } catch (IOException e) {
        } finally {
            bis = null;
            bos = null;
            socket = null;
            if (mIsTest){
                Log.d(DEBUGTAG,"disconnect");
            }
        }
    }

    private byte[] androidMakeDataPacket(byte[] Datapacket, int nDataLength) throws Exception{
        int nLen = nDataLength + ANDROID_HEADER_SIZE;
        byte[] Sendpacket = new byte[nLen];
        for (int i = 0; i < nLen; i++) {
            Sendpacket[i] = (byte) 0;
        }

        try {

            if (mPlatformId == SKT) {
                if (mIsTest){
                    Log.d(DEBUGTAG,"MXS");
                }
                System.arraycopy(BILL_HEADER_SKT.getBytes()   , 0, Sendpacket, 0, BILL_HEADER_SKT.length());
            }else if (mPlatformId == KT) {
                if (mIsTest){
                    Log.d(DEBUGTAG,"MXK");
                }
                System.arraycopy(BILL_HEADER_KT.getBytes()   , 0, Sendpacket, 0, BILL_HEADER_KT.length());
            }else if (mPlatformId == LGU) {
                if (mIsTest){
                    Log.d(DEBUGTAG,"MXL");
                }
                System.arraycopy(BILL_HEADER_LGU.getBytes()   , 0, Sendpacket, 0, BILL_HEADER_LGU.length());
            }else if (mPlatformId == GOOGLE) {
                if (mIsTest){
                    Log.d(DEBUGTAG,"MXG");
                }
                System.arraycopy(BILL_HEADER_GOOGLE.getBytes()   , 0, Sendpacket, 0, BILL_HEADER_GOOGLE.length());
            }else{
                String pid = String.valueOf(mPlatformId);

                if (mIsTest){
                    Log.d(DEBUGTAG,"MX");
                }

                System.arraycopy(BILL_HEADER_EXTRA.getBytes()   , 0, Sendpacket, 0, BILL_HEADER_EXTRA.length());
                System.arraycopy(pid.getBytes()   , 0, Sendpacket, BILL_HEADER_EXTRA.length(), pid.length());

            }

            System.arraycopy(Datapacket,0,Sendpacket, ANDROID_HEADER_SIZE, nDataLength);

            return Sendpacket;

        } catch (Exception e) {
            throw new Exception();
        }
    }

    private void sendData(byte[] buf) throws Exception {

        byte[] sndbuf = new byte[buf.length + ANDROID_HEADER_SIZE];
        int cur = 0;

        if (bConnected) {
            try {
                System.arraycopy(con_tobyte(buf.length),0,sndbuf,0,ANDROID_HEADER_SIZE);
                System.arraycopy(buf,0,sndbuf,ANDROID_HEADER_SIZE,buf.length);

                byte[] sndSKBuf = androidMakeDataPacket(sndbuf,sndbuf.length);

                while(cur < sndSKBuf.length) {
                    if (cur < sndSKBuf.length - SND_ONEPACKET_LEN) {
                        bos.write(sndSKBuf,cur,SND_ONEPACKET_LEN);
                        cur += SND_ONEPACKET_LEN;

                    } else {
                        bos.write(sndSKBuf,cur,sndSKBuf.length - cur);
                        cur += sndSKBuf.length - cur;
                    }
                    bos.flush();

                }
                if (mIsTest){
                    Log.d(DEBUGTAG,"sendData lenght : "+sndSKBuf.length+" OK");
                }

            } catch (Exception e) {
                disconnect();
                if (mIsTest){
                    Log.d(DEBUGTAG,"send ERROR : "+e);
                }
                if (mIsTest){
                    ShowToast(mAct, "전송에러");
                }
                throw new Exception();
            }
        }
    }

    private byte[] readData() throws Exception {
        byte[] rcvBuf = null;
        if (bConnected) {
            try {
                /* 패킷사이즈 수신 */
                int rcvLen = 4;
                rcvData(rcvLen);
                byte[] rcvTempBuf = rcvData(rcvLen);
                /* 패킷사이즈 세팅 */
                rcvLen = con_makeint(rcvTempBuf);
                /* 패킷 수신 */
                rcvBuf = rcvData(rcvLen);
            } catch (Exception e) {
                rcvBuf = null;
                if (mIsTest) {
                    Log.d(DEBUGTAG,"read ERROR : "+e +"Don't Worry This Error is Expected !!");
                }
                throw new Exception();
            }
        }
        return rcvBuf;
    }

    private byte[] rcvData (int len) throws Exception {

        byte[] rcvBuf = new byte[len];
        int total = 0;
        int ret = 0;
        if (bConnected) {
            while (total < len) {
                try {
                    ret = bis.read(rcvBuf,total,len-total);
                    if (ret == 0) {
                        throw new Exception();
                    }else if (ret == -1) {
                        throw new Exception();
                    } else {
                        total += ret;
                    }
                } catch (Exception e) {
                    rcvBuf = null;
                    throw new Exception();
                }

            }
            return rcvBuf;
        }
        return null;
    }

    public void run() {
        byte sndbuf[] = new byte[SENDPACKET_SIZE]; 

        try {
            connect();
            System.arraycopy(mUserID.getBytes(),	0, sndbuf, 0, mUserID.getBytes().length);
            System.arraycopy(mGameID.getBytes(),	0, sndbuf, SENDPACKET_PHONE_SIZE, SENDPACKET_GAMEKIND_SIZE);
            System.arraycopy(mChargeCode.getBytes(),0, sndbuf, SENDPACKET_PHONE_SIZE+SENDPACKET_GAMEKIND_SIZE, mChargeCode.getBytes().length);
            System.arraycopy(con_tobyte(mMoney),	0, sndbuf, SENDPACKET_PHONE_SIZE+SENDPACKET_GAMEKIND_SIZE+SENDPACKET_BILLCODE_SIZE, SENDPACKET_BILLMONEY_SIZE);

            // XOR ENCRYPT
            for (int i = 0; i < sndbuf.length; i++) {
                sndbuf[i] ^= 109;
            }
            sendData(sndbuf);
            if (mIsTest){
                ShowToast(mAct,"Send Log Success!!");
            }
            if (mIsTest){
                Log.d(DEBUGTAG,"Send LOG SUCCESS");
            }
        } catch(Exception e) {
            if (mIsTest){
                ShowToast(mAct,"Send Log FAILED!!");
            }
            if (mIsTest){
                Log.d(DEBUGTAG,"Send LOG ERROR : "+e);
            }
        } finally {
            disconnect();
        }

        while (bConnected) {
            try {
                readData();
            } catch (Exception e) {
            } finally {
                disconnect();
            }
        }
    }

    private static final byte[] con_tobyte(int n) {
        byte[] b = new byte[4];
        b[0] = (byte) ((n & 0xff000000) >>> 24);
        b[1] = (byte) ((n & 0x00ff0000) >>> 16);
        b[2] = (byte) ((n & 0x0000ff00) >>> 8);
        b[3] = (byte) (n & 0x000000ff);
        return b;
    }

    private static final int con_makeint(byte b1, byte b2, byte b3, byte b4) {
        int n1 = b1 & 0xff;
        int n2 = b2 & 0xff;
        int n3 = b3 & 0xff;
        int n4 = b4 & 0xff;
        return (n1 << 24) | (n2 << 16) | (n3 << 8) | n4;
    }

    private static final int con_makeint(byte[] b) {
        return con_makeint(b[0], b[1], b[2], b[3]);
    }

    private void ShowToast(Context context,final String str){
        mAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(mAct, str ,Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }
}
