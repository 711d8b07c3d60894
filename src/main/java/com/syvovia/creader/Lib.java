/*
 * Lists the books stored for this device as an HTML page in a web view, opens a finished book in
 * Reader, downloads a book again, and posts download notifications. Taps in the page do not
 * navigate: they call alert with "OPEN;" or "DETAIL;" and the book id, and those alerts reach the
 * chrome client set in onCreate. onCreate builds the shelf first. When the activity is started
 * with a "kodebuku" extra whose book has status "11", it then opens that book straight away.
 * downloadBook and showNotification both build intents that carry that extra, so a tapped
 * notification returns here.
 */
package com.syvovia.creader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.net.URLEncoder;
import java.util.ArrayList;

// The bookshelf: the downloaded books as HTML in a web view; a book opens in the Reader.
public class Lib extends Activity {
    static int screenHeight;
    /**
     * Shared prefix for the shelf page's base URL and for the path handed to Reader.
     */
    static String dataDir = "";
    static Context appContext;

    Context context;
    /**
     * Holds the html field of the book opened from the intent, which openBook treats as a file
     * name under dataDir.
     */
    String lastBook = "";
    RangeSettings rangeSettings;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        appContext = this;
        rangeSettings = new RangeSettings(this);
        webView = new WebView(this);
        setupWebView(webView);
        webView.setWebChromeClient(new JsDialogClient(this));
        setContentView(webView);
        setTitle("Bookshelf");
        showShelf();
        String bookId = getIntent().getStringExtra("kodebuku");
        if (bookId != null && !bookId.equals("")) {
            EbookDao dao = new EbookDao(this);
            dao.open();
            Ebook ebook = dao.findByEbookId(bookId);
            dao.close();
            // Only status "11" opens the book. showShelf lists that status as Ready, just like any
            // other status that is not "10" or "12".
            if (ebook != null && ebook.getStatus().equals("11")) {
                lastBook = ebook.getHtml();
                openBook(lastBook);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // There is a single entry, so onOptionsItemSelected does not check which item was picked.
        menu.add("Page range");
        return true;
    }

    /** Asks for the reader's page range; SettingsSaveListener stores it. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        EditText first = new EditText(this), second = new EditText(this);
        first.setHint("First page");
        second.setHint("Last page");
        first.setInputType(InputType.TYPE_CLASS_NUMBER);
        second.setInputType(InputType.TYPE_CLASS_NUMBER);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(first);
        layout.addView(second);
        // The flag is set before the dialog shows. SettingsSaveListener receives both fields so it
        // can store what was typed.
        rangeSettings.setPrompting(true);
        new AlertDialog.Builder(this).setTitle("Page range").setView(layout)
            .setPositiveButton(android.R.string.ok, new SettingsSaveListener(this, first, second)).create().show();
        return true;
    }

    boolean unzip(String filePath, String fileName) {
        return BookListFragment.unzip(filePath, fileName);
    }

    String readFile(String filePath) {
        return BookListFragment.readFile(filePath);
    }

    void setupWebView(WebView view) {
        view.getSettings().setJavaScriptEnabled(true);
        view.setOnLongClickListener(new LongClickBlocker(this));
    }

    /** Shows the shelf from the database. */
    void showShelf() {
        // The ch function sets the whole page to 0.3 opacity when called with 1, and back to 1 for
        // any other value.
        StringBuilder html = new StringBuilder("<html><script>function ch(a){document.body.style.opacity = a == 1 ? 0.3 : 1;}</script><body>");
        EbookDao dao = new EbookDao(this);
        dao.open();
        ArrayList books = dao.findByDeviceId(MainActivity.deviceId);
        dao.close();
        // A null result shows the no-books line; an empty list adds no rows, leaving the page
        // blank.
        if (books == null)
            html.append("<p>No books yet.</p>");
        else
            for (Object item : books) {
                Ebook book = (Ebook) item;
                // Status "10" shows Downloading, "12" shows Broken, and any other value shows
                // Ready.
                String status = book.getStatus().equals("10") ? "Downloading" : book.getStatus().equals("12") ? "Broken" : "Ready";
                // The image tap posts OPEN;<id> and the Detail link posts DETAIL;<id> through
                // alert, so the receiver tells the two apart by the prefix before the semicolon.
                html.append("<table width='100%'><tr><td width='25%'><img width='100%' src='" + TextUtils.htmlEncode(book.getThumbPath())
                    + "' onclick=\"alert('OPEN;" + book.getEbookId() + "');\"/></td><td>" + TextUtils.htmlEncode(book.getTitle())
                    + "<br/>" + status + "<br/><a href=\"javascript:alert('DETAIL;" + book.getEbookId() + "');\">Detail</a></td></tr></table>");
            }
        webView.loadDataWithBaseURL("file://" + dataDir, html.append("</body></html>").toString(), "text/html", "utf-8", null);
    }

    /** Opens the book file (from the download's index) in the Reader. */
    void openBook(String fileName) {
        // fileName is joined to dataDir with no separator added, so a relative name needs dataDir
        // to end with one.
        startActivity(new Intent(this, Reader.class).putExtra("file", dataDir + fileName));
    }

    /** Downloads the book again with its stored download code. */
    void downloadBook(String ebookId) {
        EbookDao dao = new EbookDao(this);
        dao.open();
        Ebook ebook = dao.findByEbookId(ebookId);
        // Status "10" and an empty html field are written before the download starts, so the shelf
        // shows Downloading and no longer points at the old entry file.
        ebook.setStatus("10");
        ebook.setHtml("");
        dao.updateEbook(ebook);
        dao.close();
        String url = "http://ebookstore.example/download/store/store_app.php?result=" + ebook.getDownloadCode()
            + "&username=" + MainActivity.getUsername() + "&os=android";
        // The book id serves as both the notification id and the PendingIntent request code, so it
        // must parse as an int. FLAG_UPDATE_CURRENT keeps one pending intent per book and
        // refreshes its extra.
        int id = Integer.parseInt(ebookId);
        PendingIntent intent = PendingIntent.getActivity(this, id, new Intent(this, Lib.class).putExtra("kodebuku", ebookId),
            PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(ebook.getTitle()).setContentText("Download in progress").setOngoing(true).setSmallIcon(R.drawable.icon);
        // The download runs on a plain thread. The file name is the URL-encoded title plus ".aeb",
        // and the task receives the same builder, manager, id and intent.
        new Thread(new DownloadTask2(this, url, URLEncoder.encode(ebook.getTitle()) + ".aeb", builder,
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE), id, intent, ebook.getTitle())).start();
    }

    void showNotification(int id, String title, String text, int mode, String bookId) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Mode 1 cancels the notification with this id first and makes the new one auto-cancel
        // when tapped; any other mode posts over it without auto-cancel.
        if (mode == 1)
            manager.cancel(id);
        Intent intent = new Intent(this, Lib.class).putExtra("kodebuku", bookId);
        manager.notify(id, new NotificationCompat.Builder(this).setContentTitle(title).setContentText(text).setSmallIcon(R.drawable.icon).setAutoCancel(mode == 1)
            .setContentIntent(PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT))
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).build());
    }
}
