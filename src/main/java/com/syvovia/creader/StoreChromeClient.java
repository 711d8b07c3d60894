/*
 * Handles JavaScript alerts from the store list web view and splits each message on a double
 * semicolon. A detail message records the chosen book id and detail URL on the fragment and starts
 * a BookDetailTask. LOADMORE and all other messages open native dialogs whose buttons confirm the
 * alert.
 */
package com.syvovia.creader;

import android.app.AlertDialog;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class StoreChromeClient extends WebChromeClient {
    final BookListFragment store;

    StoreChromeClient(BookListFragment fragment) {
        this.store = fragment;
    }

    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        String[] parts = message.split(";;");
        if (parts[0].equals("LOADMORE")) {
            new AlertDialog.Builder(this.store.context)
                    .setTitle("jduul")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new LoadMoreOkListener(this, result))
                    .setCancelable(false)
                    .create()
                    .show();
        } else if (parts[0].equals("detail")) {
            result.confirm();
            // For detail, the second field is the title and the third the book id; detail;;T;;42
            // sets bookCode to 42 and titles the dialog T.
            this.store.bookCode = parts[2];
            this.store.detailUrl = "http://ebookstore.example/xml/ebookdetail.php?kodereseller=RI&os=android&username=" + MainActivity.getUsername() + "&deviceid=" + MainActivity.deviceId + "&idebook=" + parts[2];
            new BookDetailTask(this.store).execute(new String[]{this.store.detailUrl, parts[1]});
        } else {
            if (parts[0].equals("gagal")) {
                message = parts[1];
            }

            // Other messages use the first field as the title and the second as the text; all
            // three buttons only confirm the alert.
            new AlertDialog.Builder(this.store.context)
                    .setTitle(parts[0])
                    .setMessage(parts[1])
                    .setPositiveButton("Detail", new DetailClickListener(this, result))
                    .setNegativeButton(android.R.string.ok, new CancelClickListener(this, result))
                    .setNeutralButton("Buy", new BuyClickListener(this, result))
                    .setCancelable(false)
                    .create()
                    .show();
        }

        // Returning true stops the WebView from showing its own alert.
        return true;
    }
}
