/*
 * Handles JavaScript alerts from the book detail web view and routes each by its first
 * semicolon-separated field. download starts a CoverImageDownloader, closes the detail dialog and
 * shows a Downloading notice. share opens a text share chooser, and PREVIEW opens PreviewPage with
 * the book id in a new task. Anything else appears in a native dialog whose OK confirms the alert.
 */
package com.syvovia.creader;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

class DetailChromeClient extends WebChromeClient {
    final BookDetailTask host;

    DetailChromeClient(BookDetailTask task) {
        this.host = task;
    }

    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        String[] parts = message.split(";");
        if (parts[0].equals("download")) {
            // Confirming first lets the page's script resume before the download is set up.
            result.confirm();
            // Saved on the fragment so that later download failures can alert through this web
            // view.
            this.host.store.detailWebView = (MyWebView) view;
            String downloadUrl = "http://ebookstore.example/download/store/store_app.php?result=" + parts[1] + "&username=" + MainActivity.getUsername() + "&os=android";
            String coverUrl = this.host.store.imageUrl + "/big_" + this.host.store.imageFile;

            try {
                new CoverImageDownloader(this.host.store).execute(new String[]{coverUrl, downloadUrl, parts[1]});
                this.host.store.dialog.dismiss();
                // encodedSearch holds the book name URL-encoded and is decoded only for display;
                // UTF-8 is always supported, so the catch is not expected to run.
                new AlertDialog.Builder(this.host.store.context)
                        .setTitle("Downloading")
                        .setMessage("Start Downloading " + URLDecoder.decode(this.host.store.encodedSearch, "UTF-8"))
                        .setNegativeButton(android.R.string.ok, new DialogOwnerNoopListener(this))
                        .setCancelable(false)
                        .create()
                        .show();
            } catch (UnsupportedEncodingException e) {
            }
        } else if (parts[0].equals("share")) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, parts[1]);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Saya sedang membaca buku " + this.host.title);
            this.host.store.startActivity(Intent.createChooser(shareIntent, "Share"));
            result.confirm();
        } else if (parts[0].equals("PREVIEW")) {
            Intent previewIntent = new Intent(this.host.store.context, PreviewPage.class);
            previewIntent.putExtra("idbuku", parts[1]);
            previewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.host.store.startActivity(previewIntent);
            result.confirm();
        } else {
            if (parts[0].equals("gagal")) {
                // For gagal only the second field is shown; other messages are shown whole.
                message = parts[1];
            }

            new AlertDialog.Builder(this.host.store.context)
                    .setTitle(this.host.store.encodedSearch)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new JsConfirmClickListener(this, result))
                    .setCancelable(false)
                    .create()
                    .show();
        }

        // Returning true tells the WebView the alert is handled, so it shows no dialog of its own
        // and each branch must confirm result itself.
        return true;
    }
}
