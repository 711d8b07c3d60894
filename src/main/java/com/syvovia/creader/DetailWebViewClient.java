/*
 * Follows page loads in the detail dialog's web view. A loading dialog shows while a page loads,
 * and the view is resized when loading ends. A load error swaps the page for a tap-to-retry screen
 * that points at the last link followed.
 */
package com.syvovia.creader;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class DetailWebViewClient extends WebViewClient {
    final BookDetailTask host;
    final ProgressDialog progressDialog;
    /**
     * Retry page built when a link is followed; it stays empty until then.
     */
    String errorHtml = "";
    boolean pageFinished = false;

    DetailWebViewClient(BookDetailTask task, ProgressDialog dialog) {
        this.host = task;
        this.progressDialog = dialog;
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        this.pageFinished = false;
    }

    public void onLoadResource(WebView view, String url) {
        // Once onPageFinished has run, further resource loads no longer reopen the loading dialog.
        if (!this.pageFinished)
            this.progressDialog.show();
    }

    public void onPageFinished(WebView view, String url) {
        this.pageFinished = true;
        this.progressDialog.dismiss();
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Height is screenHeight divided by 1.75 and rounded; 1920 gives 1097.
        layoutParams.height = (int) Math.round(MainActivity.screenHeight / 1.75);
        view.setLayoutParams(layoutParams);
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        this.progressDialog.dismiss();
        view.stopLoading();
        view.clearView();
        view.loadDataWithBaseURL("file:///android_asset/images/", this.errorHtml, "text/html", "utf-8", null);
    }

    /**
     * Returning true keeps links inside this web view; backslashes, single quotes and < in the URL
     * are escaped before it goes into the retry script.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        this.progressDialog.show();
        // page shown on load failure; tapping it retries this url
        this.errorHtml = "<style>table{font-family:arial;font-size: 24px;}*{-webkit-tap-highlight-color:rgba(0,0,0,0);}</style><script>function gt(){window.location = '" + url.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c") + "'}</script><table onclick='gt();' width='100%' style='height:100%;'>" + "<tr><td align='center' valign='center'>Connection Problem, Tap to reload</td></tr></table>";
        view.loadUrl(url);
        return true;
    }
}
