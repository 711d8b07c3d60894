/*
 * Handles page navigation for the fragment's WebView. It loads every link in place and, after a
 * load error, shows a tap-to-reload page pointing at the most recently requested URL.
 */
package com.syvovia.creader;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class FragmentWebViewClient extends WebViewClient {
	String errorPage = "";
	final BookListFragment fragment;
	
	FragmentWebViewClient(BookListFragment owner){
		fragment = owner;
	}

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	// Escapes the URL for a single-quoted script string; writing < as \x3c keeps the URL from
    	// ending the script element.
    	errorPage = "<style>table{font-family:arial;font-size: 24px;}*{-webkit-tap-highlight-color:rgba(0,0,0,0);}</style><script>function gt(){window.location = '" + url.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c") + "'}</script><table onclick='gt();' width='100%' style='height:100%;'><tr><td align='center' valign='center'>Connection Problem, Tap to reload</td></tr></table>";
        view.loadUrl(url);
        return true;
    }
    
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
    	view.stopLoading();
		view.clearView();
		// Loaded with the asset base URL so the error page resolves like the other fragment pages.
		view.loadDataWithBaseURL("file:///android_asset/images/", errorPage, "text/html", "utf-8", null);
    }

    @Override
    public void onLoadResource(WebView view, String url){
        
    }

    @Override
    public void onPageFinished(WebView view, String url) {
	    
    }
}
