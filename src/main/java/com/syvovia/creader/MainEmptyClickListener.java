/*
 * Dialog click listener holding a MainActivity reference whose onClick does nothing when the
 * button is pressed.
 */
package com.syvovia.creader;

import android.content.DialogInterface;

class MainEmptyClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    MainEmptyClickListener(MainActivity context) {
        activity = context;
    }

    public void onClick(DialogInterface dialog, int which) {
     
    }

}
