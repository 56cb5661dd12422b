/*
 * A process-wide singleton that passes push touches to registered listeners and forwards push
 * settings, the registration id and notification display to CoreWrapper and
 * PushNotificationHelper. The one instance lives in the nested holder class, so it is built on the
 * first getInstance call. Listener fields are set and read without synchronization, and a touch
 * that arrives with no listener set is dropped. The setters for the registration id and the two
 * enable flags read the stored value first and skip the write when it already matches.
 */
package com.igaworks.v2.core.push;

import android.content.Context;

import abx.notification.PushNotificationHelper;

import com.igaworks.v2.core.SelveDexRm;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.configuration.CoreWrapper;

public class PushController {
    public SelveDexRm.onTouchRemotePushListener remotePushListener;
    /**
     * Becomes true only through initialize(), which also logs, and nothing in this class resets
     * it.
     */
    public boolean initialized = false;

    private PushController() {
    }

    public static PushController getInstance() {
        return InstanceHolder.getInstance();
    }

    private void markInitialized() {
        initialized = true;
        AbxLog.d("PushController : pushEnable & osPushEnable are initialized!", true);
    }

    public void setRemotePushListener(SelveDexRm.onTouchRemotePushListener listener) {
        this.remotePushListener = listener;
    }

    public void notifyRemotePushTouched(String pushData) {
        if (remotePushListener != null) {
            remotePushListener.onTouchRemotePush(pushData);
        }
    }

    private SelveDexRm.onTouchLocalPushListener localPushListener;

    public void setLocalPushListener(SelveDexRm.onTouchLocalPushListener listener) {
        this.localPushListener = listener;
    }

    public void notifyLocalPushTouched(String pushData) {
        if (localPushListener != null) {
            localPushListener.onTouchLocalPush(pushData);
        }
    }

    public void setRegistrationId(String newId) {
        String previousId = CoreWrapper.getRegistrationID();
        // A stored null id never matches, so the new id is written even when it is null too.
        if (previousId != null && previousId.equals(newId)) {
            return;
        }

        CoreWrapper.setRegistrationID(newId);
    }

    public boolean isPushEnabled() {
        return CoreWrapper.getPushEnable();
    }

    public void setPushEnabled(boolean enable) {
        // Same check-then-write pattern as the registration id; setOsPushEnabled below does the
        // same for the OS flag.
        if (CoreWrapper.getPushEnable() == enable) {
            return;
        }
        CoreWrapper.updatePushEnable(enable);
    }

    public boolean isOsPushEnabled() {
        return CoreWrapper.getOsPushEnable();
    }

    public void setOsPushEnabled(boolean enable) {
        if (CoreWrapper.getOsPushEnable() == enable) {
            return;
        }
        CoreWrapper.updateOsPushEnable(enable);
    }

    public void showBigTextPush(Context context, SelveDexRm.BigTextPushProperties bigTextPush, boolean isNotiSilent) {
        PushNotificationHelper.showBigTextNotification(context, bigTextPush, isNotiSilent);
    }

    public void showBigPicturePush(Context context, SelveDexRm.BigPicturePushProperties bigPicturePush, boolean isNotiSilent) {
        PushNotificationHelper.showBigPictureNotification(context, bigPicturePush, isNotiSilent);
    }

    public void cancelNotification(Context context, int notificationId) {
        PushNotificationHelper.cancelNotification(context, notificationId);
    }

    public boolean isDuplicatedNotification(int notiId) {
        return CoreWrapper.checkDuplicatedNotification(notiId);
    }

    public void initialize() {
        markInitialized();
    }

    /**
     * Holder idiom: INSTANCE is created when this class is first initialized, which the JVM does
     * once and thread-safely.
     */
    public static class InstanceHolder {
        private static final PushController INSTANCE = new PushController();

        private InstanceHolder() {
        }

        public static PushController getInstance() {
            return INSTANCE;
        }
    }
}
