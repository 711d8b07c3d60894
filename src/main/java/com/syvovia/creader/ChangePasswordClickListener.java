/*
 * Reads the three password fields of the change-password dialog and checks them on the device
 * before anything is sent. Every field needs at least six characters, and the new password must
 * equal the confirmation. A failure shows an error through the account screen and starts no task.
 * When both checks pass, the dialog is handed to the screen and an AccountTask is run with the
 * change request.
 */
package com.syvovia.creader;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

// Validates and submits the change-password dialog.
class ChangePasswordClickListener implements View.OnClickListener {
  ChangePasswordClickListener(AccScreen screen, EditText oldPasswordField,
      EditText newPasswordField, EditText confirmPasswordField,
      AlertDialog dialog) {
    this.screen = screen;
    this.oldPasswordField = oldPasswordField;
    this.newPasswordField = newPasswordField;
    this.confirmPasswordField = confirmPasswordField;
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
    String oldPassword = oldPasswordField.getText().toString();
    String newPassword = newPasswordField.getText().toString();
    String confirmPassword = confirmPasswordField.getText().toString();
    // Length is counted in chars, so "abc12" (5) fails and "abc123" (6) passes; only the first
    // failing rule is reported.
    if ((oldPassword.length() < 6) || (newPassword.length() < 6)
        || (confirmPassword.length() < 6)) {
      screen.showMessage("Password Min 6 Characters", "Error");
    } else if (!newPassword.equals(confirmPassword)) {
      screen.showMessage("New Password Not Match", "Error");
    } else {
      // The dialog is stored on the screen before the task starts, so the screen side can reach it
      // once the request returns.
      screen.dialog = dialog;
      AccountTask task = new AccountTask(screen, screen.context);
      // Arguments in order: the action tag, the username from the screen's field, then the old,
      // new and confirm passwords.
      task.execute(new String[] { "CHANGEPASS",
          screen.usernameField.getText().toString(), oldPassword,
          newPassword, confirmPassword });
    }
  }

  final AccScreen screen;
  final EditText oldPasswordField;
  final EditText newPasswordField;
  final EditText confirmPasswordField;
  final AlertDialog dialog;
}
