/*
 * Bridges the native game engine to Firebase Auth, Realtime Database, Storage and Analytics.
 * Native code posts Messages whose what field selects an operation, and handleMessage unpacks obj,
 * arg1 and arg2 into one private worker. Workers answer only through the static native callbacks,
 * echoing the request code so the native side can route each result. mAuthUser mirrors the auth
 * state through the listener that start() registers. Most database calls pair a single-value
 * listener with a watcher thread that waits up to 5 seconds and, if mConnected is false, cancels
 * the request and reports failure; mConnected changes only through the listener installed by
 * connectCheck().
 */
package com.evvolia.s1945iii_gg;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageException;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

/**
 * A Handler built with super() is bound to the looper of the thread that constructs it, so every
 * request below runs on that thread in the order it was posted, and that thread must have a
 * looper.
 */
public class AppFirebase extends Handler {
	
	/**
	 * Holds one int; the private constructor leaves it at 0, the public one sets it once, and
	 * getCnt only reads it.
	 */
	public class Count {
		private int cnt = 0;
		private Count() {
			
		}
		public Count(int _value) {
			cnt = _value;
		}
		
		public int getCnt() {
			return cnt;
		}
	}
	
	private static final String LOG_TAG = "s1945iii_gg";
	
	/**
	 * Used for the Analytics instance and as the scope of Auth completion listeners; the Tasks API
	 * detaches activity-scoped listeners when that activity stops, so a result that arrives after
	 * that is dropped.
	 */
	private Strikers1945iii act;
	private FirebaseAuth mAuth;
	private FirebaseAuth.AuthStateListener mAuthListener;
	/**
	 * Cached current user: set in the constructor, refreshed by mAuthListener once start() has
	 * run, and cleared by doFirebaseSignInFacebook before it signs in again. dbReadMail uses it
	 * without a null check, so mail reads need a signed-in user.
	 */
	private FirebaseUser mAuthUser;
	private FirebaseAnalytics mFirebaseAnalytics;

	private DatabaseReference mReference;
	/**
	 * Stays false until connectCheck() has installed its listener and the database reports a
	 * connection; every watcher thread treats false as "give up".
	 */
	private boolean mConnected = false;
	
	/**
	 * Mailbox codes passed by dbReadMail as the third argument of nativeFirebaseReadValue, telling
	 * the native side which mailbox a batch came from.
	 */
	private final int VAL_MAIL_TYPE_INTERNAL = 1;
    private final int VAL_MAIL_TYPE_FIREBASE = 2;
    private final int VAL_MAIL_TYPE_FACEBOOK = 3;
    private final int VAL_MAIL_TYPE_WHOLE = 4;
    /**
     * func value that dbReadMail reports for every mailbox batch.
     */
    private final int VAL_FUNC_READMAIL = 1;
    /**
     * When dbReadValue is called with this func, the node it reads is deleted once data is found,
     * so that data is delivered a single time.
     */
    private final int VAL_FUNC_RSYNC_MAIL = 107;
    
	// C++에서 처리할 JNI 메쏘드
	// Auth 관련
	public static native void nativeFirebaseAuthError(int _func);
	public static native void nativeFirebaseWrongPassword(String _aid, String _apw);
	public static native void nativeFirebaseAfterSignIn();
	public static native void nativeFirebaseAfterSignOut();
	public static native void nativeFirebaseCreateUser();
	// Realtime database 관련
	public static native void nativeFirebaseWriteFailed(int _func, int _errorCode);
	public static native void nativeFirebaseWriteSuccess(int _func);
	/**
	 * Receives a read result as text (JSON for a node with children, otherwise a scalar string or
	 * ""), together with the caller's func and arg unchanged.
	 */
	public static native void nativeFirebaseReadValue(String _value, int _func, long _arg);
	public static native void nativeFirebaseReadFailed(int _func, long _arg);
	public static native void nativeFirebaseReadTime(double _val);
	public static native void nativeFirebaseEditorSignIn();
	public static native void nativeFirebaseEditorReadString(String _path, int _key);
	public static native void nativeFirebaseEditorFailed(String _msg);
	// Storage 관련
	public static native void nativeFirebaseUploadStorageSuccess(int p_arg);
	public static native void nativeFirebaseUploadStorageFailed(int p_arg, boolean _justUpdate);
	public static native void nativeFirebaseDnloadStorageSuccess(String _path, String p_value, int p_arg);
	/**
	 * The boolean is true only when the Storage error code equals -13000; the other failure paths
	 * pass false.
	 */
	public static native void nativeFirebaseDnloadStorageFailed(int p_arg, boolean _noZeroPoint);

	/**
	 * Only captures SDK instances and the current user. The auth listener is built here but not
	 * registered until start(), so auth changes made before that leave mAuthUser as it was at
	 * construction.
	 */
	public AppFirebase(Strikers1945iii _act) {
		super();
		
		act = _act; 
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(act);
		mAuth = FirebaseAuth.getInstance();
		
		mAuthListener = new FirebaseAuth.AuthStateListener() {
			@Override
			public void onAuthStateChanged(FirebaseAuth _auth) {
				mAuthUser = _auth.getCurrentUser();
	            if (mAuthUser != null) {
	                // User is signed in
	                Log.d(LOG_TAG, "onAuthStateChanged:signed_in:" + mAuthUser.getUid());
	            } else {
	                // User is signed out
	                Log.d(LOG_TAG, "onAuthStateChanged:signed_out");
	            }
			}
		};
		mAuthUser = mAuth.getCurrentUser();
		
		mReference = FirebaseDatabase.getInstance().getReference();
	
	}
	
	/**
	 * Must be called before relying on mAuthUser to follow sign-in and sign-out; stop() is its
	 * pair.
	 */
	public void start() {
		mAuth.addAuthStateListener(mAuthListener);
	}
	
	/**
	 * Returns true whatever value mConnected holds.
	 */
	public boolean getConnected() {
		return true;
	}
	
	/**
	 * Unregisters the listener that start() added; after this, mAuthUser no longer follows auth
	 * changes.
	 */
	public void stop() {
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
	}
	
	public void destroy() {
		
	}
	
	/**
	 * obj shape by code: 501, 511, 512, 562, 591, 592, 601, 602 and 604 carry a two-entry
	 * List<String>; 513, 514, 516, 517, 518, 561, 593 and 603 carry a String; 515 carries [String
	 * path, Long arg]; 519 carries [String path, Integer start, Integer end]. A code that matches
	 * no case is ignored.
	 */
	@Override
	public void handleMessage(Message msg) {
		
		int func = msg.what;
		
		switch(func) {
		case 501:
			{
				List<String> arr = (List<String>)msg.obj;
				// arg1 chooses the mode: any non-zero value signs in to an existing account, 0
				// creates one.
				doFirebaseSignInAnonymous(arr.get(0), arr.get(1), msg.arg1);
			}
			break;
		case 502:
			{
				doFirebaseSignInFacebook();
			}
			break;
		case 503:
			{
				doFirebaseSignOut();
			}
			break;
		case 511:
			{
				List<String> arr = (List<String>)msg.obj;
				doFirebaseSetValue(arr.get(0), arr.get(1), msg.arg1);
			}
			break;
		case 512:
			{
				List<String> arr = (List<String>)msg.obj;
				doFirebaseUpdateValue(arr.get(0), arr.get(1), msg.arg1);
			}
			break;
		case 513:
			{
				doFirebaseRemoveValue((String)msg.obj);
			}
			break;
		case 514:
			{
		    	doFirebaseRunCount((String)msg.obj,  msg.arg1);
			}
			break;
		case 515:
			{
				List<Object> arr = (List<Object>)msg.obj;
		    	// The second element must be a boxed Long; an Integer here throws
		    	// ClassCastException on this cast.
		    	dbReadValue((String)arr.get(0), msg.arg1, (Long)arr.get(1));
			}
			break;
		case 516:
			{
		    	// arg2 is passed as the area value and echoed back unchanged with the result.
		    	dbReadScore((String)msg.obj,  msg.arg1, msg.arg2);
			}
			break;
		case 517:
			{
		    	dbReadEndlessTop((String)msg.obj, msg.arg1);
			}
			break;
		case 518:
			{
		    	// arg2 is the upper bound on the sc field for the query.
		    	dbReadEndlessMy((String)msg.obj, msg.arg1, msg.arg2);
			}
			break;
		case 519:
			{
				List<Object> arr = (List<Object>)msg.obj;
		    	dbReadEndlessPart((String)arr.get(0), msg.arg1, (Integer)arr.get(1), (Integer)arr.get(2));
			}
			break;
		case 561:
			{
		    	dbAnalyticsEvent((String)msg.obj, msg.arg1);
			}
			break;
		case 562:
			{
		    	List<String> arr = (List<String>)msg.obj;
		    	dbAnalyticsUserProperty(arr.get(0), arr.get(1));
			}
			break;
		case 521:
			{
				dbReadMail();
			}
			break;
		case 550:
			{
				dbReadTime();
			}
			break;
		case 591:
			{
		    	List<String> arr = (List<String>)msg.obj;
				doFirebaseEditorSignInEmail(arr.get(0), arr.get(1));
			}
			break;
		case 592:
			{
		    	List<String> arr = (List<String>)msg.obj;
				doFirebaseEditorSetString(arr.get(0), arr.get(1));
			}
			break;
		case 593:
			{
				doFirebaseEditorReadString((String)msg.obj, msg.arg1);
			}
			break;
		case 601:
			{
		    	List<String> arr = (List<String>)msg.obj;
		    	// true uploads without checking; 602 passes false, which refuses to overwrite an
		    	// object already stamped "saved".
		    	doFirebaseUploadSaveData(arr.get(0), arr.get(1), msg.arg1, true);
			}
			break;
		case 602:
			{
		    	List<String> arr = (List<String>)msg.obj;
		    	doFirebaseUploadSaveData(arr.get(0), arr.get(1), msg.arg1, false);
			}
			break;
		case 603:
			{
		    	doFirebaseDownloadSaveData((String)msg.obj, msg.arg1);
			}
			break;
		case 604:
			{
		    	List<String> arr = (List<String>)msg.obj;
		    	doFirebaseMetadataStorage(arr.get(0), arr.get(1));
			}
			break;
		}
	}
	
	// web login and sync
	public boolean isSignedIn() {
		// Reads the cached user, which changes only when the auth listener fires, so it can lag a
		// sign-in or sign-out that has just completed.
		return mAuthUser != null;
	}
	
	/**
	 * Signs in with an email and password when _type is non-zero, and creates the account when
	 * _type is 0. The two branches retry each other: an unknown user on sign-in triggers creation,
	 * and "already exists" on creation triggers sign-in. Every path ends in exactly one of
	 * nativeFirebaseAfterSignIn, nativeFirebaseWrongPassword or nativeFirebaseAuthError, unless a
	 * retry continues the chain.
	 */
	private void doFirebaseSignInAnonymous(String _aid, String _apw, int _type) {
		final String aid = _aid;
		final String apw = _apw;
		
		// mAuth is set in the constructor; this guard reports error code 0 rather than throwing if
		// that assignment yielded null.
		if(mAuth == null) {
			nativeFirebaseAuthError(0);
			return;
		}
		
		if (_type != 0) {
	        mAuth.signInWithEmailAndPassword(aid, apw)
	                .addOnCompleteListener(act, new OnCompleteListener<AuthResult>() {
	                    @Override
	                    public void onComplete(Task<AuthResult> task) {
	                        Log.d(LOG_TAG, "signInWithEmail:onComplete:" + task.isSuccessful());

	                        if (!task.isSuccessful()) {
	                        	// A disabled account also raises FirebaseAuthInvalidUserException,
	                        	// so its error code is excluded here; otherwise a disabled user
	                        	// would loop into account creation instead of reaching the generic
	                        	// error path.
	                        	if( task.getException() instanceof FirebaseAuthInvalidUserException
	                        			&& !"ERROR_USER_DISABLED".equals(((FirebaseAuthInvalidUserException)task.getException()).getErrorCode()) ) {
	                        		// 기계 등록 안됨. 등록 시도!
	                        		doFirebaseSignInAnonymous(aid, apw, 0);		// 0 : signup
	                        	}
	                        	else if( task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                        			// 잘못된 패스워드! 로그인 실패.
                            		nativeFirebaseWrongPassword(aid, apw);	
	                        	}
	                        	else {
	                        		// 알수 없는 장애로 실패
		                            Log.w(LOG_TAG, "signInWithEmail:failed", task.getException());
		                            // Network errors and disabled accounts both land here with the
		                            // same code 0.
		                            nativeFirebaseAuthError(0);
	                        	}
	                        }
	                        else {
	                        	// 정상 처리되었으면 다음 단계 진행
	                        	nativeFirebaseAfterSignIn();
	                        }
	                    }
	                });
		}
		else { 
	        // Creating an account also signs that user in, so success goes straight to the
	        // after-sign-in callback.
	        mAuth.createUserWithEmailAndPassword(aid, apw)
	                .addOnCompleteListener(act, new OnCompleteListener<AuthResult>() {
	                    @Override
	                    public void onComplete(Task<AuthResult> task) {
	                        Log.d(LOG_TAG, "createUserWithEmail:onComplete:" + task.isSuccessful());

	                        if (!task.isSuccessful()) {
	                            if( task.getException() instanceof FirebaseAuthUserCollisionException ) {
	                            	// 이미 등록된 계정이니 이제 로그인!
	                            	nativeFirebaseCreateUser();
	                        		// nativeFirebaseCreateUser fires even though the account
	                        		// already existed, before the sign-in retry. The retry passes
	                        		// 1, so it only comes back to creation if sign-in then reports
	                        		// an unknown user.
	                        		doFirebaseSignInAnonymous(aid, apw, 1);		// 1 : signin
	                            }
	                            else if( task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
	                        		// 잘못된 패스워드! 로그인 실패.
	                            	nativeFirebaseWrongPassword(aid, apw);	
	                            }
	                            else {
				                    // 회원 등록 에러로 실패
	                                nativeFirebaseAuthError(0);
	                            }
	                        }
	                        else {
	                        	// On a fresh account both callbacks fire, creation first and then
	                        	// sign-in.
	                        	nativeFirebaseCreateUser();
	                        	// 정상 처리되었으면 다음 단계 진행
	                        	nativeFirebaseAfterSignIn();
	                        }
	                    }
	                });
		}
	}
	
	/**
	 * Aligns the session with the Facebook token held by Strikers1945iii. A session already
	 * holding a facebook.com profile whose uid matches userId_2 is accepted as is. A mismatched
	 * one is signed out. A session with no such profile has the credential linked to it. With no
	 * session, the code signs in with the credential directly.
	 */
	private void doFirebaseSignInFacebook() {
		if (mAuthUser != null) {
        	// linked가 되어있으면 이 계정이 FB 계정인지 확인.
        	String userId_2 = Strikers1945iii.getUserId_2();
            for (UserInfo profile : mAuthUser.getProviderData()) {
                // Id of the provider (ex: google.com)
                String providerId = profile.getProviderId(); 
                // compareTo returning 0 means the two strings are exactly equal.
                if( providerId.compareTo("facebook.com") == 0 ) {
                	if( profile.getUid().compareTo(userId_2) == 0 )
                	{
	                	nativeFirebaseAfterSignIn();
	                	return;
                	}
                	else {
    	        		// 다른 계정으로 로그인되어있었음. 로그아웃 한다.
    	        		mAuth.signOut();
        		        // Only the first facebook.com provider entry is checked. The old user is
        		        // dropped at once, so the new account signs in instead of being linked.
        		        mAuthUser = null;
        		        break;
                	}
                }
            }
		}
		// Built after the provider check, so clearing mAuthUser at 374 routes this credential to a
		// fresh sign-in at 406 instead of a link.
		AuthCredential credential = FacebookAuthProvider.getCredential(Strikers1945iii.getToken());
        if( mAuthUser != null ) {
        	// signout 상태가 아닐 때만 link로 시도하면 됨.
        	mAuthUser.linkWithCredential(credential)
                .addOnCompleteListener(act, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        Log.d(LOG_TAG, "linkWithCredential:onComplete:" + task.isSuccessful());

                        if (!task.isSuccessful()) {
                        	// Exact class comparison: only FirebaseAuthUserCollisionException
                        	// itself takes this branch, and any subclass goes to the generic
                        	// error.
                        	if( task.getException().getClass() == FirebaseAuthUserCollisionException.class ) {
    	                		// The Facebook credential already belongs to another account, so
    	                		// the current user is signed out and that account is signed in
    	                		// instead. mAuthUser is refreshed by the auth listener, not here.
    	                		mAuth.signOut();
    	    			        doFirebaseSignInFacebookWithCredential(credential);
                        	}
                        	else {
                                Log.d(LOG_TAG, "linkWithCredential", task.getException());
                                nativeFirebaseAuthError(0);
                        	}
                        }
                        else {
                        	// 정상 처리되었으면 다음 단계 진행
                        	nativeFirebaseAfterSignIn();
                        }
                    }
                });
        }
        else {
        	doFirebaseSignInFacebookWithCredential(credential);
        }
	}

	/**
	 * Shared last step of both Facebook paths; success and failure each produce exactly one native
	 * callback.
	 */
	private void doFirebaseSignInFacebookWithCredential(AuthCredential credential) {
		mAuth.signInWithCredential(credential)
			.addOnCompleteListener(act, new OnCompleteListener<AuthResult>() {
	            @Override
	            public void onComplete(Task<AuthResult> task) {
	                Log.d(LOG_TAG, "signInWithCredential:onComplete:" + task.isSuccessful());
	                if (task.isSuccessful()) {
	                	nativeFirebaseAfterSignIn();
	                } 
	                else // if task unsuccessful
                	{
		                Log.d(LOG_TAG, "signInWithCredential", task.getException());
		                nativeFirebaseAuthError(0);
                	}
	            }
	        });
	}
	
	private void doFirebaseSignOut() {
		// signOut completes synchronously, so native is told at once; mAuthUser is cleared only
		// when the auth listener runs.
		mAuth.signOut();
		nativeFirebaseAfterSignOut();
	}

	public String getUserId() {
		// With no cached user the call throws NullPointerException, which the catch turns into "".
		try {
			return mAuthUser.getUid();
		}catch(Exception e) {
			return new String("");
		}
	}
	public String getUserName() {
		// For a Facebook session the Facebook id from Strikers1945iii is returned instead of the
		// Firebase uid; without a user the result is "".
		if( mAuthUser != null ) {
			if( Strikers1945iii.FBisSignedIn() ) {
				return Strikers1945iii.getUserId_2();
			}
			else {
				return mAuthUser.getUid();
			}
		}
		return new String("");
	}
	public String getUserEmail() {
		try 
		{
			if( mAuthUser != null ) {
				return mAuthUser.getEmail();
			}
	    	} catch(Exception e){
	    		e.printStackTrace();
		}
		return new String("");
	}
	
	public void connectCheck() {
		// Installs a persistent listener: it fires on every connection change, not once. Each call
		// adds another listener, so it only needs to run once, before any watcher thread depends
		// on mConnected.
		FirebaseDatabase.getInstance().getReference(".info/connected").addValueEventListener(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot _snapshot) {
				// Unboxes the Boolean into the primitive field.
				mConnected = _snapshot.getValue(Boolean.class);
				Log.d(LOG_TAG, "mConnected = " + mConnected);
			}
			
			@Override
			public void onCancelled(DatabaseError _databaseError) {
				Log.d(LOG_TAG, "Listener was cancelled (mConnected)");
			}
		});
	}
		
	

	/**
	 * Parses a JSON object into a Map, with nested objects as nested Maps, e.g. {"sc":10} gives
	 * {sc=10}. On malformed text it returns null, which the set and update callers take as "write
	 * nothing".
	 */
	private Map mapFromJson(String json) {
	    ObjectMapper objectMapper = new ObjectMapper();
	    
	    Map returnMap = null;
		try {
			returnMap = objectMapper.readValue(json, Map.class);
		    System.out.println("Map is " + returnMap);
		} catch (IOException e) {
			e.printStackTrace();
		}
	    return returnMap;
	}

	/**
	 * Serializes a snapshot Map back to JSON; if serialization fails it returns "" after printing
	 * the stack trace.
	 */
	private String jsonFromMap(Map<String,Object> map) {
	    ObjectMapper mapper = new ObjectMapper();
	    String json = "";
		try {
			json = mapper.writeValueAsString(map);
		    System.out.println("Json is " + json);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}
	    return json;
	}

	/**
	 * Replaces the whole node at _path with the parsed object and reports the result under func.
	 * When _value does not parse, nothing is written and no native callback fires.
	 */
	private void doFirebaseSetValue(String _path, String _value, final int func) {
		Map map = mapFromJson(_value);
	    if( map != null ) {
	    	final Object mObje = new Object();
	        // The completion listener runs when the server acknowledges the write or when the
	        // write is cancelled.
	        mReference.child(_path).setValue(map, new DatabaseReference.CompletionListener() {
	    		@Override
	    		public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
		        	// notify wakes the watcher early only if it is already waiting. A notify that
		        	// happens before the watcher starts waiting has no effect, so the watcher then
		        	// sleeps the full 5000 ms before its check.
		        	synchronized(mObje) {
	    				mObje.notify();
		                if (databaseError == null) {
		                	nativeFirebaseWriteSuccess(func);
		                }
		                else {
		                	nativeFirebaseWriteFailed(func, databaseError.getCode());
		                }
	    			}
	    		}
	        });
	        // Whether woken by the completion or by the 5000 ms timeout, the watcher checks the
	        // connection once. It purges queued writes only when mConnected is false.
	        new Thread(new Runnable() {
				@Override
				public void run() {
		    		synchronized(mObje) {
		    			try { mObje.wait(5000); } catch(Exception e) {}	// wait timeout
			            if( !mConnected ) {
			            	Log.d(LOG_TAG, "SetValue : mConnected = " + mConnected);
			            	// Purging cancels every pending local write, not just this one. Their
			            	// completion listeners then receive an error, so native hears about
			            	// this write through nativeFirebaseWriteFailed.
			            	FirebaseDatabase.getInstance().purgeOutstandingWrites();
			            }
		    		}
				}
	        }).start();
	    }
	}
	
	/**
	 * Like doFirebaseSetValue but merges: only the keys in the JSON are written, and sibling
	 * children of _path are kept.
	 */
	private void doFirebaseUpdateValue(String _path, String _value, final int func) {
		Map map = mapFromJson(_value);
	    if( map != null ) {
	    	final Object mObje = new Object();
	        mReference.child(_path).updateChildren(map, new DatabaseReference.CompletionListener() {
	    		@Override
	    		public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
		        	synchronized(mObje) {
	    				mObje.notify();
		                if (databaseError == null) {
		                	nativeFirebaseWriteSuccess(func);
		                }
		                else {
		                	nativeFirebaseWriteFailed(func, databaseError.getCode());
		                }
	    			}
	    		}
	        });
	        new Thread(new Runnable() {
				@Override
				public void run() {
		    		synchronized(mObje) {
		    			try { mObje.wait(5000); } catch(Exception e) {}	// wait timeout
			            if( !mConnected ) {
			            	Log.d(LOG_TAG, "UpdateValue : mConnected = " + mConnected);
			            	FirebaseDatabase.getInstance().purgeOutstandingWrites();
			            }
		    		}
				}
	        }).start();
	    }
	}
	
	/**
	 * Fire-and-forget delete: no completion listener, so native is never told whether it
	 * succeeded.
	 */
	private void doFirebaseRemoveValue(String _path) {
        mReference.child(_path).removeValue();
	}
	
    private void doFirebaseRunCount(String _path, final int func) {
    	// The transaction reads the node, increments its cnt child, and commits atomically against
    	// concurrent writers; the result is reported under func with arg 0.
    	mReference.child(_path).runTransaction(new Transaction.Handler() {
	        @Override
	        public Transaction.Result doTransaction(MutableData data) {
	        	// The handler can first run with no local data; returning the data unchanged lets
	        	// the SDK compare with the server, and it runs the handler again if the server
	        	// holds a value.
	        	if( data.getValue() == null ) {
	        		return Transaction.success(data);
	        	}
	        	
	        	Log.d(LOG_TAG, "MutableData mutableData.getValue() = " + data.getValue()); 
	        	// Expects cnt to hold a number; e.g. cnt 4 becomes 5, and the whole updated node
	        	// is what onComplete reports.
	        	int cnt = data.child("cnt").getValue(int.class);
	        	cnt++;
	            data.child("cnt").setValue(cnt);
	            // Set value and report transaction success
	            return Transaction.success(data);
	        }
	        @Override
	        public void onComplete(DatabaseError _databaseError, boolean completed, DataSnapshot dataSnapshot) {
	            // Transaction completed
	            if( _databaseError != null ) {
	            	Log.d(LOG_TAG, "postTransaction:onComplete:" + _databaseError); 
	            	nativeFirebaseReadFailed(func, 0);
	            }
	            else if( completed ) {
	            	// A transaction that ends without an error but was not committed sends no
	            	// callback at all.
	            	nativeFirebaseReadValue(
	            			jsonFromMap((Map<String,Object>)dataSnapshot.getValue()), func, 0);
	            }
	        }
	    });
    }
		
	/**
	 * push() generates a new unique child key on the client without writing anything; callers use
	 * the key to build a path for a later write.
	 */
	public String dbGenerateKey(String _path) {
		return mReference.child(_path).push().getKey();	
	}

	/**
	 * Reads _path once. A node with children is reported as JSON; a String leaf is reported as is;
	 * a missing node is reported as "". The watcher thread reports failure when the database is
	 * not connected at its check.
	 */
	private void dbReadValue(String _path, final int func, final long arg) {
        final DatabaseReference childRef = mReference.child(_path);
		final Object mObje = new Object();
    	ValueEventListener eventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
	        	synchronized(mObje) {
    				mObje.notify();
	                // Get map value
                    if (dataSnapshot.hasChildren()) {
                    	// The snapshot already holds the data, so the node can be deleted before
                    	// it is reported; only the func 107 read consumes its node.
                    	if (func == VAL_FUNC_RSYNC_MAIL) childRef.removeValue();
                        nativeFirebaseReadValue(
                            jsonFromMap((Map<String, Object>) dataSnapshot.getValue()), func, arg);
                    }
                    else
                    {
	    				// Stays "" for a missing node, so native cannot tell "absent" from an
	    				// empty string.
	    				String value = "";
	                	if(dataSnapshot.getValue() != null) 
	                	{
	                		if(dataSnapshot.getValue() instanceof String) 
	                		{
	                			value = dataSnapshot.getValue(String.class);
	                		}
	                		else if(dataSnapshot.getValue(int.class) != null) 
	                		{
	                			// Only reached when the value is not a String, so numbers arrive
	                			// through this branch.
	                			value = dataSnapshot.getValue(int.class).toString();
	                		}
	                	}
	            		nativeFirebaseReadValue(value, func, arg);
                    }
	        	}
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
	        	synchronized(mObje) {
    				mObje.notify();
	                Log.d(LOG_TAG, "databaseError:onCancelled", databaseError.toException());
	                nativeFirebaseReadFailed(func, arg);
	        	}
            }
        };
        // A single-value listener fires once, with cached or server data, and then detaches
        // itself.
        childRef.addListenerForSingleValueEvent(eventListener);
        new Thread(new Runnable() {
			@Override
			public void run() {
	    		synchronized(mObje) {
	    			try { mObje.wait(5000); } catch(Exception e) {}	// wait timeout
		            if( !mConnected ) {
		            	Log.d(LOG_TAG, "dbReadValue : mConnected = " + mConnected);
		            	// Detaching first keeps a late server answer from reaching native after
		            	// the failure below.
		            	childRef.removeEventListener(eventListener);
                		nativeFirebaseReadFailed(func, arg);
		            }
	    		}
			}
        }).start();
	}

    private void dbReadScore(String _path, final int func, final int area) {
    	// Ordered by sc ascending and cut to the last 20, i.e. the 20 highest scores; with 30
    	// entries scored 1 to 30, entries 11 to 30 come back.
    	Query query = mReference.child(_path).orderByChild("sc").limitToLast(20);
		final Object mObje = new Object();
    	ValueEventListener eventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
	        	synchronized(mObje) {
    				mObje.notify();
	                // Get map value
                    if (dataSnapshot.hasChildren()) {
                        nativeFirebaseReadValue(
                            jsonFromMap((Map<String,Object>)dataSnapshot.getValue()), func, area);
                    }
                    else
                    {
	    				String value = "";
	                	if(dataSnapshot.getValue() != null) 
	                	{
	                		if(dataSnapshot.getValue() instanceof String) 
	                		{
	                			value = dataSnapshot.getValue(String.class);
	                		}
	                		else if(dataSnapshot.getValue(int.class) != null) 
	                		{
	                			value = dataSnapshot.getValue(int.class).toString();
	                		}
	                	}
	            		nativeFirebaseReadValue(value, func, area);
                    }
	        	}
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
	        	synchronized(mObje) {
    				mObje.notify();
	                Log.d(LOG_TAG, "databaseError:onCancelled", databaseError.toException());
	                nativeFirebaseReadFailed(func, area);
	        	}
            }
        };
    	query.addListenerForSingleValueEvent(eventListener);
        new Thread(new Runnable() {
			@Override
			public void run() {
	    		synchronized(mObje) {
	    			try { mObje.wait(5000); } catch(Exception e) {}	// wait timeout
		            if( !mConnected ) {
		            	Log.d(LOG_TAG, "dbReadScore : mConnected = " + mConnected);
		            	query.removeEventListener(eventListener);
		            	nativeFirebaseReadFailed(func, area);	// give up!
		            }
	    		}
			}
        }).start();
    }
    
    private void dbReadEndlessTop(String _path, final int func) {
    	// limitToFirst(50) keeps the 50 lowest sc values, ascending.
    	Query query = mReference.child(_path).orderByChild("sc").limitToFirst(50);
		final Object mObje = new Object();
    	ValueEventListener eventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
	        	synchronized(mObje) {
    				mObje.notify();
	                // Get map value
                    if (dataSnapshot.hasChildren()) {
                        nativeFirebaseReadValue(
                            jsonFromMap((Map<String,Object>)dataSnapshot.getValue()), func, 0);
                    }
                    else
                    {
	    				String value = "";
	                	if(dataSnapshot.getValue() != null) 
	                	{
	                		if(dataSnapshot.getValue() instanceof String) 
	                		{
	                			value = dataSnapshot.getValue(String.class);
	                		}
	                		else if(dataSnapshot.getValue(int.class) != null) 
	                		{
	                			value = dataSnapshot.getValue(int.class).toString();
	                		}
	                	}
	            		nativeFirebaseReadValue(value, func, 0);
                    }
	        	}
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
	        	synchronized(mObje) {
    				mObje.notify();
	                Log.d(LOG_TAG, "databaseError:onCancelled", databaseError.toException());
	                nativeFirebaseReadFailed(func, 0);
	        	}
            }
        };
    	query.addListenerForSingleValueEvent(eventListener);
        new Thread(new Runnable() {
			@Override
			public void run() {
	    		synchronized(mObje) {
	    			try { mObje.wait(5000); } catch(Exception e) {}	// wait timeout
		            if( !mConnected ) {
		            	Log.d(LOG_TAG, "dbReadEndlessTop : mConnected = " + mConnected);
		            	query.removeEventListener(eventListener);
		            	nativeFirebaseReadFailed(func, 0);	// give up!
		            }
	    		}
			}
        }).start();
    }

    private void dbReadEndlessMy(String _path, final int func, final int lastScore) {
    	// Keeps the 10 highest sc values at or below lastScore. With lastScore 500, scores 480 to
    	// 500 qualify before 501; entries tied at exactly 500 are kept only if their key sorts at
    	// or before "sc".
    	Query query = mReference.child(_path).orderByChild("sc").endAt(lastScore, "sc").limitToLast(10);
		final Object mObje = new Object();
    	ValueEventListener eventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
	        	synchronized(mObje) {
    				mObje.notify();
	                // Get map value
                    if (dataSnapshot.hasChildren()) {
                        nativeFirebaseReadValue(
                            jsonFromMap((Map<String,Object>)dataSnapshot.getValue()), func, 0);
                    }
                    else
                    {
	    				String value = "";
	                	if(dataSnapshot.getValue() != null) 
	                	{
	                		if(dataSnapshot.getValue() instanceof String) 
	                		{
	                			value = dataSnapshot.getValue(String.class);
	                		}
	                		else if(dataSnapshot.getValue(int.class) != null) 
	                		{
	                			value = dataSnapshot.getValue(int.class).toString();
	                		}
	                	}
	            		nativeFirebaseReadValue(value, func, 0);
                    }
	        	}
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
	        	synchronized(mObje) {
    				mObje.notify();
	                Log.d(LOG_TAG, "databaseError:onCancelled", databaseError.toException());
	                nativeFirebaseReadFailed(func, 0);
	        	}
            }
        };
    	query.addListenerForSingleValueEvent(eventListener);
        new Thread(new Runnable() {
			@Override
			public void run() {
	    		synchronized(mObje) {
	    			try { mObje.wait(5000); } catch(Exception e) {}	// wait timeout
		            if( !mConnected ) {
		            	Log.d(LOG_TAG, "dbReadEndlessMy : mConnected = " + mConnected);
		            	query.removeEventListener(eventListener);
		            	nativeFirebaseReadFailed(func, 0);	// give up!
		            }
	    		}
			}
        }).start();
    }

    private void dbReadEndlessPart(String _path, final int func, final int start, final int end) {
    	// Inclusive key range. Keys that parse as 32-bit integers sort numerically, so start 1 and
    	// end 12 return keys "1" through "12", not the text order "1", "10", "11", "12".
    	Query query = mReference.child(_path).orderByKey()
    			.startAt(Integer.toString(start)).endAt(Integer.toString(end));
		final Object mObje = new Object();
    	ValueEventListener eventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
	        	synchronized(mObje) {
    				mObje.notify();
	                // Get map value
                    if (dataSnapshot.hasChildren()) {
                        nativeFirebaseReadValue(
                            jsonFromMap((Map<String,Object>)dataSnapshot.getValue()), func, 0);
                    }
                    else
                    {
	    				String value = "";
	                	if(dataSnapshot.getValue() != null) 
	                	{
	                		if(dataSnapshot.getValue() instanceof String) 
	                		{
	                			value = dataSnapshot.getValue(String.class);
	                		}
	                		else if(dataSnapshot.getValue(int.class) != null) 
	                		{
	                			value = dataSnapshot.getValue(int.class).toString();
	                		}
	                	}
	            		nativeFirebaseReadValue(value, func, 0);
                    }
	        	}
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
	        	synchronized(mObje) {
    				mObje.notify();
	                Log.d(LOG_TAG, "databaseError:onCancelled", databaseError.toException());
	                nativeFirebaseReadFailed(func, 0);
	        	}
            }
        };
    	query.addListenerForSingleValueEvent(eventListener);
        new Thread(new Runnable() {
			@Override
			public void run() {
	    		synchronized(mObje) {
	    			try { mObje.wait(5000); } catch(Exception e) {}	// wait timeout
		            if( !mConnected ) {
		            	Log.d(LOG_TAG, "dbReadEndlessPart : mConnected = " + mConnected);
		            	query.removeEventListener(eventListener);
		            	nativeFirebaseReadFailed(func, 0);	// give up!
		            }
	    		}
			}
        }).start();
    }

    /**
     * Starts up to three independent reads: the user's own mailbox, the shared mailbox, and the
     * Facebook mailbox when FB is signed in. Each has its own lock and watcher, so batches reach
     * native in any order. Empty mailboxes, cancellations and timeouts send no callback, so native
     * gets only the batches that exist.
     */
    private void dbReadMail() {
        // mAuthUser must be non-null here; this dereference throws when no user is signed in.
        final DatabaseReference mailFirebaseRef = mReference.child("mails/firebase").child(mAuthUser.getUid());
		final Object mObje = new Object();
    	ValueEventListener mailFirebaseEvent = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
	        	synchronized(mObje) {
    				mObje.notify();
	                // Get map value
                    if (dataSnapshot.hasChildren()) {
	                	// The personal mailbox is deleted once read, so each mail is delivered
	                	// once.
	                	mailFirebaseRef.removeValue();
                        nativeFirebaseReadValue(
                            jsonFromMap((Map<String,Object>)dataSnapshot.getValue()), VAL_FUNC_READMAIL, VAL_MAIL_TYPE_FIREBASE);
                    }
	        	}
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Does not notify the lock, so on cancellation this mailbox's watcher always
                // sleeps the full 5000 ms.
                Log.d(LOG_TAG, "databaseError:onCancelled", databaseError.toException());
            }
        };

        mailFirebaseRef.addListenerForSingleValueEvent(mailFirebaseEvent);
        new Thread(new Runnable() {
			@Override
			public void run() {
	    		synchronized(mObje) {
	    			try { mObje.wait(5000); } catch(Exception e) {}	// wait timeout
		            if( !mConnected ) {
		            	Log.d(LOG_TAG, "ReadMail(firebase) : mConnected = " + mConnected);
		            	mailFirebaseRef.removeEventListener(mailFirebaseEvent);
		            }
	    		}
			}
        }).start();

        final DatabaseReference mailWholeRef = mReference.child("mails/whole");
		final Object wholeObj = new Object();
    	ValueEventListener mailWholeEvent = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
	        	synchronized(wholeObj) {
    				wholeObj.notify();
	                // Get map value
                    if (dataSnapshot.hasChildren()) {
                        // The shared mailbox is not deleted, so every call delivers all shared
                        // mail again; the native side must handle repeats.
                        nativeFirebaseReadValue(
                            jsonFromMap((Map<String,Object>)dataSnapshot.getValue()), VAL_FUNC_READMAIL, VAL_MAIL_TYPE_WHOLE);
                    }
	        	}
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(LOG_TAG, "databaseError:onCancelled", databaseError.toException());
            }
        };

        mailWholeRef.addListenerForSingleValueEvent(mailWholeEvent);
        new Thread(new Runnable() {
			@Override
			public void run() {
	    		synchronized(wholeObj) {
	    			try { wholeObj.wait(5000); } catch(Exception e) {}	// wait timeout
		            if( !mConnected ) {
		            	Log.d(LOG_TAG, "ReadMail(whole) : mConnected = " + mConnected);
		            	mailWholeRef.removeEventListener(mailWholeEvent);
		            }
	    		}
			}
        }).start();

        // Only with FB signed in, since the mailbox path is keyed by the Facebook id.
        if( Strikers1945iii.FBisSignedIn())
        {
        	final DatabaseReference mailFBSRef = mReference.child("mails/facebook").child(Strikers1945iii.getUserId_2());
    		final Object fbObj = new Object();
        	ValueEventListener mailFBSEvent = new ValueEventListener() {
        		@Override
	            public void onDataChange(DataSnapshot dataSnapshot) {
        			synchronized(fbObj) {
        				fbObj.notify();
	                // Get map value
                    if (dataSnapshot.hasChildren()) {
			          	// Deleted after reading, like the personal mailbox.
			          	mailFBSRef.removeValue();
                      nativeFirebaseReadValue(
                          jsonFromMap((Map<String,Object>)dataSnapshot.getValue()), VAL_FUNC_READMAIL, VAL_MAIL_TYPE_FACEBOOK);
                    }
        			}
          }

          @Override
          public void onCancelled(DatabaseError databaseError) {
              Log.d(LOG_TAG, "databaseError:onCancelled", databaseError.toException());
          }
      };
      
      mailFBSRef.addListenerForSingleValueEvent(mailFBSEvent);
      new Thread(new Runnable() {
			@Override
			public void run() {
	    		synchronized(fbObj) {
	    			try { fbObj.wait(5000); } catch(Exception e) {}	// wait timeout
		            if( !mConnected ) {
		            	Log.d(LOG_TAG, "ReadMail(facebook) : mConnected = " + mConnected);
		            	mailFBSRef.removeEventListener(mailFBSEvent);
		            }
	    		}
			}
      }).start();
        }
    }    

    private void dbReadTime() {
		// Persistent listener: native receives a new time whenever the offset changes. Each call
		// adds one more listener, so repeated calls multiply the callbacks.
		mReference.child(".info/serverTimeOffset").addValueEventListener(new ValueEventListener() {
		    @Override
		    public void onDataChange(DataSnapshot snapshot) {
		        double offset = snapshot.getValue(Double.class);
		        // The offset is server time minus local time in ms; e.g. a local clock of
		        // 1,000,000 and an offset of -250 report 999,750.
		        double estimatedServerTimeMs = System.currentTimeMillis() + offset;
		        nativeFirebaseReadTime(estimatedServerTimeMs);
		    }

		    @Override
		    public void onCancelled(DatabaseError error) {
		        Log.d(LOG_TAG, "Listener was cancelled");
		    }
		});
	}
    
    private void dbAnalyticsEvent(String _event, int _stage) {
    	Bundle bundle = new Bundle();
    	// Each event carries one int parameter under the key "stage".
    	bundle.putInt("stage", _stage);
    	mFirebaseAnalytics.logEvent(_event, bundle);
    }

    private void dbAnalyticsUserProperty(String _property, String _value) {
    	mFirebaseAnalytics.setUserProperty(_property, _value);
    }

    
    private void doFirebaseEditorSignInEmail(String _aid, String _apw) {
        // Uses the same FirebaseAuth instance as the player, so a successful editor sign-in
        // replaces the player's session.
        mAuth.signInWithEmailAndPassword(_aid, _apw)
            .addOnCompleteListener(act, new OnCompleteListener<AuthResult>() {
	            @Override
	            public void onComplete(Task<AuthResult> task) {
	                Log.d(LOG_TAG, "editorSignInWithEmail:onComplete:" + task.isSuccessful());
	                if ( !task.isSuccessful()) {
	                	Log.w(LOG_TAG, "editorSignInWithEmail:failed", task.getException());
	                    nativeFirebaseEditorFailed("로그인에 실패하였습니다.");
	                }
	                else {
	                	nativeFirebaseEditorSignIn();
	                }
	            }
	        });
    }
    
    private void doFirebaseEditorSetString(String _upload, String _contents) {
        // Stores the text as a plain string leaf, with no completion listener.
        mReference.child(_upload).setValue(_contents);
    }

	private void doFirebaseEditorReadString(String _key, final int _index) {
	    // In default key order, limitToLast(1) keeps only the child with the greatest key. A node
	    // with no children sends no callback.
	    mReference.child(_key).limitToLast(1).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
	                // Get map value
                    if (dataSnapshot.hasChildren()) {
                        // The JSON is a one-entry map from that child's key to its value.
                        nativeFirebaseEditorReadString(
                            jsonFromMap((Map<String,Object>)dataSnapshot.getValue()),  _index);
                        }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(LOG_TAG, "databaseError:onCancelled", databaseError.toException());
                nativeFirebaseEditorFailed("로드에 실패하였습니다.");
            }
		});
	}
	
	public void doFirebaseEditorRemoveValue(String _path) {
        mReference.child(_path).removeValue();
	}
	
	/**
	 * Uploads _arg as UTF-8 bytes to Storage at _path and stamps the object "saved". With
	 * _justUpdate false, an object whose content disposition is already "saved" is left untouched
	 * and reported failed with true.
	 */
	private void doFirebaseUploadSaveData(String _path, String _arg, final int _func, boolean _justUpdate) {
		Log.d("FirebaseStorage", "doFirebaseUploadSaveData");
		
	    FirebaseStorage storage = FirebaseStorage.getInstance();
	    
	    // Retry limits are set on the shared FirebaseStorage instance, so this 15 ms upload limit
	    // applies to later uploads until another call changes it.
	    storage.setMaxUploadRetryTimeMillis(15);

		// Create a storage reference from our app
		StorageReference storageRef = storage.getReference();
		final StorageReference valueRef = storageRef.child(_path);
		byte[] bytes = _arg.getBytes(Charset.forName("UTF-8"));
		// 업로드 시작 
		if(_justUpdate) {
			doFirebaseUploadSaveCore(valueRef, bytes, _func);
		}
		else {
			// fail if contentDisposition is already 'saved'
			valueRef.getMetadata()
				.addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
		    		@Override
					public void onSuccess(StorageMetadata _storageMetadata) {
		    			try {
                            // 데이터가 업로드 끝나면 ContentDisposition에 문자열 서명 ('saved').
                            String disposition = _storageMetadata.getContentDisposition();
        		    		// A null content disposition throws NullPointerException here; the
        		    		// catch treats that like a first upload.
        		    		if( disposition.equals("saved") ) {
            		    		Log.d("FirebaseStorage", "doFirebaseUploadSaveData Fail");
            		    		nativeFirebaseUploadStorageFailed(_func, true);
        		    		}
        		    		else {
        		    			doFirebaseUploadSaveCore(valueRef, bytes, _func);
        		    		}
						}
						catch (Exception e) {
							// 최초 접속인 상태임! (데이터가 없음)
        		    		doFirebaseUploadSaveCore(valueRef, bytes, _func);
						}
		    		}	
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception exception) {
						Log.d("FirebaseStorage", exception.getMessage());
		    			// Any metadata failure, such as a missing object, also proceeds to upload.
		    			doFirebaseUploadSaveCore(valueRef, bytes, _func);
					}
				});
		}
	}
	
	private void doFirebaseUploadSaveCore(StorageReference valueRef, byte[] bytes, final int _func) {
		Log.d("FirebaseStorage", "doFirebaseUploadSaveCore");
		
		// The "saved" stamp written with the bytes is what later no-overwrite uploads and
		// doFirebaseDownloadSaveData test.
		StorageMetadata metadata = new StorageMetadata.Builder()
		        .setContentDisposition("saved")
		        .build();
		valueRef.putBytes(bytes, metadata).addOnFailureListener(new OnFailureListener() {
		    @Override
		    public void onFailure(Exception exception) {
		    	// Handle unsuccessful uploads
		        Log.d("FirebaseStorage", "doFirebaseUploadSaveCore Fail");
		        Log.d("FirebaseStorage", exception.getMessage());
		        // false tells native the upload itself failed, as opposed to the true that means
		        // it was refused.
		        nativeFirebaseUploadStorageFailed(_func, false);
		    }
		}).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
		    @Override
		    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
		        Log.d("FirebaseStorage", "doFirebaseUploadSaveCore Success");
		        nativeFirebaseUploadStorageSuccess(_func);
		    }
		});
	}
	
	/**
	 * Downloads the object, then fetches its metadata, and passes the bytes on as UTF-8 text only
	 * when the content disposition is "saved". Both requests must succeed, so each call makes two
	 * round trips.
	 */
	private void doFirebaseDownloadSaveData(String _path, final int _func) {
		Log.d("FirebaseStorage", _path);
		
	    // Create a storage reference from our app
	    FirebaseStorage storage = FirebaseStorage.getInstance();
	    // Like the upload limit, these 15 ms retry limits stay on the shared instance for later
	    // Storage calls.
	    storage.setMaxDownloadRetryTimeMillis(15);
	    storage.setMaxOperationRetryTimeMillis(15);
	    
		StorageReference pathRef = storage.getReference();
		final StorageReference valueRef = pathRef.child(_path);
	    // 10 * 1024 = 10240 bytes; a larger object fails the download and reaches the failure
	    // listener at the end.
	    final long TEN_KILOBYTES = 1024 * 10;
	    final String path = _path;
	    valueRef.getBytes(TEN_KILOBYTES)
		    .addOnSuccessListener(new OnSuccessListener<byte[]>() {
		    	@Override
		    	public void onSuccess(final byte[] bytes) {
		    		valueRef.getMetadata()
		    			.addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
			    			@Override
			    			public void onSuccess(StorageMetadata _storageMetadata) {
					        	
			    				if( _storageMetadata.getContentDisposition().compareTo("saved") == 0 ) {
			    					Log.d("FirebaseStorage", "doFirebaseDownloadSaveData Success");
					        	
			    					String json_string = new String(bytes, Charset.forName("UTF-8"));
					        
			    					nativeFirebaseDnloadStorageSuccess(path, json_string, _func);
			    				}
			    				else {
                                    Log.d("FirebaseStorage", "doFirebaseDownloadSaveData Fail2");
                                    // An object present but not stamped "saved" is reported failed
                                    // with false.
                                    nativeFirebaseDnloadStorageFailed(_func, false);
			    				}
			    			}	
			    		}).addOnFailureListener(new OnFailureListener() {
							@Override
							public void onFailure(Exception exception) {
								Log.d("FirebaseStorage", "doFirebaseDownloadSaveData Fail1");
								Log.d("FirebaseStorage", exception.getMessage());
	                            // The flag is true only when the error code equals -13000; the
	                            // cast requires the exception to be a StorageException.
	                            nativeFirebaseDnloadStorageFailed(_func, ((StorageException)exception).getErrorCode() == -13000);
							}});
		    	}
		    }).addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception exception) {
                    nativeFirebaseDnloadStorageFailed(_func, ((StorageException)exception).getErrorCode() == -13000);
				}});
	}


    /**
     * Sets the object's content disposition to _value; this is how the "saved" stamp can be
     * changed so that a later no-overwrite upload goes through. No native callback is sent either
     * way.
     */
    private void doFirebaseMetadataStorage(String _fullPath, String _value) {
		// Create a storage reference from our app
		FirebaseStorage storage = FirebaseStorage.getInstance();

	    // Raises the shared operation retry limit to 15000 ms, which also covers later downloads
	    // until doFirebaseDownloadSaveData sets it back to 15 ms.
	    storage.setMaxOperationRetryTimeMillis(15000);

		StorageReference storageRef = storage.getReference();
		final StorageReference valueRef = storageRef.child(_fullPath);

		StorageMetadata metadata = new StorageMetadata.Builder()
				.setContentDisposition(_value)
				.build();
		valueRef.updateMetadata(metadata)
		.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception exception) {
				// When the metadata update fails, the object itself is deleted.
				valueRef.delete();	
			}
		});
    }

}
