/*
 * Shows a dialog bound to the Activity passed to its constructor, and sets the shared
 * ForegroundState isShowingMessage flag once the dialog is shown.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.app.Dialog;

import io.selvedex.sdk.config.ForegroundState;

public class SlideUpDialog extends Dialog {
    public SlideUpDialog(Activity context) {
        super(context);
        this.setOwnerActivity(context);
    }

    public SlideUpDialog(Activity context, int themeResId) {
        super(context, themeResId);
        this.setOwnerActivity(context);
    }

    @Override
    public void show() {
        if (this.getOwnerActivity() == null || this.getOwnerActivity().isFinishing()) {
            // Cancelling instead of showing avoids adding a window for an Activity that is gone or
            // finishing, and leaves the flag unchanged.
            this.cancel();
        } else {
            super.show();
            ForegroundState.Holder.INSTANCE.isShowingMessage.getAndSet(true);
        }
    }
}
