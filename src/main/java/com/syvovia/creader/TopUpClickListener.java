/*
 * Does nothing on click; BookDetailTask puts DetailToggleClickListener on the positive button
 * after showing the dialog.
 */
package com.syvovia.creader;

import android.content.DialogInterface;

class TopUpClickListener implements DialogInterface.OnClickListener {
    final BookDetailTask parent;

    TopUpClickListener(BookDetailTask task) {
        this.parent = task;
    }

    public void onClick(DialogInterface dialog, int which) {
    }
}
