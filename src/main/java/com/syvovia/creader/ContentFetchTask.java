/*
 * Asks the server for a download result for the current book in the background and, on success,
 * starts CoverImageDownloader with the cover and download URLs. The response is read as
 * semicolon-separated fields: a first field of "00" means success and the second field is passed
 * on. Anything else, including an empty body after a connection error, shows a Download Failed
 * alert in the fragment's detailWebView.
 */
package com.syvovia.creader;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class ContentFetchTask extends AsyncTask {
    final BookListFragment store;
    String responseBody = "";
    final ProgressDialog progressDialog;

    ContentFetchTask(BookListFragment fragment) {
        this.store = fragment;
        this.progressDialog = ProgressDialog.show(fragment.context, "", "Loading...", true, true);
    }

    /**
     * Both the success and IOException paths return "Executed", so handleResult decides from
     * responseBody alone.
     */
    protected String fetchContent(String... params) {
        HttpClient client = new DefaultHttpClient();
        HttpGet request = new HttpGet(params[0]);

        try {
            InputStream content = client.execute(request).getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(content));
            StringBuilder builder = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

            content.close();
            this.responseBody = builder.toString();
            return "Executed";
        } catch (IOException e) {
            this.responseBody = "";
            return "Executed";
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    protected void reportProgress(Void... values) {
    }

    protected void handleResult(String result) {
        this.progressDialog.dismiss();
        // An empty body splits into one empty field and takes the failure branch; "00;abc" splits
        // into "00" and "abc".
        String[] parts = this.responseBody.split(";");
        if (parts[0].equals("00")) {
            String downloadUrl = "http://ebookstore.example/download/store/store_app.php?result=" + parts[1] + "&username=" + MainActivity.getUsername() + "&os=android";
            // The cover URL joins the fragment's image base URL with a big_ prefix on its image
            // file name.
            String coverUrl = this.store.imageUrl + "/big_" + this.store.imageFile;
            // The second field goes into the download URL and, as the third argument, onto a newly
            // inserted ebook record.
            new CoverImageDownloader(this.store).execute(new String[]{coverUrl, downloadUrl, parts[1]});
        } else {
            this.store.detailWebView.loadUrl("javascript:alert('Download Failed');");
        }

    }

    protected void onPreExecute() {
        this.progressDialog.show();
    }

    protected Object doInBackground(Object... params) {
        return this.fetchContent((String[]) params);
    }

    protected void onProgressUpdate(Object... values) {
        this.reportProgress((Void[]) values);
    }

    protected void onPostExecute(Object result) {
        this.handleResult((String) result);
    }
}
