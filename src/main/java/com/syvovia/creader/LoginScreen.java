/*
 * Sends the typed username and password, together with the platform name and the device id, to a
 * LoginTask as a "LOGIN" request. The forgot dialog sends a "FORGOT" request with the typed
 * e-mail, and register opens RegisterScreen. The session comes from MainActivity's static field
 * when the screen is created.
 */
package com.syvovia.creader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

// Login with the store account; leads to registration and to the forgotten-password dialog.
public class LoginScreen extends Activity {
    Session session;
    Context context;
    AlertDialog forgotDialog;
    EditText usernameField, passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        session = MainActivity.session;
        setContentView(R.layout.login);
        usernameField = findViewById(R.id.username);
        passwordField = findViewById(R.id.password);
    }

    public void login(View button) {
        // The first array entry names the action for LoginTask; the password goes through as
        // typed, untrimmed.
        new LoginTask(this, this).execute(new String[] {"LOGIN", usernameField.getText().toString(),
            passwordField.getText().toString(), "android", MainActivity.deviceId});
    }

    public void register(View button) {
        startActivity(new Intent(this, RegisterScreen.class));
    }

    public void forgot(View button) {
        final EditText email = new EditText(this);
        email.setHint("E-mail");
        // Send gets a null listener here; its real listener is attached after show().
        forgotDialog = new AlertDialog.Builder(this).setTitle("Forgot Password").setView(email)
            .setPositiveButton("Send", null).setNegativeButton("Cancel", new LoginDismissListener(this)).create();
        forgotDialog.show();
        // getButton works only once the dialog is shown. A listener set on the button replaces the
        // automatic dismiss, so the dialog stays open after Send and can send again.
        forgotDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new LoginTask(LoginScreen.this, context).execute(new String[] {"FORGOT", email.getText().toString()});
            }
        });
    }

    void showAlert(String msg, String title) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
            .setPositiveButton(android.R.string.ok, new LoginDismissListener(this)).create().show();
    }
}
