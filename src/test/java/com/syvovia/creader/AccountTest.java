/*
 * Robolectric tests of registration, login, forgotten passwords, balance and top-up, and password
 * changes, run against the StoreServer stub. The helpers open screens the way the app does, and
 * App.next builds each activity that the previous one started. Each action runs on a background
 * task whose answer appears as a new AlertDialog, and answer waits for that dialog on the main
 * looper. Each test registers its own username, because the accounts persist in the stub across
 * the tests of this class.
 */
package com.syvovia.creader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import storestub.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @BeforeClass
    public static void server() {
        // The stub runs before any test, because every helper below talks to it.
        StoreServer.start();
    }

    /** The main screen's Account entry, logged out. */
    static LoginScreen loginScreen() {
        MainActivity main = StoreTest.startOn(1);
        main.selectMenuItem(5);
        return App.next(main, LoginScreen.class);
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Waits for the next dialog the screen's task shows and returns its message. */
    static String answer(AlertDialog before) {
        // The new dialog must be a different object from before, already showing, and not a
        // ProgressDialog, so that a task's spinner is not taken for its answer. A null before
        // accepts any dialog that meets these conditions.
        App.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing()
            && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static String register(RegisterScreen screen, String user, String email) {
        type(screen, R.id.username, user);
        type(screen, R.id.password, "secret1");
        type(screen, R.id.email, email);
        // The current dialog is recorded so that each repeated registration on the same screen
        // waits for its own answer.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        screen.register(null);
        return answer(before);
    }

    static AccScreen login(LoginScreen login, String user, String password) {
        type(login, R.id.username, user);
        type(login, R.id.password, password);
        login.login(null);
        // The login screen finishes only on success, and by then it has started AccScreen.
        App.waitUntil(() -> login.isFinishing());
        return App.next(login, AccScreen.class);
    }

    static LoginScreen registered(String user, String email) {
        LoginScreen login = loginScreen();
        login.register(null);
        // The registration answer is ignored here. The login screen stays open beneath it, so it
        // can be used again.
        register(App.next(login, RegisterScreen.class), user, email);
        return login;
    }

    @Test
    public void registeringAnswersEachOfTheServersCodes() {
        LoginScreen login = loginScreen();
        login.register(null);
        RegisterScreen screen = App.next(login, RegisterScreen.class);
        assertEquals("Success Register, Please ReLogin", register(screen, "newreader", "new@reader.example"));
        // The OK button of the success dialog closes the register screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.waitUntil(screen::isFinishing);

        login.register(null);
        screen = App.next(login, RegisterScreen.class);
        assertEquals("Username already exist", register(screen, "newreader", "other@reader.example"));
        // "short" has 5 characters, which is one fewer than the minimum.
        assertEquals("Username Min 6 Characters", register(screen, "short", "short@reader.example"));
        assertEquals("Wrong Email format", register(screen, "mailless", "no-mail"));
        // This email differs from the first one only in letter case and is still refused, so the
        // stub compares emails regardless of case.
        assertEquals("Email already exist", register(screen, "otherreader", "NEW@reader.example"));
        // Refused registrations keep the screen open for another try.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void loggingInOpensTheAccountAndAWrongPasswordIsRefused() {
        LoginScreen login = registered("loginreader", "login@reader.example");
        type(login, R.id.username, "loginreader");
        type(login, R.id.password, "wrong-pass");
        login.login(null);
        // answer(null) waits for any dialog showing, and the check only requires the start of the
        // message to match.
        assertTrue(answer(null).startsWith("Username atau Password Salah"));
        // A refused login stores no user in the session.
        assertEquals("", MainActivity.getUsername());

        AccScreen account = login(login, "loginreader", "secret1");
        assertEquals("loginreader", MainActivity.getUsername());
        assertEquals("loginreader", account.usernameField.getText().toString());
    }

    @Test
    public void forgotPasswordAnswersKnownUnknownAndBlankEmails() {
        LoginScreen login = registered("forgotreader", "forgot@reader.example");
        login.forgot(null);
        AlertDialog forgot = login.forgotDialog;
        EditText email = App.find(forgot.getWindow().getDecorView(), EditText.class);
        email.setText("nobody@reader.example");
        forgot.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Email not found", answer(forgot));
        email.setText("");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        forgot.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Email cannot blank", answer(before));
        email.setText("forgot@reader.example");
        before = ShadowAlertDialog.getLatestAlertDialog();
        forgot.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("New password will sent to \"forgot@reader.example\"", answer(before));
        assertFalse(forgot.isShowing());
    }

    @Test
    public void theAccountShowsTheServersBalanceAndTheTopUpPage() throws Exception {
        LoginScreen login = registered("balancereader", "balance@reader.example");
        // The balance is set after registering and before login, so the account screen's fetch
        // reads 75000.
        StoreServer.start().setBalance("balancereader", "75000");
        AccScreen account = login(login, "balancereader", "secret1");
        // The balance arrives asynchronously, so the test polls for it instead of reading the
        // field once.
        App.waitUntil(() -> account.balanceField.getText().toString().equals("Balance: 75000"));
        assertFalse(account.balanceTimeField.getText().toString().isEmpty());
        WebView topUp = account.findViewById(R.id.topUp);
        assertEquals("http://store.example/buy/rmpiappsvcr/buy.php?username=balancereader", shadowOf(topUp).getLastLoadedUrl());

        WebViewClient client = shadowOf(topUp).getWebViewClient();
        // Drives the web client by hand: a resource loaded while the page is loading shows the
        // progress dialog.
        client.onPageStarted(topUp, shadowOf(topUp).getLastLoadedUrl(), null);
        client.onLoadResource(topUp, "http://store.example/buy/rmpiappsvcr/top.png");
        assertTrue(account.progressDialog.isShowing());
        client.onPageFinished(topUp, shadowOf(topUp).getLastLoadedUrl());
        // Once onPageFinished has run, a later resource must not show the dialog again.
        client.onLoadResource(topUp, "http://store.example/buy/rmpiappsvcr/late.png");
        assertFalse("a late resource shows no progress", account.progressDialog.isShowing());
        // The apostrophe and the plus sign check that the error page embeds the link so that it
        // reads back unchanged.
        String link = "http://store.example/buy/rmpiappsvcr/help.php?topic=what's+new";
        assertEquals(link, App.reloadAddress(topUp, link));
    }

    static String changePassword(AccScreen account, String old, String pass1, String pass2) {
        account.changePassword(null);
        // The change-password dialog is the latest dialog, and answer(dialog) then waits for the
        // reply that follows it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.oldPassword)).setText(old);
        ((EditText) dialog.findViewById(R.id.newPassword)).setText(pass1);
        ((EditText) dialog.findViewById(R.id.confirmPassword)).setText(pass2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return answer(dialog);
    }

    @Test
    public void changingThePasswordNeedsTheOldOneAndTwoEqualNewOnes() {
        AccScreen account = login(registered("passreader", "pass@reader.example"), "passreader", "secret1");
        // "new1" has only 4 characters. This first case expects the length check to run before the
        // match and old-password checks.
        assertEquals("Password Min 6 Characters", changePassword(account, "secret1", "new1", "new1"));
        assertEquals("New Password Not Match", changePassword(account, "secret1", "newpass1", "newpass2"));
        assertEquals("Wrong Old Password", changePassword(account, "wrongold", "newpass1", "newpass1"));
        // The three refused attempts left "secret1" unchanged, so it still works here.
        assertEquals("Success Change Password", changePassword(account, "secret1", "newpass1", "newpass1"));
    }
}
