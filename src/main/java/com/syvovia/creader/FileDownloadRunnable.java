/*
 * Downloads a book archive into local storage while updating a progress notification. It then
 * unpacks the archive, reads a file with a fixed name to find the book file, deletes leftovers,
 * and marks the ebook record status "11" with the book file in html. The notification id is also
 * used as the ebook id. On a malformed URL or any I/O error, the record becomes status "12" with
 * empty html, an alert is posted to the detail web view and an error notification is shown.
 */
package com.syvovia.creader;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class FileDownloadRunnable implements Runnable {
    final NotificationCompat.Builder builder;
    final String fileName;
    final NotificationManager notificationManager;
    final int notificationId;
    final PendingIntent pendingIntent;
    final BookListFragment store;
    final String title;
    final String url;

    FileDownloadRunnable(BookListFragment fragment, String downloadUrl, String name, NotificationCompat.Builder notificationBuilder, NotificationManager manager, int id, PendingIntent intent, String bookTitle) {
        this.store = fragment;
        this.url = downloadUrl;
        this.fileName = name;
        this.builder = notificationBuilder;
        this.notificationManager = manager;
        this.notificationId = id;
        this.pendingIntent = intent;
        this.title = bookTitle;
    }

    /**
     * Blocks on network and file I/O, so it has to run off the UI thread.
     */
    public void run() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(this.url).openConnection();
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
            connection.connect();
            File directory = new File(MainActivity.storagePath);
            File file = new File(directory, this.fileName);
            FileOutputStream output = new FileOutputStream(file);
            InputStream input = connection.getInputStream();
            int contentLength = connection.getContentLength();
            byte[] buffer = new byte[2048];
            int downloaded = 0;

            while (true) {
                int read = input.read(buffer);
                // read returns -1 at end of stream, which ends the loop.
                if (read <= 0) {
                    break;
                }

                output.write(buffer, 0, read);
                downloaded += read;
                // Whole percent of bytes received; the notification updates only on multiples of
                // 3, so 300 of 1000 bytes gives 30 and updates, while 310 gives 31 and does not.
                // Several reads can land on the same percent and post repeated updates.
                int percent = downloaded * 100 / contentLength;
                if (percent % 3 == 0) {
                    this.builder.setContentText("Download in progress " + percent + "%");
                    this.builder.setProgress(contentLength, downloaded, false);
                    this.notificationManager.notify(this.notificationId, this.builder.build());
                }
            }

            output.close();
            // The archive is unpacked into the same storage directory before the fixed-name file
            // is read from it.
            BookListFragment.unzip(MainActivity.storagePath, this.fileName);
            // That file holds semicolon-separated fields: the file named in the first is deleted,
            // and the second is stored as the record's html.
            String[] entries = BookListFragment.readFile(MainActivity.storagePath + "568240452").split(";");
            String bookFile = entries[1];
            new File(MainActivity.storagePath + entries[0]).delete();
            new File(MainActivity.storagePath + "568240452").delete();
            EbookDao dao = new EbookDao(this.store.context);
            dao.open();
            Ebook ebook = new Ebook();
            ebook.setEbookId(String.valueOf(this.notificationId));
            ebook.setHtml(bookFile);
            ebook.setStatus("11");
            dao.updateEbook(ebook);
            dao.close();
            // The finished notification opens pendingIntent when tapped, clears its progress bar,
            // stops being ongoing, cancels on tap and plays the default notification sound.
            this.builder.setContentIntent(this.pendingIntent);
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            this.builder.setContentText("Download complete").setProgress(0, 0, false).setAutoCancel(true).setOngoing(false).setSound(sound);
            this.notificationManager.notify(this.notificationId, this.builder.build());
        } catch (MalformedURLException e) {
            // Posted to the main looper because this runs off the UI thread and the web view must
            // be used on it.
            new Handler(Looper.getMainLooper()).post(() -> this.store.detailWebView.loadUrl("javascript:alert('" + e.getMessage() + "');"));
            EbookDao dao = new EbookDao(this.store.context);
            dao.open();
            Ebook ebook = new Ebook();
            ebook.setEbookId(String.valueOf(this.notificationId));
            ebook.setHtml("");
            // Status "12" makes the detail dialog offer RE-DOWNLOAD to a logged-in user.
            ebook.setStatus("12");
            dao.updateEbook(ebook);
            dao.close();
            this.store.showNotification(this.notificationId, "Error Downloading " + this.title, "Error Downloading " + this.title, 1, "");
        } catch (IOException e) {
            new Handler(Looper.getMainLooper()).post(() -> this.store.detailWebView.loadUrl("javascript:alert('" + e.getMessage() + "');"));
            EbookDao dao = new EbookDao(this.store.context);
            dao.open();
            Ebook ebook = new Ebook();
            ebook.setEbookId(String.valueOf(this.notificationId));
            ebook.setHtml("");
            ebook.setStatus("12");
            dao.updateEbook(ebook);
            dao.close();
            this.store.showNotification(this.notificationId, "Error Downloading " + this.title, "Error Downloading " + this.title, 1, "");
        }
    }
}
