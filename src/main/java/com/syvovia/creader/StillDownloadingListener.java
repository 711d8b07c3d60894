/*
 * OK button of the still-downloading dialog: confirms the alert result, marks the ebook record
 * broken, and returns to the shelf.
 */
package com.syvovia.creader;

import android.content.DialogInterface;
import android.webkit.JsResult;

class StillDownloadingListener implements DialogInterface.OnClickListener {

    final JsDialogClient owner;
    final JsResult result;
    final String ebookId;

    StillDownloadingListener(JsDialogClient owner, JsResult jsResult, String ebookId) {
        this.owner = owner;
        this.result = jsResult;
        this.ebookId = ebookId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        result.confirm();
        EbookDao ebookDao = new EbookDao(owner.lib.context);
        ebookDao.open();
        // The record gets status "12" with empty html, so a later OPEN on this ebook brings up the
        // redownload prompt instead of the book.
        Ebook ebook = new Ebook();
        ebook.setEbookId(this.ebookId);
        ebook.setHtml("");
        ebook.setStatus("12");
        ebookDao.updateEbook(ebook);
        ebookDao.close();
        owner.lib.showShelf();
    }
}
