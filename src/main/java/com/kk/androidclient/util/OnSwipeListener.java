package com.kk.androidclient.util;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns a fling into a swipe direction and hands it to onSwipe, which subclasses override.
 */
public class OnSwipeListener extends GestureDetector.SimpleOnGestureListener {

    public enum Direction {
        up,
        down,
        left,
        right
    }

    /**
     * Claims the gesture at its start, so the view that forwards its touches here also gets the
     * rest of them and the fling can be seen.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The first event can be missing on newer platforms.
        if (e1 == null || e2 == null) {
            // False leaves the fling unconsumed.
            return false;
        }

        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();

        // Screen y grows downwards, so a finger moving up gives a negative dy.
        Direction direction;
        // A tie goes vertical: dx 50 and dy -50 give up, and no movement at all, dx 0 and dy 0,
        // also gives up.
        if (Math.abs(dx) > Math.abs(dy)) {
            direction = dx > 0 ? Direction.right : Direction.left;
        } else {
            direction = dy > 0 ? Direction.down : Direction.up;
        }

        return onSwipe(direction);
    }

    /**
     * By default no direction is handled and the fling is left unconsumed.
     */
    public boolean onSwipe(Direction direction) {
        return false;
    }
}
