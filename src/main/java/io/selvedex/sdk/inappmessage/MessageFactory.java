/*
 * Declares the contract for building and showing an in-app message view, plus a shared click
 * handler that performs a button or image action. ButtonClickListener carries one action's type
 * and argument and performs the action on tap. It then runs the caller's callback and reports the
 * action to the global action dispatcher, with a flag telling whether the message closes.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import io.selvedex.sdk.socket.ActionHandler;
import io.selvedex.sdk.config.ForegroundState;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.domain.model.DfnInAppMessage;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public interface MessageFactory {
    void createMessageView(Activity activity, DfnInAppMessage selveDexInAppMessage, IObserver<SlideUpDialog> callback);

    class ButtonClickListener implements View.OnClickListener {
        public String campaignId;
        public String buttonActionType;
        public String buttonActionArgument;
        public String actionId;
        public Runnable callback;
        public Dialog dialog;
        public InAppMessageDao manager;

        /**
         * Only stores its arguments; nothing runs until onClick. actionId is what the
         * dont_show_me_today action records through the manager, and campaignId is what gets
         * dispatched.
         */
        public ButtonClickListener(String actionId, String campaignId, String buttonActionType, String buttonActionArgument, Dialog dialog, Runnable callback, InAppMessageDao manager) {
            this.campaignId = campaignId;
            this.buttonActionType = buttonActionType;
            this.buttonActionArgument = buttonActionArgument;
            this.dialog = dialog;
            this.callback = callback;
            this.manager = manager;
            this.actionId = actionId;
        }

        /**
         * Performs the action by type. close dismisses the dialog and clears the showing flag.
         * weblink opens the URL and leaves the message on screen. The two _and_close types dismiss
         * first, then open the URL, and clear the flag even when no app can handle the link. An
         * unknown type is only logged, yet the callback and dispatch below still run.
         */
        @Override
        public void onClick(View view) {
            try {
                if ("close".equals(buttonActionType)) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    ForegroundState.Holder.INSTANCE.isShowingMessage.getAndSet(false);
                } else if ("weblink".equals(buttonActionType)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(buttonActionArgument));
                    try {
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e){
                        AbxLog.d("ModalMessageViewFactory: ActivityNotFoundException, button action url was " + buttonActionArgument, true);
                    }
                } else if ("deeplink_and_close".equals(buttonActionType) ||
                        "weblink_and_close".equals(buttonActionType)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(buttonActionArgument));
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    try {
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        AbxLog.d("ModalMessageViewFactory: ActivityNotFoundException, button action url was " + buttonActionArgument, true);
                    }
                    ForegroundState.Holder.INSTANCE.isShowingMessage.getAndSet(false);
                } else if ("dont_show_me_today_and_close".equals(buttonActionType)) {
                    // The EE pattern with the English locale yields the abbreviated weekday name,
                    // such as Mon, in the device's default time zone.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EE", Locale.ENGLISH);
                    // curDate shifts the current UTC millis by the default zone's raw offset,
                    // which leaves out daylight saving. In a zone at UTC+9 this adds 32,400,000
                    // ms.
                    long curDate = System.currentTimeMillis() + TimeZone.getDefault().getRawOffset();
                    String today = simpleDateFormat.format(System.currentTimeMillis());
                    manager.updateUnavailableTime(actionId, today, curDate);

                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    ForegroundState.Holder.INSTANCE.isShowingMessage.getAndSet(false);
                }
                else {
                    AbxLog.d("messageViewFactory: unknown button action \'" + buttonActionType + "\'", true);
                }

                // The callback runs after the action, so for closing types the click is tracked
                // once the dialog has already been dismissed.
                if (callback != null) {
                    callback.run();
                }
 
                // The last argument is true for the four closing types and false for weblink and
                // for unknown types.
                ActionHandler.ActionNotifierHolder.INSTANCE.dispatchAction(this.campaignId, buttonActionType, buttonActionArgument,
                        "close".equals(buttonActionType) ||
                                "deeplink_and_close".equals(buttonActionType) ||
                                "dont_show_me_today_and_close".equals(buttonActionType) ||
                                "weblink_and_close".equals(buttonActionType));
            } catch (NullPointerException e) {
                // A null field or view along the way is logged instead of crashing the click
                // handler. Any steps completed before the failure stay done.
                AbxLog.d("NullPointerException in inAppMessage click action : " + e.toString(), true);
            }
        }
    }
}
