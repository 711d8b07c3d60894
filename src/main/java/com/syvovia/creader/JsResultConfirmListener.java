/*
 * Dialog button listener that confirms the pending JavaScript alert result when pressed, which
 * lets the page's alert() call return.
 */
package com.syvovia.creader;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsResultConfirmListener implements DialogInterface.OnClickListener {
    final JsResult result;
    final JsAlertChromeClient chromeClient;

    JsResultConfirmListener(JsAlertChromeClient chromeClient,
        JsResult result) {
        this.chromeClient = chromeClient;
        this.result = result;
    }

    public void onClick(DialogInterface dialog, int which) {
        result.confirm();
    }

}
