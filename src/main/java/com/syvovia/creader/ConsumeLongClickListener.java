/*
 * Long-click listener that returns true for every long press, which consumes it so no further
 * long-click handling or context menu follows.
 */
package com.syvovia.creader;

import android.view.View;

class ConsumeLongClickListener implements View.OnLongClickListener {
    final MainActivity activity;

    ConsumeLongClickListener(MainActivity context) {
        activity = context;
    }

    @Override
    public boolean onLongClick(View v) {
        return true;
    }

}
