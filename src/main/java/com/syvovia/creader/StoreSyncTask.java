/*
 * Starts a store listing: it asks the server how many books match, stores the count and page total
 * on the fragment, then launches LoadPageTask for the first page. A category of sync, in any case,
 * uses the sync count URL with username and device id; otherwise the count is for the lowercased
 * category and the query. The content view shows a loading message meanwhile, and a warning if the
 * request fails.
 */
package com.syvovia.creader;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class StoreSyncTask extends AsyncTask {
    final BookListFragment store;
    String status = "";
    String category = "";
    String query = "";
    String pageIndex = "";
    String offset = "";
    String limit = "";
    String flag = "";

    public StoreSyncTask(BookListFragment fragment) {
        this.store = fragment;
    }

    /**
     * params must hold six strings, stored in order as category, query, pageIndex, offset, limit
     * and flag.
     */
    protected String fetchBookCount(String... params) {
        this.category = params[0];
        this.query = params[1];
        this.pageIndex = params[2];
        this.offset = params[3];
        this.limit = params[4];
        this.flag = params[5];
        HttpClient client = new DefaultHttpClient();
        // query goes into the URL unchanged, so it must already be URL-encoded.
        String countUrl = this.category.toLowerCase().equals("sync") ? "http://ebookstore.example/xml/jumsync.php?kodereseller=RI&os=android&username=" + MainActivity.getUsername() + "&deviceid=" + MainActivity.deviceId : "http://ebookstore.example/xml/jumebook.php?kodereseller=RI&os=android&subkat=" + this.category.toLowerCase() + "&judul=" + this.query;
        HttpGet request = new HttpGet(countUrl);

        try {
            InputStream content = client.execute(request).getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(content));
            StringBuilder builder = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

            content.close();
            line = builder.toString().trim();
            // A non-numeric body, such as an error page, sets zero books yet still counts as a
            // successful request.
            if (BookListFragment.isNumeric(line)) {
                this.store.bookCount = Integer.parseInt(line);
            } else {
                this.store.bookCount = 0;
            }

            // sip marks a finished request; handleListResult checks only this field, not the
            // result string.
            this.status = "sip";
            return "Executed";
        } catch (IOException e) {
            this.store.bookCount = 0;
            this.status = "";
            return "Executed";
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    protected void reportProgress(Void... values) {
    }

    protected void handleListResult(String result) {
        if (this.status.equals("sip")) {
            // Ceiling division: 45 books with pageSize 20 gives 2 plus 1 for the remainder, so 3
            // pages; zero books gives 0.
            this.store.totalPages = this.store.bookCount / this.store.pageSize;
            if (this.store.bookCount % this.store.pageSize > 0) {
                ++this.store.totalPages;
            }

            // The first page is requested with the stored category and query, with the fragment's
            // pageSize as the fifth argument.
            new LoadPageTask(this.store).execute(new String[]{this.category, this.query, "0", "1", String.valueOf(this.store.pageSize), "0"});
        } else {
            this.store.contentView.loadDataWithBaseURL("file:///android_asset/images/", "<center><br><img src='states_warning.png'><br><p style='color:#9d9d9d;'>A connection failure occurred</p></center>", "text/html", "utf-8", null);
        }

    }

    protected void onPreExecute() {
        // Runs on the UI thread before the request starts.
        this.store.contentView.loadDataWithBaseURL("file:///android_asset/images/", "Loading Store, please wait...", "text/html", "utf-8", null);
    }

    protected Object doInBackground(Object... params) {
        return this.fetchBookCount((String[]) params);
    }

    protected void onProgressUpdate(Object... values) {
        this.reportProgress((Void[]) values);
    }

    protected void onPostExecute(Object result) {
        this.handleListResult((String) result);
    }
}
