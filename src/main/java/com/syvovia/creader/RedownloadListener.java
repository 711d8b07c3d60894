package com.syvovia.creader;

import android.content.DialogInterface;
import android.webkit.JsResult;

class RedownloadListener implements DialogInterface.OnClickListener {

    final JsDialogClient owner;
    final JsResult result;
    final String path;

    RedownloadListener(JsDialogClient owner, JsResult jsResult, String path) {
        this.owner = owner;
        this.result = jsResult;
        this.path = path;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        result.confirm();
        owner.lib.downloadBook(this.path);
        owner.lib.showStore();
    }
}
