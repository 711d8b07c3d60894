/*
 * Launcher screen that posts SplashStartRunnable once onCreate has set the layout. loadData fills
 * static fields in MainActivity and Lib, namely the storage path, the device id and the screen
 * height, and opens the Session that later screens read.
 */
package com.syvovia.creader;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

// The launcher: shows the icon while SplashTask prepares the app, then opens the store.
public class SplashScreen extends Activity {
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.splash);
        // Posting defers the start work until after onCreate returns, so the splash layout can be
        // shown first.
        new Handler().post(new SplashStartRunnable(this));
    }

    /** Prepares what the app reads at start: the storage folder, the device id and the screen height. */
    void loadData() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IOException {
        File storage = getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, so the app's
        // internal files folder is used instead.
        if (storage == null)
            storage = getFilesDir();
        if (!storage.isDirectory() && !storage.mkdirs())
            throw new IOException("no storage folder");
        // Ends with a separator so that callers can append a file name directly, as in storagePath
        // + "book_101.pdf".
        MainActivity.storagePath = storage.getAbsolutePath() + File.separator;
        Lib.dataDir = MainActivity.storagePath;
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        MainActivity.deviceId = androidId == null ? "" : androidId;
        MainActivity.screenHeight = getResources().getDisplayMetrics().heightPixels;
        Lib.screenHeight = MainActivity.screenHeight;
        // Uses the application context, so the session does not hold on to this activity.
        MainActivity.session = new Session(getApplicationContext());
    }
}
