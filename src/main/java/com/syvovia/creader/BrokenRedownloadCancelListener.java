/*
 * Negative button of the broken-file dialog: cancels the pending JsResult, so the page's alert
 * call returns and no new download starts.
 */
package com.syvovia.creader;

import android.content.DialogInterface;
import android.webkit.JsResult;

class BrokenRedownloadCancelListener implements DialogInterface.OnClickListener {

    final JsDialogClient owner;
    final JsResult result;

    BrokenRedownloadCancelListener(JsDialogClient owner, JsResult jsResult) {
        this.owner = owner;
        this.result = jsResult;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        result.cancel();
    }
}
