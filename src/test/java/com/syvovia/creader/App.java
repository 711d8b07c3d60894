package com.syvovia.creader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.view.View;
import android.view.ViewGroup;
import java.util.function.BooleanSupplier;
import org.json.JSONException;
import org.json.JSONTokener;
import org.robolectric.Robolectric;

// Test helper: starts the app as the launcher does and waits for its background work.
final class App {
    private App() {}

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    static void waitUntil(BooleanSupplier condition) {
        // The deadline is 20 s; the 20 ms sleep gives background threads time between idles.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs everything posted to the main looper so far.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** The activity that the given one started last, created and resumed. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(intent + " is not " + type, intent != null && intent.getComponent().getClassName().equals(type.getName()));
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The first view of that type under root. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root))
            return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    /** What a web view hands its chrome client with an alert. */
    static JsResult jsResult() {
        // A result whose confirm and cancel do nothing.
        return new JsResult(result -> { });
    }

    /** Follows url in view through its client, fails the load, and reads the address that the error page's tap reloads. */
    static String reloadAddress(WebView view, String url) throws JSONException {
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.shouldOverrideUrlLoading(view, url);
        client.onReceivedError(view, -2, "net::ERR_CONNECTION_RESET", url);
        String page = shadowOf(view).getLastLoadDataWithBaseURL().data;
        // 18 is the length of "window.location = ". The value after it must be a JSON-quoted
        // string; nextValue reads only that string.
        return (String) new JSONTokener(page.substring(page.indexOf("window.location = ") + 18)).nextValue();
    }

    /** From the launcher to the store's main screen. */
    static MainActivity start() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The splash finishes once it has started MainActivity.
        waitUntil(() -> splash.isFinishing());
        return next(splash, MainActivity.class);
    }
}
