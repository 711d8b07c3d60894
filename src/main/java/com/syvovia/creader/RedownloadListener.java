/*
 * OK button of the broken-file dialog: confirms the pending alert result, asks Lib to download the
 * same ebook again, then returns to the shelf view.
 */
package com.syvovia.creader;

import android.content.DialogInterface;
import android.webkit.JsResult;

class RedownloadListener implements DialogInterface.OnClickListener {

    final JsDialogClient owner;
    final JsResult result;
    final String ebookId;

    RedownloadListener(JsDialogClient owner, JsResult jsResult, String ebookId) {
        this.owner = owner;
        this.result = jsResult;
        this.ebookId = ebookId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        result.confirm();
        owner.lib.downloadBook(this.ebookId);
        owner.lib.showShelf();
    }
}
