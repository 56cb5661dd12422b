/*
 * Turns the gesture callbacks of SwipeTouchListener into closing a bottom-aligned sticky banner.
 * SlideUpMessageFactory attaches it to the dialog's decor view, and a swipe in either direction
 * cancels the dialog and calls the factory's dismissDialog, which clears the showing flag and
 * stops the image retry timer.
 */
package io.selvedex.sdk.inappmessage;

import android.view.MotionEvent;

import io.selvedex.sdk.component.IObserver;

public class BottomSwipeTouchListener extends SwipeTouchListener{
    public final SlideUpMessageFactory owner;
    public final SlideUpDialog dialog;
    public final Runnable onDismiss;
    public final IObserver observer;

    public BottomSwipeTouchListener(SlideUpMessageFactory owner, SlideUpDialog dialog, IObserver observer, Runnable onDismiss) {
        super();
        this.owner = owner;
        this.dialog = dialog;
        this.observer = observer;
        this.onDismiss = onDismiss;
    }

    @Override
    public void onSwipeRight(MotionEvent event) {
        if (dialog != null)
            dialog.cancel();

        owner.dismissDialog(observer);
    }

    @Override
    public void onSwipeLeft(MotionEvent event) {
        if (dialog != null)
            dialog.cancel();

        owner.dismissDialog(observer);
    }

    @Override
    public void onTap() {
        // A tap first runs the banner's click action chosen in showMessage, then closes the banner
        // the same way a swipe does.
        if (onDismiss != null)
            onDismiss.run();
        if (dialog != null)
            dialog.cancel();
        owner.dismissDialog(observer);
    }
}
