/*
 * Marks a book as downloading in the local ebook table, fetches its cover, saves it to storage,
 * and then starts the book file download through the fragment. The worker step copies the
 * fragment's current book fields, writes status "10" for the book and decodes the cover. The UI
 * step writes the cover as PNG and calls startDownload. Failures along the way show a Download
 * Failed alert in the fragment's detailWebView.
 */
package com.syvovia.creader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class CoverImageDownloader extends AsyncTask {
    final BookListFragment store;
    String fileName = "";
    String downloadUrl = "";
    String title = "";
    String price = "";
    String bookId = "";
    String authors = "";
    String publisher = "";
    String description = "";
    String category = "";
    String subcategory = "";
    String imageFile = "";
    String imageUrl;
    String status = "";
    String detailUrl = "";

    public CoverImageDownloader(BookListFragment fragment) {
        this.store = fragment;
        this.imageUrl = fragment.imageUrl;
    }

    /**
     * params are the cover URL, the download URL and a value stored on a new record; the file name
     * is the text after the URL's last slash, so a cover URL ending in /big_a.jpg saves as
     * big_a.jpg.
     */
    protected Bitmap fetchCover(String... params) {
        this.title = this.store.encodedSearch;
        this.price = this.store.price;
        this.bookId = this.store.bookCode;
        this.authors = this.store.authors;
        this.publisher = this.store.publisher;
        this.description = this.store.description;
        this.category = this.store.category;
        this.subcategory = this.store.subcategory;
        this.imageFile = this.store.imageFile;
        this.status = this.store.status;
        this.detailUrl = this.store.detailUrl;
        Bitmap bitmap = null;
        String coverUrl = params[0];
        this.downloadUrl = params[1];
        this.fileName = coverUrl.substring(coverUrl.lastIndexOf('/') + 1, coverUrl.length());
        EbookDao dao = new EbookDao(this.store.context);
        dao.open();
        if (dao.findByEbookId(this.bookId) == null) {
            // A new record gets status "10" and every copied field; an existing one is reset to
            // status "10" with empty html.
            dao.insertEbook(this.bookId, "", this.title, this.authors, this.publisher, this.category, this.subcategory, MainActivity.deviceId, "10", this.fileName, params[2], this.description);
        } else {
            Ebook ebook = new Ebook();
            ebook.setEbookId(this.bookId);
            ebook.setHtml("");
            ebook.setStatus("10");
            dao.updateEbook(ebook);
        }

        dao.close();

        try (InputStream cover = new URL(coverUrl).openStream()) {
            bitmap = BitmapFactory.decodeStream(cover);
        } catch (Exception e) {
            // Posted to the main looper because web views must be used on the UI thread; bitmap
            // stays null, so saveCover also takes its failure branch.
            new Handler(Looper.getMainLooper()).post(() -> this.store.detailWebView.loadUrl("javascript:alert('Download Failed');"));
        }

        return bitmap;
    }

    /**
     * A null bitmap, whether from an exception or from a stream BitmapFactory cannot decode, ends
     * in the failure alert.
     */
    protected void saveCover(Bitmap bitmap) {
        if (bitmap != null) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 40 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 40, buffer);
            // storagePath is joined by plain concatenation, so it must end with a separator.
            File file = new File(MainActivity.storagePath + this.fileName);

            try {
                file.createNewFile();
                try (FileOutputStream output = new FileOutputStream(file)) {
                    output.write(buffer.toByteArray());
                }
                // bookId must be a decimal integer string here.
                this.store.startDownload(this.downloadUrl, Integer.parseInt(this.bookId), this.title);
            } catch (IOException e) {
                this.store.detailWebView.loadUrl("javascript:alert('Download Failed');");
            }
        } else {
            this.store.detailWebView.loadUrl("javascript:alert('Download Failed');");
        }

    }

    protected Object doInBackground(Object... params) {
        return this.fetchCover((String[]) params);
    }

    protected void onPostExecute(Object result) {
        this.saveCover((Bitmap) result);
    }
}
