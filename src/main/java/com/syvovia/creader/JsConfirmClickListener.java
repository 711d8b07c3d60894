/*
 * Confirms the pending JavaScript dialog of the detail page when its button is clicked, so the
 * page stops waiting on it.
 */
package com.syvovia.creader;

import android.content.DialogInterface;
import android.webkit.JsResult;

// Confirms the JavaScript dialog result when clicked.
class JsConfirmClickListener implements DialogInterface.OnClickListener {
  JsConfirmClickListener(DetailChromeClient owner, JsResult result) {
    this.owner = owner;
    this.result = result;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // A WebView JsResult must be confirmed or cancelled before the page's script can continue.
    result.confirm();
  };

  final DetailChromeClient owner;
  final JsResult result;
}
