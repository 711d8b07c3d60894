/*
 * Downloads one ebook archive in the background and reports progress through a notification. The
 * task streams the HTTP response into a file in Lib.dataDir, unzips it, reads an index file to
 * find the book's file name, and deletes the extra files. It then records the book in the database
 * with status "11". notificationId doubles as the ebook id. Any URL or I/O failure marks the
 * record "12" with empty html and replaces the notification with an error.
 */
package com.syvovia.creader;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class DownloadTask2 implements Runnable {

    final Lib lib;

    final String url;
    final String fileName;
    final NotificationCompat.Builder notificationBuilder;
    final NotificationManager notificationManager;
    /**
     * Used both as the notification slot and, via String.valueOf, as the ebook id in every
     * database update.
     */
    final int notificationId;
    final PendingIntent contentIntent;
    final String title;

    DownloadTask2(Lib lib, String url, String fileName, NotificationCompat.Builder notificationBuilder, NotificationManager notificationManager, int notificationId, PendingIntent contentIntent, String title) {
        this.lib = lib;
        this.url = url;
        this.fileName = fileName;
        this.notificationBuilder = notificationBuilder;
        this.notificationManager = notificationManager;
        this.notificationId = notificationId;
        this.contentIntent = contentIntent;
        this.title = title;
    }

    @Override
    public void run() {
        try {
            URL mUrl = new URL(url);
            HttpURLConnection c = (HttpURLConnection) mUrl.openConnection();
            c.setRequestMethod("GET");
            c.setDoOutput(false);
            c.connect();

            // The archive is written next to the extracted books, and unzip later reads it from
            // this same directory.
            File download = new File(Lib.dataDir);
            File outputFile = new File(download, fileName);
            FileOutputStream fos = new FileOutputStream(outputFile);

            InputStream is = c.getInputStream();
            int totalSize = c.getContentLength();

            byte[] buffer = new byte[2048];
            int len;
            int total = 0;
            while ((len = is.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
                total += len;
                // The multiplication uses long because total * 100 in int overflows once more than
                // about 21 MB have been read. Example: 30720 of 102400 bytes gives 3072000 /
                // 102400 = 30.
                int progress = (int) ((long) total * 100 / totalSize);
                // Updates are posted only at percentages divisible by 3, but several 2048-byte
                // reads can land on the same percentage, and each of them posts again.
                if (progress % 3 == 0) {
                    notificationBuilder.setContentText("Download in progress " + progress + "%");
                    notificationBuilder.setProgress(totalSize, total, false);
                    notificationManager.notify(notificationId, notificationBuilder.build());
                }
            }

            fos.close();

            // This runs only after fos is closed, so the archive is complete on disk before
            // extraction.
            lib.unzip(Lib.dataDir, fileName);

            // the extracted index file holds "<file to drop>;<the book's file name>"
            String[] dataSplit = lib.readFile(Lib.dataDir + "568240452").split(";");
            String bookFile = dataSplit[1];

            // Only the book file named in the index survives; the other listed entry and the index
            // itself are removed.
            new File(Lib.dataDir + dataSplit[0]).delete();
            new File(Lib.dataDir + "568240452").delete();

            EbookDao ebookDao = new EbookDao(lib.context);
            ebookDao.open();
            Ebook ebook = new Ebook();
            ebook.setEbookId(String.valueOf(notificationId));
            ebook.setHtml(bookFile);
            // "11" is the ready status that JsDialogClient checks before opening a book.
            ebook.setStatus("11");
            ebookDao.updateEbook(ebook);
            ebookDao.close();

            notificationBuilder.setContentIntent(contentIntent);
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // setProgress(0, 0, false) removes the bar, and auto-cancel with ongoing off lets the
            // user dismiss the finished notification.
            notificationBuilder.setContentText("Download complete").setProgress(0, 0, false).setAutoCancel(true).setOngoing(false).setSound(soundUri);
            notificationManager.notify(notificationId, notificationBuilder.build());
        } catch (MalformedURLException e) {
            EbookDao ebookDao = new EbookDao(lib.context);
            ebookDao.open();
            Ebook ebook = new Ebook();
            ebook.setEbookId(String.valueOf(notificationId));
            ebook.setHtml("");
            ebook.setStatus("12");
            ebookDao.updateEbook(ebook);
            ebookDao.close();
            lib.showNotification(notificationId, "Error Downloading " + title, "Error Downloading " + title, 1, "");
        } catch (IOException e) {
            EbookDao ebookDao = new EbookDao(lib.context);
            ebookDao.open();
            Ebook ebook = new Ebook();
            ebook.setEbookId(String.valueOf(notificationId));
            ebook.setHtml("");
            ebook.setStatus("12");
            ebookDao.updateEbook(ebook);
            ebookDao.close();
            lib.showNotification(notificationId, "Error Downloading " + title, "Error Downloading " + title, 1, "");
        }
    }
}
