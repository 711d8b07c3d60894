/*
 * Dialog click listener holding a MainActivity reference; pressing the button runs no action of
 * its own.
 */
package com.syvovia.creader;

import android.content.DialogInterface;

class MainDialogNoOpListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    MainDialogNoOpListener(MainActivity context) {
        activity = context;
    }

    public void onClick(DialogInterface dialog, int which) {
         /* No-Op */
    }

}
