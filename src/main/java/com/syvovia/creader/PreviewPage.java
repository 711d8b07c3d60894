/*
 * Loads the store's preview page for the book id in the "idbuku" extra into a full-screen web view
 * titled Preview, with a loading dialog handed to the web view client.
 */
package com.syvovia.creader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.webkit.WebView;

// The store's preview page of a book (extra "idbuku").
public class PreviewPage extends Activity {
    int loadState = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        webView.setWebViewClient(new PreviewWebViewClient(this, progressDialog));
        webView.setOnLongClickListener(new PreviewLongClickListener(this));
        setContentView(webView);
        setTitle("Preview");
        // If the extra is missing, string concatenation puts the text "null" into the query.
        webView.loadUrl("http://ebookstore.example/preview/preview.php?idebook=" + getIntent().getStringExtra("idbuku"));
    }
}
