/*
 * Does nothing on click; BookDetailTask puts PurchaseButtonClickListener on the neutral button
 * after showing the dialog.
 */
package com.syvovia.creader;

import android.content.DialogInterface;

class NeutralClickListener implements DialogInterface.OnClickListener {
    final BookDetailTask parent;

    NeutralClickListener(BookDetailTask task) {
        this.parent = task;
    }

    public void onClick(DialogInterface dialog, int which) {
    }
}
