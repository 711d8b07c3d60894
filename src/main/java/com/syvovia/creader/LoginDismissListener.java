/*
 * Dialog button listener for the login screen that dismisses the dialog it belongs to when its
 * button is pressed.
 */
package com.syvovia.creader;

import android.content.DialogInterface;

class LoginDismissListener implements DialogInterface.OnClickListener {
    final LoginScreen loginScreen;

    LoginDismissListener(LoginScreen loginScreen) {
        this.loginScreen = loginScreen;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
