/*
 * Shows the account of the first stored user, lets that user change the password, and embeds the
 * top-up page in a web view. onCreate reads the user row for the name and id, shows the stored
 * balance through refreshBalance, and ends by starting an AccountTask with "BALANCE" and the user
 * id. refreshBalance reads the table again on each call, so it shows whatever row is stored at
 * that moment. changePassword and showMessage build their dialogs on demand.
 */
package com.syvovia.creader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

// The account: user, balance and its time, change password, and the top-up page.
public class AccScreen extends Activity {
    /**
     * Starts empty and is set in onCreate from the first stored user; AccountTask gets it as its
     * second argument.
     */
    String userId = "";
    UserDao userDao;
    ProgressDialog progressDialog;
    AlertDialog dialog;
    Context context;
    TextView usernameField, balanceField, balanceTimeField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.acc);
        usernameField = findViewById(R.id.username);
        balanceField = findViewById(R.id.balance);
        balanceTimeField = findViewById(R.id.balanceTime);
        userDao = new UserDao(this);
        // The DAO is opened here and kept in a field, because refreshBalance queries it again
        // later.
        userDao.open();
        UserAccount user = (UserAccount) userDao.findAll().get(0);
        userId = user.getUserId();
        usernameField.setText(user.getUsername());
        refreshBalance();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Hide", new AccDialogNoOpListener(this));
        WebView topUp = findViewById(R.id.topUp);
        topUp.getSettings().setJavaScriptEnabled(true);
        // The client receives the progress dialog built just above, so that dialog must exist
        // before this line.
        topUp.setWebViewClient(new AccWebViewClient(this, progressDialog));
        topUp.loadUrl("http://store.example/buy/rmpiappsvcr/buy.php?username=" + user.getUsername());

        // Runs last, once the fields and the web view exist; until then the screen shows the
        // balance already stored.
        new AccountTask(this, this).execute("BALANCE", userId);
    }

    /** Shows the balance stored for the user. */
    void refreshBalance() {
        // Reads the first stored user again rather than keeping the one from onCreate, so each
        // call reflects the current row.
        UserAccount user = (UserAccount) userDao.findAll().get(0);
        balanceField.setText("Balance: " + user.getBalance());
        balanceTimeField.setText(user.getLastCheckBalance());
    }

    public void changePassword(View button) {
        View layout = LayoutInflater.from(this).inflate(R.layout.changepass, null);
        AlertDialog passDialog = new AlertDialog.Builder(this).setTitle("Change Password").setView(layout)
            .setPositiveButton("Change", new AccNoOpClickListener(this))
            .setNegativeButton("Cancel", new AccDismissDialogListener(this)).create();
        passDialog.show();
        // getButton returns the button only after show(). A listener set directly on the button
        // replaces the dialog's automatic dismiss, so the dialog stays open after Change is
        // tapped. ChangePasswordClickListener receives the dialog and the three fields.
        passDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ChangePasswordClickListener(this,
            layout.findViewById(R.id.oldPassword), layout.findViewById(R.id.newPassword),
            layout.findViewById(R.id.confirmPassword), passDialog));
    }

    void showMessage(String msg, String title) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
            .setPositiveButton(android.R.string.ok, new AccScreenDialogListener(this)).create().show();
    }
}
