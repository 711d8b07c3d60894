/*
 * Does nothing on click; BookDetailTask puts CouponDialogClickListener on the negative button
 * after showing the dialog.
 */
package com.syvovia.creader;

import android.content.DialogInterface;

class NegativeClickListener implements DialogInterface.OnClickListener {
    final BookDetailTask parent;

    NegativeClickListener(BookDetailTask task) {
        this.parent = task;
    }

    public void onClick(DialogInterface dialog, int which) {
    }
}
