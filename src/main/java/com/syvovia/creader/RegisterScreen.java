/*
 * Collects a username, a password and an email, and hands them to RegisterTask in that order. The
 * task reports back through showMessage, and that dialog's OK button goes to
 * RegisterResultListener with the message.
 */
package com.syvovia.creader;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

// Registers a new store account.
public class RegisterScreen extends Activity {
    EditText usernameField, passwordField, emailField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        usernameField = findViewById(R.id.username);
        passwordField = findViewById(R.id.password);
        emailField = findViewById(R.id.email);
    }

    /**
     * The button's click handler; the view argument is unused, so tests pass null.
     */
    public void register(View button) {
        new RegisterTask(this, this).execute(new String[] {usernameField.getText().toString(),
            passwordField.getText().toString(), emailField.getText().toString()});
    }

    void showMessage(String msg, String title) {
        // Not cancelable, so the only way out of the dialog is OK and its listener.
        new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
            .setPositiveButton(android.R.string.ok, new RegisterResultListener(this, msg)).setCancelable(false).create().show();
    }
}
