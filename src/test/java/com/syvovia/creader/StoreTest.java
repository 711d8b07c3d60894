/*
 * Robolectric tests that drive MainActivity against the local store server and check the book
 * grid. The grid is read back as the HTML last loaded into the store fragment's content view.
 * startOn launches the app and waits for a complete page, then optionally clicks a drawer category
 * and waits again. Tests then act through menus, dialogs, touches and keys, and compare grid text,
 * titles or started intents.
 */
package com.syvovia.creader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import java.time.Duration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import storestub.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    @BeforeClass
    public static void server() {
        StoreServer.start();
    }

    static BookListFragment store(MainActivity main) {
        return (BookListFragment) main.getFragmentManager().findFragmentByTag("fr");
    }

    static String grid(MainActivity main) {
        BookListFragment store = store(main);
        // Any missing fragment, view or loaded page gives "", so the contains checks passed to
        // waitUntil keep polling instead of throwing.
        if (store == null || store.contentView == null || shadowOf(store.contentView).getLastLoadDataWithBaseURL() == null)
            return "";
        return shadowOf(store.contentView).getLastLoadDataWithBaseURL().data;
    }

    static MainActivity startOn(int category) {
        MainActivity main = App.start();
        App.waitUntil(() -> grid(main).contains("</html>"));
        // Position 1 is the category the app opens on, so only other positions need a click.
        if (category != 1) {
            main.categoryList.performItemClick(null, category, category);
            App.waitUntil(() -> grid(main).contains("</html>"));
        }
        return main;
    }

    @Test
    public void startLoadsTheServersCategoriesAndShowsTheSecond() {
        MainActivity main = startOn(1);
        assertEquals(1, main.categoryMode);
        assertEquals("Children", main.categoryList.getItemAtPosition(3));
        assertEquals("Science", main.title);
        // Each book in the grid is marked as "detail;;title;;id;;", so tests match on title and
        // id.
        assertTrue(grid(main).contains("detail;;Stars and Planets;;133;;"));
        assertTrue(grid(main).contains(">Free</div>"));
    }

    @Test
    public void withoutNetworkTheLocalCategoriesShow() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the app falls back to its local category array (categoryMode 0).
        shadowOf(manager).setActiveNetworkInfo(null);
        MainActivity main = App.start();
        // Only the fragment is awaited, because no grid content is checked offline.
        App.waitUntil(() -> store(main) != null);
        assertEquals(0, main.categoryMode);
        assertEquals("Science", main.title);
        assertEquals(main.getResources().getStringArray(R.array.local_categories).length, main.categoryList.getCount());
    }

    @Test
    public void aCategoryShowsItsBooksAndPricesAndScrollingLoadsTheNextPage() {
        MainActivity main = startOn(0);
        BookListFragment store = store(main);
        assertEquals("Novel", main.title);
        assertTrue(grid(main).contains("detail;;Rain Over Bandung;;102;;"));
        assertTrue(grid(main).contains(">Rp 25.000,-</div>"));
        assertFalse(grid(main).contains(";;131;;"));
        assertEquals(2, store.totalPages);
        // The detail is opened and dismissed before scrolling, so the next-page load is checked
        // after a detail view.
        DetailTest.openDetail(main, "The Salt Road", "101").dismiss(); // the next page is still the category's

        // A scroll to y 400 triggers the next page, so currentPage goes from 1 to 2 of totalPages
        // 2.
        store.contentView.scrollTo(0, 400);
        App.waitUntil(() -> store.currentPage == 2);
        assertTrue(shadowOf(store.contentView).getLastLoadedUrl().contains("big_132.png"));
    }

    @Test
    public void searchShowsOnlyMatchingTitlesAndBackRestoresTheGrid() {
        MainActivity main = startOn(0);
        String categoryGrid = grid(main);
        main.selectMenuItem(3);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.searchText)).setText("salt");
        dialog.findViewById(R.id.searchButton).performClick();
        // The old grid already contains "</html>", so the wait also requires a change from
        // categoryGrid.
        App.waitUntil(() -> grid(main).contains("</html>") && !grid(main).equals(categoryGrid));
        assertTrue(grid(main).contains(";;101;;"));
        assertFalse(grid(main).contains(";;102;;"));

        // The key must be consumed (true), and the grid must return to the exact category HTML.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(categoryGrid, grid(main));
    }

    @Test
    public void syncListsTheUsersBooks() {
        MainActivity main = startOn(1);
        // The login is saved on the shared session and book 105 is marked paid before the sync
        // menu, so only 105 is listed.
        MainActivity.session.saveLogin("7001", "syncreader", "SYNC");
        StoreServer.start().markPaid("syncreader", "105");
        main.selectMenuItem(2);
        App.waitUntil(() -> grid(main).contains("</html>"));
        assertEquals("sync", main.title);
        assertTrue(grid(main).contains(";;105;;"));
        assertFalse(grid(main).contains(";;101;;"));
    }

    static void touch(View view, int action, float x, long time) {
        // The arguments are downTime 0, the given eventTime, action, x, y fixed at 40 and no meta
        // state, so only horizontal motion varies.
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, 40, 0));
    }

    @Test
    public void theBannerTurnsOnAFlingAndATapOpensItsMarketLink() {
        MainActivity main = startOn(1);
        long t = SystemClock.uptimeMillis();
        // Moving from x 300 to 100 within 20 ms is a leftward fling, which advances the flipper
        // from child 0 to 1.
        touch(main.bannerFlipper, MotionEvent.ACTION_DOWN, 300, t);
        touch(main.bannerFlipper, MotionEvent.ACTION_MOVE, 200, t + 10);
        touch(main.bannerFlipper, MotionEvent.ACTION_UP, 100, t + 20);
        assertEquals(1, main.bannerFlipper.getDisplayedChild());

        t = SystemClock.uptimeMillis();
        touch(main.bannerFlipper, MotionEvent.ACTION_DOWN, 100, t);
        touch(main.bannerFlipper, MotionEvent.ACTION_UP, 100, t + 10);
        // A tap without movement is handled later on the main looper, so 500 ms are idled before
        // reading the started intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("market://details?id=com.example.app2", shadowOf(main).getNextStartedActivity().getDataString());
    }

    /** Lets a drawer slide to its end, frame by frame, as the display draws it. */
    static void slide(MainActivity main) {
        // 40 frames of 20 ms give 800 ms of looper time; computeScroll advances the drawer's slide
        // on each frame.
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            main.drawerLayout.computeScroll();
        }
    }

    @Test
    public void theDrawersSetTheirTitles() {
        MainActivity main = startOn(1);
        // Home opens the category drawer and hides the main panel. A category click then closes it
        // and shows that category's name.
        shadowOf(main).clickMenuItem(android.R.id.home);
        slide(main);
        assertEquals("Kategori", main.getActionBar().getTitle());
        assertEquals(View.GONE, main.mainPanel.getVisibility());
        main.categoryList.performItemClick(null, 2, 2);
        slide(main);
        assertEquals("History", main.getActionBar().getTitle());
        assertEquals(View.VISIBLE, main.mainPanel.getVisibility());

        shadowOf(main).clickMenuItem(R.id.menu_list);
        slide(main);
        assertEquals("Menu", main.getActionBar().getTitle());
    }

    @Test
    public void theTopUpPageLoadsForTheUserAndItsAlertsShow() {
        MainActivity main = startOn(1);
        MainActivity.session.saveLogin("7002", "topupreader", "TOPUP");
        main.selectMenuItem(6);
        // Item 6 shows a dialog whose WebView loads the buy page with the logged-in username.
        WebView page = App.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), WebView.class);
        assertEquals("http://store.example/buy/rmpiappsvcr/buy.php?username=topupreader", shadowOf(page).getLastLoadedUrl());
        // The alert text is split at ';', and the part after it becomes the message of a "Top-Up"
        // dialog.
        shadowOf(page).getWebChromeClient().onJsAlert(page, "", "gagal;Top-up failed", null);
        assertEquals("Top-up failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("Top-Up", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
