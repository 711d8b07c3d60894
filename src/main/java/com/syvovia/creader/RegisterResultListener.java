package com.syvovia.creader;

import android.content.DialogInterface;

// Closes the registration result dialog and leaves the screen after a successful registration.
class RegisterResultListener implements DialogInterface.OnClickListener {
  RegisterResultListener(RegisterScreen owner, String message) {
    this.owner = owner;
    this.message = message;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
    if (message.equals("Success Register, Please ReLogin"))
      owner.finish();
  }

  final RegisterScreen owner;
  final String         message;
}
