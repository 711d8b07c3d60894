/*
 * Handles the OK button of the LOADMORE alert dialog in StoreChromeClient by confirming the
 * JavaScript alert, so the page's script can continue.
 */
package com.syvovia.creader;

import android.content.DialogInterface;
import android.webkit.JsResult;

class LoadMoreOkListener implements DialogInterface.OnClickListener {
    final StoreChromeClient chrome;
    final JsResult jsResult;

    LoadMoreOkListener(StoreChromeClient chromeClient, JsResult result) {
        this.chrome = chromeClient;
        this.jsResult = result;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.jsResult.confirm();
    }
}
