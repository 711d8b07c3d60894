/*
 * Fetches a book's detail document over HTTP on a worker thread, turns it into HTML through the
 * fragment's buildDetailHtml, and shows it in a custom alert dialog that holds a web view. The
 * progress dialog opens in the constructor, so the task has to be created on the UI thread. Which
 * buttons appear and what they say depend on whether a username is set, the local ebook record for
 * bookCode, and the fragment's price and status.
 */
package com.syvovia.creader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParserException;

class BookDetailTask extends AsyncTask {
    final BookListFragment store;
    /**
     * Body HTML built in the background; on a connection or parse failure it holds a fixed warning
     * snippet, so showDetail always has content to render.
     */
    String html = "";
    /**
     * Dialog title, taken from the second execute argument.
     */
    String title = "";
    final ProgressDialog progressDialog;

    BookDetailTask(BookListFragment fragment) {
        this.store = fragment;
        this.progressDialog = ProgressDialog.show(fragment.context, "", "Loading...", true, true);
    }

    /**
     * params[0] is the detail URL and params[1] the title, so execute needs at least two strings.
     * The response is read line by line and joined without line breaks before buildDetailHtml
     * parses it. Every path returns "Executed", so failure shows only through html.
     */
    protected String fetchDetail(String... params) {
        this.title = params[1];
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
            String response = builder.toString();
            this.html = this.store.buildDetailHtml(response);
            return "Executed";
        } catch (IOException | XmlPullParserException e) {
            this.html = "<br><img src='states_warning.png'><br><p style='color:#9d9d9d;'>A connection failure occurred</p>";
        } finally {
            client.getConnectionManager().shutdown();
        }

        return "Executed";
    }

    protected void reportProgress(Void... values) {
    }

    /**
     * Runs on the UI thread after the fetch: closes the loading dialog, wires the web view, picks
     * button labels and loads the page.
     */
    protected void showDetail(String result) {
        this.progressDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(this.store.context);
        LayoutInflater inflater = (LayoutInflater) this.store.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.customdialog, new FrameLayout(this.store.context));
        MyWebView webView = view.findViewById(R.id.webDetails);
        ImageView closeButton = view.findViewById(R.id.imageView_custom_dialog_close);
        closeButton.setOnClickListener(new DismissDialogListener(this));
        this.store.configureWebView(webView);
        ProgressDialog loadingDialog = new ProgressDialog(this.store.context);
        loadingDialog.setMessage("Loading...");
        loadingDialog.setCancelable(true);
        webView.setWebViewClient(new DetailWebViewClient(this, loadingDialog));
        // The DAO stays open only for this lookup and is closed before the page is built.
        EbookDao dao = new EbookDao(this.store.context);
        dao.open();
        Ebook ebook = dao.findByEbookId(this.store.bookCode);
        String negativeLabel;
        String neutralLabel;
        // Without a username, only a local record with status "11" or "10" replaces LOGIN; status
        // "12", for example, still falls through to LOGIN.
        if (MainActivity.getUsername().equals("")) {
            if (ebook != null) {
                String status = ebook.getStatus();
                negativeLabel = "";
                if (status.equals("11")) {
                    neutralLabel = "Read";
                } else {
                    neutralLabel = "LOGIN";
                    if (status.equals("10")) {
                        neutralLabel = "On Progress";
                    }
                }
            } else {
                neutralLabel = "LOGIN";
                negativeLabel = "";
            }
        } else if (ebook == null) {
            if (this.store.price.equals("0")) {
                negativeLabel = "";
                neutralLabel = "DOWNLOAD";
            } else if (this.store.status.equals("00")) {
                negativeLabel = "";
                neutralLabel = "DOWNLOAD";
            } else if (this.store.status.equals("01")) {
                negativeLabel = "COUPON";
                neutralLabel = "BUY";
            } else if (this.store.status.equals("02")) {
                negativeLabel = "";
                neutralLabel = "DOWNLOAD";
            } else if (this.store.status.equals("03")) {
                negativeLabel = "";
                neutralLabel = "RE-DOWNLOAD";
            } else if (this.store.status.equals("04")) {
                negativeLabel = "";
                neutralLabel = "BACA";
            } else {
                negativeLabel = "";
                neutralLabel = "LOGIN";
            }
        } else {
            // Logged in with a local record, the record's status decides: "10" is written when a
            // download starts, "11" when it finishes, "12" when it fails; other values leave the
            // label empty.
            String status = ebook.getStatus();
            negativeLabel = "";
            if (status.equals("10")) {
                neutralLabel = "On Progress";
            } else if (status.equals("11")) {
                neutralLabel = "Read";
            } else if (status.equals("12")) {
                neutralLabel = "RE-DOWNLOAD";
            } else {
                neutralLabel = "";
            }
        }

        dao.close();
        String baseUrl = "file:///android_asset/images/";
        StringBuilder page = new StringBuilder();
        page.append("<html style='overflow: hidden;'><script>function cim(a,b){document.getElementById(a).src = b;}</script><style>*{");
        page.append("background: #00ffffff;");
        page.append("font-size:small;}");
        page.append("tr,td,img{padding-bottom:0px;padding-top:0px;margin-top:0px;margin-bottom:0px;}");
        page.append("</style><center>");
        page.append(this.html);
        // The empty anchor carries a share alert message that DetailChromeClient handles in its
        // share branch.
        page.append("</center><a href=\"javascript:alert('share;http://ebookstore.example/detailebook-permata-hati-bernama-flara.rpp;');\"></a>");
        webView.loadDataWithBaseURL(baseUrl, page.toString(), "text/html", "utf-8", null);
        builder.setView(view);
        builder.setTitle(this.title);
        // An empty label hides its button. The listeners given here do nothing; the working
        // handlers are set after show, because getButton returns the buttons only once the dialog
        // is shown.
        builder.setPositiveButton("TOP-UP", new TopUpClickListener(this));
        builder.setNegativeButton(negativeLabel, new NegativeClickListener(this));
        builder.setNeutralButton(neutralLabel, new NeutralClickListener(this));
        AlertDialog dialog = builder.create();
        this.store.dialog = dialog;
        webView.setWebChromeClient(new DetailChromeClient(this));
        dialog.show();
        Button positiveButton = this.store.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setBackgroundColor(Color.parseColor("#45D835"));
        // Setting a button's own click listener replaces the dialog's default handling, so tapping
        // it no longer closes the dialog by itself.
        positiveButton.setOnClickListener(new DetailToggleClickListener(this, positiveButton, webView));
        Button negativeButton = this.store.dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setOnClickListener(new CouponDialogClickListener(this, webView));
        Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        neutralButton.setOnClickListener(new PurchaseButtonClickListener(this, neutralButton, webView));
    }

    protected void onPreExecute() {
        this.progressDialog.show();
    }

    /**
     * The cast works because execute is called with a String[], which the varargs parameter
     * receives as that same array.
     */
    protected Object doInBackground(Object... params) {
        return this.fetchDetail((String[]) params);
    }

    protected void onProgressUpdate(Object... values) {
        this.reportProgress((Void[]) values);
    }

    protected void onPostExecute(Object result) {
        this.showDetail((String) result);
    }
}
