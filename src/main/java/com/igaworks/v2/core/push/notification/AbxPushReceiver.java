package com.igaworks.v2.core.push.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import abx.constants.SelveDexConstants;

import com.igaworks.v2.core.SelveDexRm;
import com.igaworks.v2.core.push.PushController;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.configuration.CoreWrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the client pushes PushScheduler set alarms for and shows them; a push without
 * alwaysIsShown is not shown while the app is in the foreground. A tap on a shown push reaches
 * the local push listener and opens the app.
 */
public class AbxPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (SelveDexConstants.CLIENT_PUSH_RECEIVE_ACTION.equals(intent.getAction())) {
                // A missing extra reads as false, so a push is hidden in the foreground unless it
                // asks to be shown always.
                if (!intent.getBooleanExtra(SelveDexConstants.ALWAYS_IS_SHOWN_KEY, false) && CoreWrapper.inForeground()) {
                    AbxLog.d("Client push not shown: the app is in the foreground", true);
                    return;
                }
                // Any style other than big picture, including no style at all, is shown as big
                // text.
                if (SelveDexConstants.BIG_PICTURE_STYLE_VALUE.equals(intent.getStringExtra(SelveDexConstants.STYLE_KEY))) {
                    // A missing or malformed properties extra ends in the catch below, so the push
                    // is only logged and never shown.
                    JSONObject json = new JSONObject(intent.getStringExtra(SelveDexConstants.BIG_PICTURE_PROPERTIES_KEY));
                    PushController.getInstance().showBigPicturePush(context,
                            new SelveDexRm.BigPicturePushProperties().fromJSONObject(json), false);
                } else {
                    JSONObject json = new JSONObject(intent.getStringExtra(SelveDexConstants.BIG_PUSH_PROPERTIES_KEY));
                    PushController.getInstance().showBigTextPush(context,
                            new SelveDexRm.BigTextPushProperties().fromJSONObject(json), false);
                }
            } else if (SelveDexConstants.LOCAL_PUSH_OPEN_ACTION.equals(intent.getAction())) {
                // The open action reads the same big-push properties key, and the listener gets
                // the raw string as stored.
                PushController.getInstance().notifyLocalPushTouched(intent.getStringExtra(SelveDexConstants.BIG_PUSH_PROPERTIES_KEY));
                Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                // getLaunchIntentForPackage gives null when the app has no launcher activity; only
                // the listener is told then.
                if (launch != null) {
                    // A receiver's context has no task of its own, so the activity must be started
                    // with NEW_TASK.
                    context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        } catch (JSONException | NullPointerException e) {
            AbxLog.e("AbxPushReceiver: unreadable push " + e, true);
        }
    }
}
