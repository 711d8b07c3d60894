/*
 * Dialog click listener holding a MainActivity reference whose onClick does nothing when the
 * button is pressed.
 */
package com.syvovia.creader;

import android.content.DialogInterface;

class MainCancelListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    MainCancelListener(MainActivity context) {
        activity = context;
    }

    public void onClick(DialogInterface dialog, int which) {
    	
    }

}
