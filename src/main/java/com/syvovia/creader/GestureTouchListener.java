/*
 * Passes each touch event to the gesture detector and inverts its answer: it returns false when
 * the detector handled the event and true when it did not, so unhandled touches are consumed.
 */
package com.syvovia.creader;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class GestureTouchListener implements View.OnTouchListener {
    final GestureDetector detector;
    final MainActivity activity;

    GestureTouchListener(MainActivity context, GestureDetector gestureDetector) {
        activity = context;
        detector = gestureDetector;
    }

    public boolean onTouch(View v, MotionEvent event) {
        if (detector.onTouchEvent(event)) {
            return false;
        }
        else {
            return true;
        }
    }

}
