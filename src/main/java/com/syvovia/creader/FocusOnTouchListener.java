/*
 * Touch listener that gives focus to the touched view on press and on release if it lacks focus,
 * and returns false so the view still handles the touch normally.
 */
package com.syvovia.creader;

import android.view.MotionEvent;
import android.view.View;

class FocusOnTouchListener implements View.OnTouchListener {
    final MainActivity activity;

    FocusOnTouchListener(MainActivity context) {
        activity = context;
    }

    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (!v.hasFocus()) {
                v.requestFocus(View.FOCUS_DOWN);
            }
            break;
        case MotionEvent.ACTION_UP:
            if (!v.hasFocus()) {
                v.requestFocus(View.FOCUS_DOWN);
            }
            break;
        }
        return false;
    }

}
