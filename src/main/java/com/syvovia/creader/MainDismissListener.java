/*
 * Dialog click listener holding a MainActivity reference that dismisses the dialog it belongs to
 * when pressed.
 */
package com.syvovia.creader;

import android.content.DialogInterface;

class MainDismissListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    MainDismissListener(MainActivity context) {
        activity = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    	dialog.dismiss();
    }

}
