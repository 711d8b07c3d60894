/*
 * Dialog click listener that keeps an AccScreen reference; its onClick does nothing, so the button
 * adds no action of its own.
 */
package com.syvovia.creader;

import android.content.DialogInterface;

class AccScreenDialogListener implements DialogInterface.OnClickListener {
    final AccScreen screen;

    AccScreenDialogListener(AccScreen screen) {
        this.screen = screen;
    }

    public void onClick(DialogInterface dialog, int which) {
       //do nothing
    }
}
