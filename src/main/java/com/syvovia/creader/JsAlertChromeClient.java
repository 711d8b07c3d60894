/*
 * Intercepts JavaScript alert() calls from the web view and reads the message as
 * semicolon-separated parts. The "download" and "refresh" commands are confirmed without any
 * dialog. Any other message is shown in a non-cancelable native dialog whose OK button confirms
 * the JsResult.
 */
package com.syvovia.creader;

import android.app.AlertDialog;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class JsAlertChromeClient extends WebChromeClient {
    final MainActivity activity;

    JsAlertChromeClient(MainActivity context) {
        activity = context;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        String[] parts = message.split(";");
        String messageReturn = message;
        
        if(parts[0].equals("download")){
        	result.confirm();
        }else if(parts[0].equals("refresh")){
        	result.confirm();
        }else{
	        // For this prefix only the second part is shown, e.g. "gagal;Timeout" displays
	        // "Timeout".
	        if (parts[0].equals("gagal")) {
	            messageReturn = parts[1];
	        }
	        
	        
	        new AlertDialog.Builder(activity.context).setTitle(activity.alertTitle).setMessage(messageReturn)
	            .setPositiveButton(android.R.string.ok,
	                               new JsResultConfirmListener(this, result))
	            .setCancelable(false).create().show();
        }

        // Returning true tells the WebView the alert is handled here, so it does not show its own
        // dialog.
        return true;
    }

}
