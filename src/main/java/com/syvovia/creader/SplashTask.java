/*
 * Shows a non-cancelable Initializing dialog, runs screen.loadData on a background thread, and
 * then dismisses the dialog, starts MainActivity and finishes the splash screen. The returned
 * string is always empty, and openMainActivity does not use it.
 */
package com.syvovia.creader;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

public class SplashTask extends AsyncTask<String, Void, String> {
	final SplashScreen screen;
	private String result = null;
	private String message = "";
	private Context context = null;
	private ProgressDialog progressDialog;
	
	public SplashTask(SplashScreen screen, Context context) {
		
		this.screen = screen;
		this.context = context;
	}
	
	@Override
	protected String doInBackground(String... params) {

		// Checked crypto and IO failures from loadData are caught and dropped, so MainActivity
		// opens whether or not loading succeeded.
		try {
			screen.loadData();
		} catch (NoSuchAlgorithmException e) {
		} catch (NoSuchPaddingException e) {
		} catch (InvalidKeyException e) {
		} catch (IOException e) {
		}
        result = "";
        return result;
    }

    protected void openMainActivity(String result) {
    	progressDialog.dismiss();
    	Intent intent = new Intent(screen.context, MainActivity.class);
    	screen.startActivity(intent);
    	// finish closes the splash activity, so back navigation from MainActivity does not return
    	// to it.
    	screen.finish();
    }

    @Override
    protected void onPostExecute(String result) {
    	openMainActivity(result);
    }

    @Override
    protected void onPreExecute() {
		progressDialog = ProgressDialog.show(context, "", "Initializing...", true);        
    }
}
