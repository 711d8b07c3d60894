/*
 * Background task that posts either a login or a forgot-password request and reports the reply on
 * the login screen. The first parameter picks the action and decides which later parameters are
 * read. doInBackground sends the request; onPostExecute then uses the stored action and response
 * to show a toast, save the login and open AccScreen, or show an alert. A progress dialog is shown
 * in onPreExecute and dismissed when the result arrives.
 */
package com.syvovia.creader;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class LoginTask extends AsyncTask {
	
	private ProgressDialog progressDialog;
    private String response = null;
    /**
     * Set by sendRequest on the worker thread and read by showResult afterwards, so one task
     * instance serves one action.
     */
    private String action = "";
    final LoginScreen screen;
    /**
     * Kept from a FORGOT request so the success message can quote the address.
     */
    String email = "";
    
	private Context context;
	 
    public LoginTask(LoginScreen screen, Context context) {
        this.screen = screen;
        this.context = context;
    }
	
	/**
	 * Expects LOGIN with user, password, os and hwd at indexes 1 to 4, or FORGOT with the email at
	 * index 1; any other action leaves both the link and the map empty.
	 */
	protected String sendRequest(String... params){
		
		Map<String, String> nv = new HashMap<String, String>();
        String link = "";
        
        action = params[0];   
        
        if(action.equals("LOGIN")){
        	link = "http://bookshelf.example/api/login/mobile/";
        	nv.put("user", params[1]);
    		nv.put("pass", params[2]);
    		nv.put("os", params[3]);
    		nv.put("hwd", params[4]);
        }else if(action.equals("FORGOT")){
        	link = "http://bookshelf.example/api/forgotpassword/mobile/";
        	nv.put("email", params[1]);
        	email = params[1];
        }
		
        HttpRequest req = new HttpRequest(link, nv, HttpMethod.POST);
        response = req.execute();

        return response;
    }
	
	protected void showResult(String data) {
		progressDialog.dismiss();
        
        // A null response and a blank response are both reported as a connection failure in a
        // toast.
        if (response == null) {
        	Toast.makeText(context, "Connection Failed", Toast.LENGTH_SHORT)
    		.show();
        }else if(response.trim().equals("")){
        	Toast.makeText(context, "Connection Failed", Toast.LENGTH_SHORT)
    		.show();
        }else{
        	if(action.equals("LOGIN")){
            	// A success reply is split on ';': "okeh;a;b;c" saves a, then c, then "B"
            	// (upper-cased), so it needs at least four parts.
            	String[] parts = response.trim().split(";");
            	
            	if(parts[0].equals("okeh")){		
            		screen.session.saveLogin(parts[1], parts[3], parts[2].toUpperCase() );
            		Intent intent = new Intent(screen.context, AccScreen.class);
            		screen.startActivity(intent);
            		// Finishing the login screen takes it off the back stack, so Back from
            		// AccScreen does not return to it.
            		screen.finish();
            	}else{
            		screen.showAlert("Username atau Password Salah "+response, "Bookshelf Reader 3");
            	}
            }else if(action.equals("FORGOT")){
            	// Reply code 00 means success; 01 and 02 each have their own message, and any
            	// other reply is reported as unknown.
            	if(response.trim().equals("00")){
            		screen.forgotDialog.dismiss();
            		screen.showAlert("New password will sent to \""+email+"\"", "Bookshelf");
            	}else{
            		if(response.trim().equals("01")){
            			screen.showAlert("Email cannot blank", "Failed");
            		}else if(response.trim().equals("02")){
            			screen.showAlert("Email not found", "Failed");
            		}else{
            			screen.showAlert("Unknown Error", "Failed");
            		}
            	}
            }
        }
    }
	@Override
	protected Object doInBackground(Object... params) {
		return sendRequest((String[]) params);
	}
	@Override
	protected void onPostExecute(Object result) {
		showResult((String) result);
	}
	
	@Override
    protected void onPreExecute() {
        // Indeterminate spinner shown on the UI thread before the request starts; showResult
        // dismisses it.
        progressDialog = ProgressDialog.show(context, "", "Loading...", true);
    }
}
