/*
 * Tracks one finger on a view to drag it sideways and detect swipes or taps, leaving the resulting
 * actions to subclasses through onSwipeRight, onSwipeLeft and onTap. ACTION_DOWN records the
 * starting point. Each ACTION_MOVE shifts the view by the change in raw x since the last event and
 * fires a swipe once the view has moved far or fast enough. ACTION_UP puts the view back and
 * checks for a tap. The fields carry this state between the events of one gesture.
 */
package io.selvedex.sdk.inappmessage;

import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {
    public int lastX = 0;
    public int viewWidth;

    public int downX = 0;
    public int downY = 0;
    public int originX = 0;

    public boolean swipingRight = false;
    public boolean swipingLeft = false;

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Raw screen coordinates are used so that moving the view does not change the measured
        // finger position.
        int curX = (int) motionEvent.getRawX();
        int curY = (int) motionEvent.getRawY();
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // The width and x position at touch-down are the reference for the swipe
                // thresholds and for restoring the width at ACTION_UP.
                viewWidth = view.getWidth();
                lastX = curX;
                downX = curX;
                downY = curY;
                originX = (int) view.getX();
                break;

            case MotionEvent.ACTION_MOVE:
                int curViewX = (int) view.getX();

                // This branch, for a finger moving toward smaller x, ends in onSwipeRight.
                if (lastX > curX) {
                    // 우에서 좌로 이동
                    if (swipingRight != true)
                        swipingRight = true;
                    // While the view is narrower than it was at touch-down, the width is changed
                    // by the distance moved instead of the thresholds being tested.
                    if (view.getWidth() < viewWidth) {
                        view.getLayoutParams().width = view.getWidth() - (curX - lastX);
                        view.requestLayout();
                    } else {
                        // Example with viewWidth 1080: moving more than 540 px from originX swipes
                        // at once, while more than 108 px counts only if the move comes under 100
                        // ms after touch-down.
                        if (originX - curViewX > viewWidth / 2) {
                            onSwipeRight(motionEvent);
                            return true;
                        }
                        if (originX - curViewX > viewWidth / 10
                                && motionEvent.getEventTime() - motionEvent.getDownTime() < 100
                        ) {
                            onSwipeRight(motionEvent);
                            return true;
                        }
                    }

                    view.setX(view.getX() + (curX - lastX));

                } else {

                    // 좌에서 우로 이동
                    if (swipingLeft != true)
                        swipingLeft = true;

                    // Distance is taken with Math.abs, so this branch uses the same thresholds as
                    // the leftward one.
                    if (Math.abs(originX - curViewX) > viewWidth / 2) {
                        onSwipeLeft(motionEvent);
                        return true;
                    }
                    if (Math.abs(originX - curViewX) > viewWidth / 10
                            && motionEvent.getEventTime() - motionEvent.getDownTime() < 100
                    ) {
                        onSwipeLeft(motionEvent);
                        return true;
                    }

                    view.setX(view.getX() + (curX - lastX));
                    view.requestLayout();
                }

                lastX = curX;
                break;

            // A view that was dragged is put back at x = 0, not at originX, and a rightward drag
            // also restores the width from touch-down.
            case MotionEvent.ACTION_UP:
                if (swipingRight) {
                    view.setX(0);
                    swipingRight = false;
                }
                if (swipingLeft) {
                    view.setX(0);
                    view.getLayoutParams().width = viewWidth;
                    view.requestLayout();
                    swipingLeft = false;
                }
                // A release within 2 px of the touch-down point on both axes counts as a tap, even
                // after a drag back to the start.
                if (Math.abs(downX - curX) <= 2 && Math.abs(downY - curY) <= 2) {
                    onTap();
                }
                break;
        }
        // Returning true consumes every event, so this listener receives the rest of the gesture.
        return true;
    }

    public void onSwipeRight(MotionEvent event) {
        throw null;
    }

    public void onSwipeLeft(MotionEvent event) {
        throw null;
    }

    public void onTap() {
        throw null;
    }
}
