/*
 * Robolectric tests of the Lib shelf against a stub store server started once for the class. Each
 * test downloads book 101 as a fresh user through DetailTest's helpers, opens the shelf from the
 * main menu, and then drives the shelf's WebView by handing its WebChromeClient the alert strings
 * its links raise, such as OPEN;101. Each dialog button click is followed by idling the main
 * looper, so results land before the assertions read the shelf HTML, the stored book status,
 * started intents or shared preferences.
 */
package com.syvovia.creader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import storestub.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class LibTest {
    @BeforeClass
    public static void server() {
        StoreServer.start();
    }

    /** Downloads book 101 through the store, then opens the shelf from the menu. */
    static Lib shelfWithBook(String user) {
        MainActivity main = DetailTest.startAs(user);
        DetailTest.openDetail(main, "The Salt Road", "101").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Waits for status 11, which the shelf then shows as Ready; menu item 1 opens the shelf.
        DetailTest.waitForStatus(main, "101", "11");
        main.selectMenuItem(1);
        return App.next(main, Lib.class);
    }

    static String shelf(Lib lib) {
        // The shelf page is loaded with loadDataWithBaseURL, so the latest data string is its
        // whole HTML, which the assertions search as text.
        return shadowOf(lib.webView).getLastLoadDataWithBaseURL().data;
    }

    static void alert(Lib lib, String message) {
        // Calls onJsAlert directly, as the page's script would, so shelf actions fire without
        // running any JavaScript.
        shadowOf(lib.webView).getWebChromeClient().onJsAlert(lib.webView, "", message, App.jsResult());
    }

    static void setStatus(Context context, String id, String status) {
        // Writes a status straight through the DAO, so a test can put the book in a state without
        // a real download; the DAO is opened before the lookup and closed after the update.
        EbookDao dao = new EbookDao(context);
        dao.open();
        Ebook ebook = dao.findByEbookId(id);
        ebook.setStatus(status);
        dao.updateEbook(ebook);
        dao.close();
    }

    static void ok() {
        // Idling the main looper runs work posted by the click before the caller asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theShelfListsTheBooksAndShowsTheirDetail() {
        Lib lib = shelfWithBook("shelfreader");
        assertTrue(shelf(lib).contains("The Salt Road<br/>Ready"));
        assertTrue(shelf(lib).contains("src='big_101.png'"));
        assertTrue(shelf(lib).contains("alert('OPEN;101');") && shelf(lib).contains("alert('DETAIL;101');"));
        assertTrue(shelf(lib).contains("function ch(a)"));

        // Opening the detail runs javascript:ch(1) on the shelf page, and the detail's negative
        // button later runs ch(0).
        alert(lib, "DETAIL;101");
        assertEquals("javascript:ch(1);", shadowOf(lib.webView).getLastLoadedUrl());
        AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The Salt Road", shadowOf(detail).getTitle());
        WebView page = App.find(detail.getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Ayu Lestari"));
        detail.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:ch(0);", shadowOf(lib.webView).getLastLoadedUrl());
    }

    @Test
    public void aDownloadingBookCanBeCancelledAndABrokenOneDownloadsAgain() {
        Lib lib = shelfWithBook("againreader");
        // With status 10, OPEN asks to cancel the download; confirming stores 12, which the shelf
        // shows as Broken.
        setStatus(lib, "101", "10");
        alert(lib, "OPEN;101");
        assertEquals("File is Still Downloading, Cancel Download?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ok();
        assertEquals("12", DetailTest.book(lib, "101").getStatus());
        assertTrue(shelf(lib).contains("The Salt Road<br/>Broken"));

        alert(lib, "OPEN;101");
        assertEquals("File is Broken, ReDownload?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ok();
        // Confirming the redownload starts a new transfer, so the test waits for status 11 again
        // before checking the stored file name.
        DetailTest.waitForStatus(lib, "101", "11");
        assertEquals("book_101.pdf", DetailTest.book(lib, "101").getHtml());
    }

    @Test
    public void aReadyBookOpensInTheReaderFromTheShelfAndFromItsNotification() {
        Lib lib = shelfWithBook("openreader");
        alert(lib, "OPEN;101");
        Intent reader = shadowOf(lib).getNextStartedActivity();
        assertEquals(Reader.class.getName(), reader.getComponent().getClassName());
        assertEquals(Lib.dataDir + "book_101.pdf", reader.getStringExtra("file"));

        // A kodebuku extra on the launch intent makes Lib start the reader during setup, with no
        // tap on the shelf.
        Lib fromNotification = Robolectric.buildActivity(Lib.class, new Intent(lib, Lib.class).putExtra("kodebuku", "101")).setup().get();
        assertEquals(Lib.dataDir + "book_101.pdf", shadowOf(fromNotification).getNextStartedActivity().getStringExtra("file"));
    }

    @Test
    public void thePageRangePromptStoresBothPages() {
        Lib lib = shelfWithBook("rangereader");
        shadowOf(lib).clickMenuItem(0);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(lib.rangeSettings.prompting);
        EditText first = App.find(prompt.getWindow().getDecorView(), EditText.class);
        first.setText("2");
        ((EditText) ((android.view.ViewGroup) first.getParent()).getChildAt(1)).setText("3");
        ok();
        assertFalse(lib.rangeSettings.prompting);
        assertEquals("2", lib.getSharedPreferences("reader", Context.MODE_PRIVATE).getString("first", ""));
        assertEquals("3", lib.getSharedPreferences("reader", Context.MODE_PRIVATE).getString("second", ""));
    }
}
