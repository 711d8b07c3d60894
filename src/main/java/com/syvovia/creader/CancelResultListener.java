/*
 * Negative button of the still-downloading dialog: cancels the pending JsResult and changes
 * nothing else, so the ebook record keeps its status.
 */
package com.syvovia.creader;

import android.content.DialogInterface;
import android.webkit.JsResult;

class CancelResultListener implements DialogInterface.OnClickListener {

    final JsDialogClient owner;
    final JsResult result;

    CancelResultListener(JsDialogClient owner, JsResult jsResult) {
        this.owner = owner;
        this.result = jsResult;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        result.cancel();
    }
}
