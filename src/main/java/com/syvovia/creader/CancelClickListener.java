/*
 * Handles the OK button of StoreChromeClient's generic alert dialog by confirming the pending
 * JavaScript alert, so the page's script can continue.
 */
package com.syvovia.creader;

import android.content.DialogInterface;
import android.webkit.JsResult;

class CancelClickListener implements DialogInterface.OnClickListener {
    final StoreChromeClient chrome;
    final JsResult jsResult;

    CancelClickListener(StoreChromeClient chromeClient, JsResult result) {
        this.chrome = chromeClient;
        this.jsResult = result;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.jsResult.confirm();
    }
}
