/*
 * Closes the detail dialog kept on the fragment when the dialog's close icon is tapped.
 */
package com.syvovia.creader;

import android.view.View;

class DismissDialogListener implements View.OnClickListener {
    final BookDetailTask parent;

    DismissDialogListener(BookDetailTask task) {
        this.parent = task;
    }

    public void onClick(View view) {
        this.parent.store.dialog.dismiss();
    }
}
