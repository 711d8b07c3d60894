/*
 * Runs one account request over HTTP POST on a background thread and applies the reply on the UI
 * thread. The first argument picks the action, which decides both the target and the posted
 * fields. A cancelable Loading dialog is shown in onPreExecute and dismissed by
 * handleAccountResult. A balance reply is stored in the newest user row and shown on the screen; a
 * password reply is turned into a message.
 */
package com.syvovia.creader;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AccountTask extends AsyncTask<String, Void, String> {	
	final AccScreen screen;
	private String result = null;
	private String action = "";
	private Context context = null;
	private ProgressDialog progressDialog;
	
	public AccountTask(AccScreen screen, Context context) {
		
		this.screen = screen;
		this.context = context;
	}
	
	@Override
	protected String doInBackground(String... args) {
        action = args[0];
        String url = "";
        
        Map<String, String> params = new HashMap<String, String>();
        
		// Argument positions depend on the action: BALANCE reads args[1], and CHANGEPASS reads
		// args[1] through args[4].
		if(action.equals("BALANCE")){
			url = "http://bookstore.example/api/saldo/mobile/";
			params.put("iduser", args[1]);
		}else if(action.equals("CHANGEPASS")){
			url = "http://bookstore.example/api/changepassword/mobile/";
			params.put("username", args[1]);
			params.put("oldpass", args[2]);
			params.put("pass1", args[3]);
			params.put("pass2", args[4]);
		}
        
        HttpRequest request = new HttpRequest(url, params, HttpMethod.POST);
        result = request.execute();
        return result;
    }

    protected void handleAccountResult(String result) {
    	progressDialog.dismiss();
    	
    	// Null and whitespace-only replies both count as a failed connection; HttpRequest returns
    	// an empty string when the request fails.
    	if (result == null) {    	
    		Toast.makeText(context, "Connection Failed", Toast.LENGTH_SHORT).show();
    	} else if(result.trim().equals("")) {
    		Toast.makeText(context, "Connection Failed", Toast.LENGTH_SHORT).show();
    	} else if(action.equals("BALANCE")){
			// Needs at least one stored user; findAll sorts by _id descending, so index 0 is the
			// most recently inserted row.
			UserAccount user = (UserAccount) screen.userDao.findAll().get(0);
			user.setUserId(screen.userId);
			user.setBalance(result.trim());
			user.setLastCheckBalance(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			// updateUser saves only the balance and the last-check time, matched by the row id
			// read from the database.
			screen.userDao.updateUser(user);
			
			screen.refreshBalance();
		}else if(action.equals("CHANGEPASS")){
			// HttpRequest ends the body with a newline, so the reply is trimmed first; only 00
			// counts as success, and any other text is reported as a wrong old password.
			if(result.trim().equals("00")){
				screen.progressDialog.dismiss();
				screen.showMessage("Success Change Password", "Bookstore");
			}else{
				screen.showMessage("Wrong Old Password", "Error");
			}
		}
    }

    @Override
    protected void onPostExecute(String result) {
    	handleAccountResult(result);
    }

    @Override
    protected void onPreExecute() {
		// The final true makes the dialog cancelable.
		progressDialog = ProgressDialog.show(context, "", "Loading...", true, true);
    }
}
