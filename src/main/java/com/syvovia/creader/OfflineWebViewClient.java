/*
 * WebView client that drives a progress dialog from page-load events and shows a tap-to-reload
 * page when loading fails. Each link followed through shouldOverrideUrlLoading rebuilds errorPage
 * with that URL, so onReceivedError can show a page whose tap reloads the URL last requested.
 * pageFinished stops resource loads after the page has finished from reopening the dialog.
 */
package com.syvovia.creader;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class OfflineWebViewClient extends WebViewClient {
    
    final ProgressDialog progressDialog;
    final MainActivity activity;
	/**
	 * Empty until the first intercepted URL, so an error before any link is followed loads an
	 * empty page.
	 */
	String errorPage = "";
	boolean pageFinished = false;

    OfflineWebViewClient(MainActivity context, ProgressDialog pd) {
        activity= context;
        progressDialog = pd;
    }
    
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		pageFinished = false;
	}

	@Override
    public void onLoadResource(WebView view, String url) {
		// Without this check, resources fetched after onPageFinished would show the dialog again
		// with nothing left to dismiss it.
		if (!pageFinished)
			progressDialog.show();
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		pageFinished = true;
        progressDialog.dismiss();
    }
	
	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		progressDialog.show();
		// escape the url so it cannot break out of the script's string literal
		String safeUrl = String.valueOf(url).replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c");
		errorPage = "<style>table{font-family:arial;font-size: 24px;}*{-webkit-tap-highlight-color:rgba(0,0,0,0);}</style><script>function gt(){window.location = '"+safeUrl+"'}</script><table onclick='gt();' width='100%' style='height:100%;'><tr><td align='center' valign='center'>Connection Problem, Tap to reload</td></tr></table>";
		view.loadUrl(url);
        // Returning true stops the WebView from loading the URL itself; the explicit loadUrl above
        // loads it after errorPage has been built.
        return true;
    }
	
	 @Override
     public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		 progressDialog.dismiss();
		 view.stopLoading();
		 view.clearView();
		 // The asset base URL makes relative references in the error page resolve against the
		 // app's bundled images folder.
		 view.loadDataWithBaseURL("file:///android_asset/images/", errorPage, "text/html", "utf-8", null);
	 }

    
}
