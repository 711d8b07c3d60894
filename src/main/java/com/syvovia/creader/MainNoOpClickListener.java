/*
 * Dialog click listener holding a MainActivity reference; its onClick body is empty, so pressing
 * does nothing.
 */
package com.syvovia.creader;

import android.content.DialogInterface;

class MainNoOpClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    MainNoOpClickListener(MainActivity context) {
        activity = context;
    }

    public void onClick(DialogInterface dialog, int which) {
    	
    }

}
