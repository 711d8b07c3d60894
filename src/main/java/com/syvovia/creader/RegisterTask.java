/*
 * Sends a registration form to the account server in the background and reports the outcome on the
 * register screen. onPreExecute shows a progress dialog that cannot be cancelled. doInBackground
 * posts user, pass and email through HttpRequest. The result handler then dismisses the dialog,
 * trims the reply and maps its code to a toast or a message. For some codes it also moves focus
 * and the soft keyboard to the field named by the code.
 */
package com.syvovia.creader;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

// AsyncTask that posts the register form (username/password/email) to the account server.
public class RegisterTask extends AsyncTask {

  final RegisterScreen owner;

  public RegisterTask(RegisterScreen screen, Context context) {
    super();
    owner = screen;
    result = null;
    status = "";
    this.context = context;
  }

  /**
   * params order is username, password, email; the reply is kept in the result field and also
   * returned.
   */
  protected String requestRegister(String[] params) {
    String url = "http://store.example/api/daftar/mobile/register.php";
    // The map keys are the form field names sent in the POST body.
    Map map = new HashMap();
    map.put("user", params[0]);
    map.put("pass", params[1]);
    map.put("email", params[2]);
    HttpRequest request = new HttpRequest(url, map, HttpMethod.POST);
    result = request.execute();
    return result;
  }

  @Override
  protected void onPreExecute() {
    progressDialog = ProgressDialog.show(context, "", "Loading...", true);

  }

  /**
   * The handler reads the result field rather than s; both hold the same reply, since
   * requestRegister returns what it stored.
   */
  protected void handleRegisterResult(String s) {
    progressDialog.dismiss();
    // The reply is trimmed so that, for example, "01\n" matches "01".
    if (result != null)
      result = result.trim();
    InputMethodManager imm = (InputMethodManager) owner.getSystemService(Context.INPUT_METHOD_SERVICE);
    // Both a null reply and a blank reply are reported as a short "Connection Failed" toast.
    if (result == null)
      Toast.makeText(context, "Connection Failed", Toast.LENGTH_SHORT).show();
    else if (result.trim().equals(""))
      Toast.makeText(context, "Connection Failed", Toast.LENGTH_SHORT).show();
    else if (result.equals("00"))
      owner.showMessage("Success Register, Please ReLogin",
          "Book Store Reader 3");
    else if (result.equals("01")) {
      // The taken username is selected, so typing replaces it at once.
      owner.showMessage("Username already exist", "Failed");
      owner.usernameField.selectAll();
      owner.usernameField.requestFocus();
      // SHOW_IMPLICIT asks for the soft keyboard on the field that was just focused.
      imm.showSoftInput(owner.usernameField, InputMethodManager.SHOW_IMPLICIT);
    } else if (result.equals("02")) {
      owner.showMessage("Username Min 6 Characters", "Failed");
      owner.usernameField.requestFocus();
      imm.showSoftInput(owner.usernameField, InputMethodManager.SHOW_IMPLICIT);
    } else if (result.equals("03")) {
      owner.showMessage("Wrong Email format", "Failed");
      owner.emailField.requestFocus();
      imm.showSoftInput(owner.emailField, InputMethodManager.SHOW_IMPLICIT);
    } else if (result.equals("04")) {
      owner.showMessage("Email already exist", "Failed");
      owner.emailField.selectAll();
      owner.emailField.requestFocus();
      imm.showSoftInput(owner.emailField, InputMethodManager.SHOW_IMPLICIT);
    } else {
      // Any other non-empty reply, such as "05", falls through to this generic error.
      owner.showMessage("Unknown Error", "Error");
    }
  }

  @Override
  protected Object doInBackground(Object[] params) {
    // execute must be called with a String[], because the raw parameter is cast back to that type.
    return requestRegister((String[]) params);
  }

  @Override
  protected void onPostExecute(Object obj) {
    handleRegisterResult((String) obj);
  }

  private Context         context;
  private ProgressDialog progressDialog;
  private String           result;
  private String           status;

}
