/*
 * Close button of the book detail dialog: runs the page's ch(0) in the main WebView, the
 * counterpart of the ch(1) call made when the dialog opens.
 */
package com.syvovia.creader;

import android.content.DialogInterface;
import android.webkit.WebView;

class CloseDetailListener implements DialogInterface.OnClickListener {

    final JsDialogClient owner;
    final WebView webView;

    CloseDetailListener(JsDialogClient owner, WebView webView) {
        this.owner = owner;
        this.webView = webView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        webView.loadUrl("javascript:ch(0);");
    }
}
