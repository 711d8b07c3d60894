/*
 * Drives a progress dialog and an error page for the preview web view. The dialog is shown while
 * the owner's loadState is 0. The first page that finishes sets loadState to 1 and dismisses the
 * dialog. Clicked links load in the same view, and each one rebuilds errorPage, so a failed load
 * shows a tap-to-reload page for the last link followed.
 */
package com.syvovia.creader;

import android.app.ProgressDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Preview WebView client controlling the loading indicator and the connection error page.
class PreviewWebViewClient extends WebViewClient {
  PreviewWebViewClient(PreviewPage owner, ProgressDialog progressDialog) {
    super();
    // The error page is empty until the first intercepted link, so an error before that shows a
    // blank page.
    this.errorPage = "";
    this.owner = owner;
    this.progressDialog = progressDialog;
  }

  @Override
  public void onLoadResource(WebView view, String url) {
    if (owner.loadState == 0)
      progressDialog.show();
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    // Nothing here sets loadState back to 0, so once any page finishes, later resource loads and
    // link clicks do not show the dialog.
    owner.loadState = 1;
    progressDialog.dismiss();
  }

  @Override
  public void onReceivedError(WebView view, int errorCode, String description,
      String failingUrl) {
    progressDialog.dismiss();
    // Loading stops and the view is cleared before the error html is loaded, so the failed content
    // is not left visible.
    view.stopLoading();
    view.clearView();
    view.loadDataWithBaseURL("file:///android_asset/images/", this.errorPage,
        "text/html", "utf-8", null);
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    if (owner.loadState == 0)
      progressDialog.show();
    view.loadUrl(url);
    // Backslashes are escaped first so the backslashes added for quotes are not doubled; "<"
    // becomes \x3c. Example: it's becomes it\'s inside the JavaScript string.
    errorPage = "<style>table{font-family:arial;font-size: 24px;}*{-webkit-tap-highlight-color:rgba(0,0,0,0);}</style><script>function gt(){window.location = '"
        + url.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c")
        + "'}</script><table onclick='gt();' width='100%' style='height:100%;'><tr><td align='center' valign='center'>Connection Problem, Tap to reload</td></tr></table>";
    // Returning true tells the WebView the app has handled the URL, because loadUrl was already
    // called above.
    return true;
  }

  final PreviewPage      owner;
  String                 errorPage;
  final ProgressDialog   progressDialog;
}
