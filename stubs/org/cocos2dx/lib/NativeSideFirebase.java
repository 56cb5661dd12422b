/*
 * Stand-in for the game engine's native side (the C++ code is not in the tree): receives
 * AppFirebase's native calls and records them with the game's others in NativeSide.calls. It is
 * registered as a Robolectric shadow (robolectric.properties), the host the game runs under.
 */
package org.cocos2dx.lib;

import com.evvolia.s1945iii_gg.AppFirebase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = AppFirebase.class, isInAndroidSdk = false)
public class NativeSideFirebase {
    @Implementation
    protected static void nativeFirebaseAuthError(int _func) {
        NativeSide.record("nativeFirebaseAuthError", _func);
    }

    @Implementation
    protected static void nativeFirebaseWrongPassword(String _aid, String _apw) {
        NativeSide.record("nativeFirebaseWrongPassword", _aid, _apw);
    }

    @Implementation
    protected static void nativeFirebaseAfterSignIn() {
        NativeSide.record("nativeFirebaseAfterSignIn");
    }

    @Implementation
    protected static void nativeFirebaseAfterSignOut() {
        NativeSide.record("nativeFirebaseAfterSignOut");
    }

    @Implementation
    protected static void nativeFirebaseCreateUser() {
        NativeSide.record("nativeFirebaseCreateUser");
    }

    @Implementation
    protected static void nativeFirebaseWriteFailed(int _func, int _errorCode) {
        NativeSide.record("nativeFirebaseWriteFailed", _func, _errorCode);
    }

    @Implementation
    protected static void nativeFirebaseWriteSuccess(int _func) {
        NativeSide.record("nativeFirebaseWriteSuccess", _func);
    }

    @Implementation
    protected static void nativeFirebaseReadValue(String _value, int _func, long _arg) {
        NativeSide.record("nativeFirebaseReadValue", _value, _func, _arg);
    }

    @Implementation
    protected static void nativeFirebaseReadFailed(int _func, long _arg) {
        NativeSide.record("nativeFirebaseReadFailed", _func, _arg);
    }

    @Implementation
    protected static void nativeFirebaseReadTime(double _val) {
        NativeSide.record("nativeFirebaseReadTime", _val);
    }

    @Implementation
    protected static void nativeFirebaseEditorSignIn() {
        NativeSide.record("nativeFirebaseEditorSignIn");
    }

    @Implementation
    protected static void nativeFirebaseEditorReadString(String _path, int _key) {
        NativeSide.record("nativeFirebaseEditorReadString", _path, _key);
    }

    @Implementation
    protected static void nativeFirebaseEditorFailed(String _msg) {
        NativeSide.record("nativeFirebaseEditorFailed", _msg);
    }

    @Implementation
    protected static void nativeFirebaseUploadStorageSuccess(int p_arg) {
        NativeSide.record("nativeFirebaseUploadStorageSuccess", p_arg);
    }

    @Implementation
    protected static void nativeFirebaseUploadStorageFailed(int p_arg, boolean _justUpdate) {
        NativeSide.record("nativeFirebaseUploadStorageFailed", p_arg, _justUpdate);
    }

    @Implementation
    protected static void nativeFirebaseDnloadStorageSuccess(String _path, String p_value, int p_arg) {
        NativeSide.record("nativeFirebaseDnloadStorageSuccess", _path, p_value, p_arg);
    }

    @Implementation
    protected static void nativeFirebaseDnloadStorageFailed(int p_arg, boolean _noZeroPoint) {
        NativeSide.record("nativeFirebaseDnloadStorageFailed", p_arg, _noZeroPoint);
    }
}
