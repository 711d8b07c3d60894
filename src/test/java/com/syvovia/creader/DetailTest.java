/*
 * Robolectric tests of the store's book-detail dialog against the StoreServer stub. openDetail
 * feeds the grid's JavaScript alert to the store fragment's chrome client, and the tests then
 * press the dialog's buttons or feed it further alerts: login, download, buy, coupon, top-up,
 * preview and share. Results are read back from EbookDao records, the shadow NotificationManager,
 * the files in the storage folder, and the URLs or data last loaded into the web views. Downloads
 * run on background threads, so every check of their outcome polls through App.waitUntil.
 */
package com.syvovia.creader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONException;
import org.json.JSONTokener;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import storestub.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {
    @BeforeClass
    public static void server() {
        StoreServer.start();
    }

    /** Taps a book of the grid the way its page does, and waits for the detail dialog. */
    static AlertDialog openDetail(MainActivity main, String title, String id) {
        BookListFragment store = StoreTest.store(main);
        AlertDialog before = store.dialog;
        // The message uses the same "detail;;title;;id;;" form that a grid cell's onclick alerts,
        // as tapMessage reads it.
        shadowOf(store.contentView).getWebChromeClient().onJsAlert(store.contentView, "", "detail;;" + title + ";;" + id + ";;", App.jsResult());
        // store.dialog may still hold an earlier dialog, so the wait requires a new one that is
        // showing.
        App.waitUntil(() -> store.dialog != null && store.dialog != before && store.dialog.isShowing());
        return store.dialog;
    }

    static MainActivity startAs(String user) {
        MainActivity main = StoreTest.startOn(0);
        if (user != null)
            MainActivity.session.saveLogin("1", user, user.toUpperCase());
        return main;
    }

    static String page(AlertDialog dialog) {
        // The detail page HTML, taken from the last loadDataWithBaseURL call on the dialog's web
        // view.
        return shadowOf((MyWebView) dialog.findViewById(R.id.webDetails)).getLastLoadDataWithBaseURL().data;
    }

    static Ebook book(Context context, String id) {
        // Each call opens a fresh DAO and closes it, so a poll sees rows written by the download
        // thread.
        EbookDao dao = new EbookDao(context);
        dao.open();
        Ebook book = dao.findByEbookId(id);
        dao.close();
        return book;
    }

    static void waitForStatus(Context context, String id, String status) {
        App.waitUntil(() -> book(context, id) != null && book(context, id).getStatus().equals(status));
    }

    static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Waits until notification id reads text: the download thread posts it just after the status. */
    static Notification notification(Context context, int id, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the book id; for example, book 101 posts notification 101.
        App.waitUntil(() -> shadowOf(manager).getNotification(id) != null && text(shadowOf(manager).getNotification(id)).equals(text));
        return shadowOf(manager).getNotification(id);
    }

    @Test
    public void theDetailShowsTheBookAndAsksToLogInWhenLoggedOut() {
        MainActivity main = startAs(null);
        AlertDialog dialog = openDetail(main, "Rain Over Bandung", "102");
        assertTrue(page(dialog).contains("Dimas Pratama"));
        assertTrue(page(dialog).contains("PUSTAKA SENJA"));
        assertTrue(page(dialog).contains("NOVEL"));
        assertTrue(page(dialog).contains("Rp 25.000,-"));
        assertTrue(page(dialog).contains("Two students meet in a rainy city"));
        assertEquals("LOGIN", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());

        // Logged out, the neutral button leads to the login screen.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(LoginScreen.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFreeBookDownloadsIntoTheShelf() {
        MainActivity main = startAs("freereader");
        AlertDialog dialog = openDetail(main, "The Salt Road", "101");
        Button action = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("DOWNLOAD", action.getText());
        action.performClick();
        waitForStatus(main, "101", "11");

        Ebook ebook = book(main, "101");
        // The record keeps the downloaded PDF's file name, which lies in the storage folder.
        assertEquals("book_101.pdf", ebook.getHtml());
        assertTrue(new File(MainActivity.storagePath + "book_101.pdf").length() > 0);
        assertTrue(new File(MainActivity.storagePath + "big_101.png").length() > 0);
        // The download leaves neither of these two files behind in the storage folder.
        assertTrue(!new File(MainActivity.storagePath + "568240452").exists() && !new File(MainActivity.storagePath + "readme.txt").exists());
        Notification done = notification(main, 101, "Download complete");
        // Tapping the notification opens Lib with the book id in the "kodebuku" extra.
        Intent shelf = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(Lib.class.getName(), shelf.getComponent().getClassName());
        assertEquals("101", shelf.getStringExtra("kodebuku"));

        // Once the book is stored, the same button offers reading it.
        assertEquals("Read", openDetail(main, "The Salt Road", "101").getButton(AlertDialog.BUTTON_NEUTRAL).getText());
    }

    /** A detail web view that, as a device's does, refuses calls from other threads than the main one. */
    static MyWebView mainThreadOnly(Context context) {
        // Anonymous subclass whose loadUrl throws off the main thread, so a UI call made from a
        // download thread fails the wait below instead of passing.
        return new MyWebView(context, null) {
            @Override
            public void loadUrl(String url) {
                if (Looper.myLooper() != Looper.getMainLooper())
                    throw new IllegalStateException("A WebView method was called on thread " + Thread.currentThread().getName());
                super.loadUrl(url);
            }
        };
    }

    @Test
    public void aFailedDownloadLeavesTheBookBrokenAndAFailedCoverIsReported() {
        MainActivity main = startAs("brokenreader");
        AlertDialog dialog = openDetail(main, "The Salt Road", "101");
        MyWebView page = mainThreadOnly(main);
        // The alert goes to the dialog's chrome client, but the view passed in is the
        // main-thread-only one, so the app's reply is loaded into it.
        shadowOf((MyWebView) dialog.findViewById(R.id.webDetails)).getWebChromeClient().onJsAlert(page, "", "download;unknowntoken", App.jsResult());
        waitForStatus(main, "101", "12");
        notification(main, 101, "Error Downloading The Salt Road");
        // The failure alert arrives as a javascript: URL, and the test only sees it if the load
        // ran on the main thread.
        App.waitUntil(() -> shadowOf(page).getLastLoadedUrl() != null && shadowOf(page).getLastLoadedUrl().startsWith("javascript:alert('"));

        dialog = openDetail(main, "Garden of Small Things", "104");
        // Replaces the cover name that the download fetches, so the book file can arrive while its
        // cover fails.
        StoreTest.store(main).imageFile = "missing.png"; // a cover that the server does not have
        MyWebView noCover = mainThreadOnly(main);
        shadowOf((MyWebView) dialog.findViewById(R.id.webDetails)).getWebChromeClient().onJsAlert(noCover, "", "download;unknowntoken", App.jsResult());
        App.waitUntil(() -> "javascript:alert('Download Failed');".equals(shadowOf(noCover).getLastLoadedUrl()));
    }

    /** What tapping book id in the grid alerts: its onclick attribute read as a browser reads it. */
    static String tapMessage(String grid, String id) throws JSONException {
        // Captures the argument of alert from each single-quoted onclick attribute in the grid
        // HTML.
        Matcher onclick = Pattern.compile("onclick='javascript:alert\\(([^']*)\\);'").matcher(grid);
        while (onclick.find()) {
            // Html.fromHtml undoes the attribute's entities as a browser would, and JSONTokener
            // then reads the resulting JavaScript string literal.
            String message = (String) new JSONTokener(Html.fromHtml(onclick.group(1), Html.FROM_HTML_MODE_LEGACY).toString()).nextValue();
            if (message.contains(";;" + id + ";;"))
                return message;
        }
        return null;
    }

    @Test
    public void aTitleWithQuotesOpensItsDetailWhoseTextsShowAsWritten() throws Exception {
        MainActivity main = StoreTest.startOn(3);
        // The apostrophe and the double quotes in the title must survive both levels of escaping.
        assertEquals("detail;;Rani's \"Lucky\" Kite;;141;;", tapMessage(StoreTest.grid(main), "141"));
        AlertDialog dialog = openDetail(main, "Rani's \"Lucky\" Kite", "141");
        assertEquals("Rani's \"Lucky\" Kite", shadowOf(dialog).getTitle());
        // The dialog title keeps the raw quotes, while the description's angle brackets arrive
        // escaped in the page.
        assertTrue(page(dialog).contains("Rani paints &lt;LUCKY&gt; on her kite"));
    }

    @Test
    public void buyingAnswersUnpaidUntilTheBookIsPaid() {
        MainActivity main = startAs("buyreader");
        AlertDialog dialog = openDetail(main, "Rain Over Bandung", "102");
        assertEquals("COUPON", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        Button buy = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("BUY", buy.getText());
        buy.performClick();
        // BUY loads the store's payment page for this book and user in the same web view, and the
        // button turns into Back.
        assertTrue(shadowOf((MyWebView) dialog.findViewById(R.id.webDetails)).getLastLoadedUrl()
            .startsWith("http://store.example/buy/rmpibuycontent/buy.php?idebook=102&username=buyreader"));
        assertEquals("Back", buy.getText());
        // Buying alone stores no book record.
        assertNull(book(main, "102"));

        StoreServer.start().markPaid("buyreader", "102");
        // After the stub marks the book paid, pressing Back and reopening the detail offers
        // DOWNLOAD.
        buy.performClick();
        dialog = openDetail(main, "Rain Over Bandung", "102");
        assertEquals("DOWNLOAD", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitForStatus(main, "102", "11");
    }

    static void enterCoupon(String code) {
        AlertDialog coupon = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) coupon.findViewById(R.id.couponValue)).setText(code);
        coupon.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aCouponDownloadsTheBookOnlyWhenTheStoreKnowsIt() {
        MainActivity main = startAs("couponreader");
        AlertDialog dialog = openDetail(main, "The Last Ferry", "103");
        MyWebView page = (MyWebView) dialog.findViewById(R.id.webDetails);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        enterCoupon("nope");
        // An unknown coupon ends with the page's "Download Failed" alert and no book record.
        App.waitUntil(() -> "javascript:alert('Download Failed');".equals(shadowOf(page).getLastLoadedUrl()));
        assertNull(book(main, "103"));

        StoreServer.start().addCoupon("FERRY1", "103");
        dialog = openDetail(main, "The Last Ferry", "103");
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The lowercase code redeems the stored "FERRY1", so the stub matches coupons regardless
        // of case.
        enterCoupon("ferry1");
        waitForStatus(main, "103", "11");
    }

    @Test
    public void theMenusCouponRedeemsForTheOpenBook() {
        MainActivity main = startAs("menucoupon");
        StoreServer.start().addCoupon("MENU7", "107");
        // The detail is dismissed at once, yet menu item 4 still redeems the coupon for book 107,
        // the one opened last.
        openDetail(main, "The Rice Field Summer", "107").dismiss();
        main.selectMenuItem(4);
        enterCoupon("menu7");
        waitForStatus(main, "107", "11");
    }

    @Test
    public void topUpTogglesWithTheDetailAndPreviewAndShareOpenAndErrorPagesReloadTheirLink() throws Exception {
        MainActivity main = startAs("togglereader");
        AlertDialog dialog = openDetail(main, "The Salt Road", "101");
        MyWebView page = (MyWebView) dialog.findViewById(R.id.webDetails);
        Button toggle = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The positive button alternates between the top-up page (label "Detail") and the book
        // detail (label "TOP-UP").
        toggle.performClick();
        assertEquals("http://store.example/buy/rmpiappsvcr/buy.php?username=togglereader", shadowOf(page).getLastLoadedUrl());
        assertEquals("Detail", toggle.getText());
        toggle.performClick();
        assertTrue(page(dialog).contains("Ayu Lestari"));
        assertEquals("TOP-UP", toggle.getText());

        // The detail page carries the alert that opens the preview, and the test then sends that
        // same message.
        assertTrue(page(dialog).contains("alert(\"PREVIEW;101;\")"));
        shadowOf(page).getWebChromeClient().onJsAlert(page, "", "PREVIEW;101;", App.jsResult());
        PreviewPage preview = App.next(main, PreviewPage.class);
        WebView previewView = App.find(preview.getWindow().getDecorView(), WebView.class);
        assertEquals("http://ebookstore.example/preview/preview.php?idebook=101", shadowOf(previewView).getLastLoadedUrl());
        String link = "http://ebookstore.example/detailebook-the-kite-maker's-daughter.rpp";
        // The apostrophe in the link must read back unchanged from both the preview's error page
        // and the detail's error page.
        assertEquals(link, App.reloadAddress(previewView, link));
        assertEquals(link, App.reloadAddress(page, link));

        // A share alert opens a chooser whose inner intent carries the link as its text.
        shadowOf(page).getWebChromeClient().onJsAlert(page, "", "share;http://ebookstore.example/b/101;", App.jsResult());
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("http://ebookstore.example/b/101", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }
}
