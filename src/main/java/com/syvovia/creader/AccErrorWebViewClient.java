/*
 * WebViewClient for AccScreen that keeps each followed link inside the same WebView and shows a
 * progress dialog while a page loads. If loading fails, it swaps in a tap-to-reload page.
 * shouldOverrideUrlLoading builds that error page for the URL it is about to open, so
 * onReceivedError can show it later. pageFinished is reset when a page starts and set when it
 * finishes, so resource loads reopen the dialog only while a page is still loading.
 */
package com.syvovia.creader;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class AccErrorWebViewClient extends WebViewClient {
	final AccScreen screen;
	final ProgressDialog progressDialog;
	
	/**
	 * Stays empty until a link is followed, so an error on a page loaded any other way shows a
	 * blank page.
	 */
	String errorHtml = "";
	boolean pageFinished = false;
	
	AccErrorWebViewClient(AccScreen screen, ProgressDialog progressDialog) {
		this.screen = screen;
		this.progressDialog = progressDialog;
	}
	
   @Override
   public void onPageStarted(WebView view, String url, Bitmap favicon) {
   	pageFinished = false;
   }

   @Override
   public void onLoadResource(WebView view, String url) {
   	if (!pageFinished)
   		progressDialog.show();
   }
   
   @Override
   public void onPageFinished(WebView view, String url) {
   	pageFinished = true;
   	progressDialog.dismiss();
   	
   	ViewGroup.LayoutParams params = view.getLayoutParams();
       // Math.round returns a long, which is cast back to int; for example, a 1280-pixel display
       // gives 1280 / 1.75 = 731.43, so the view is 731 pixels tall.
       int newHeight = (int) Math.round(screen.getWindowManager().getDefaultDisplay().getHeight() / 1.75);
       params.height = newHeight;
       view.setLayoutParams(params);
   }
   
   @Override
   public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
   	progressDialog.dismiss();
   	view.stopLoading();
   	view.clearView();
       // The android_res base URL lets relative references in the error page resolve against the
       // app's drawable resources.
       view.loadDataWithBaseURL("file:///android_res/drawable/", errorHtml, "text/html", "utf-8", null);
   }
   
   @Override
   public boolean shouldOverrideUrlLoading(WebView view, String url) {
   	progressDialog.show();
   	// Backslashes are escaped first so the later escapes are not doubled, then single quotes, then
   	// '<', keeping the URL inside the quoted script string; for example, a'b becomes a\'b.
   	errorHtml = "<style>table{font-family:arial;font-size: 24px;}*{-webkit-tap-highlight-color:rgba(0,0,0,0);}</style>" + 
   				"<script>function gt(){window.location = '"+url.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c")+"'}</script>" + 
   				"<table onclick='gt();' width='100%' style='height:100%;'><tr><td align='center' valign='center'>"+ 
   				"Connection Problem, Tap to reload" + 
   				"</td></tr></table>";
		view.loadUrl(url);
		// Returning true tells the WebView the app handled the navigation, which loadUrl above
		// performs.
		return true;
	}
 }
