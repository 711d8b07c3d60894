/*
 * Intercepts JavaScript alerts from the shelf page and treats the message as a command.
 * "OPEN;<id>" looks up the ebook and, depending on its status, opens it or shows a dialog whose
 * listeners cancel or restart the download. "DETAIL;<id>" builds an HTML summary of the book and
 * shows it in a dialog that holds its own WebView, driven by DetailPageClient and closed through
 * CloseDetailListener. Any other message appears as a plain native alert.
 */
package com.syvovia.creader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.text.TextUtils;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

class JsDialogClient extends WebChromeClient {

    final Lib lib;

    JsDialogClient(Lib lib) {
        this.lib = lib;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Example: "OPEN;42" gives ["OPEN", "42"]; a message with no ';' yields one element and
        // falls through to the plain alert branch.
        String[] messageArray = message.split(";");
        if (messageArray[0].equals("OPEN")) {
            result.confirm();
            EbookDao ebookDao = new EbookDao(lib.context);
            ebookDao.open();
            Ebook ebook = ebookDao.findByEbookId(messageArray[1]);
            String ebookId = ebook.getEbookId();
            // status "10": downloading, "11": ready, "12": broken
            if (ebook.getStatus().equals("10")) {
                new AlertDialog.Builder(this.lib.context)
                        .setTitle("Pagewise")
                        .setMessage("File is Still Downloading, Cancel Download?")
                        .setPositiveButton(android.R.string.ok, new StillDownloadingListener(this, result, ebookId))
                        .setNegativeButton(android.R.string.cancel, new CancelResultListener(this, result)).setCancelable(false)
                        .create()
                        .show();
            } else if (ebook.getStatus().equals("11")) {
                // lastBook is recorded before the book is opened, so it always names the most
                // recently opened file.
                lib.lastBook = ebook.getHtml();
                lib.openBook(ebook.getHtml());
            } else if (ebook.getStatus().equals("12")) {
                new AlertDialog.Builder(this.lib.context)
                        .setTitle("Pagewise")
                        .setMessage("File is Broken, ReDownload?")
                        .setPositiveButton(android.R.string.ok, new RedownloadListener(this, result, ebookId))
                        .setNegativeButton(android.R.string.cancel, new BrokenRedownloadCancelListener(this, result)).setCancelable(false)
                        .create()
                        .show();
            }
            // Closed once the dialogs are shown; the button listeners open their own EbookDao when
            // clicked.
            ebookDao.close();
        } else if (messageArray[0].equals("DETAIL")) {
            result.confirm();
            // ch(1) is paired with the ch(0) that CloseDetailListener runs when this dialog's
            // Close button is pressed.
            view.loadUrl("javascript:ch(1);");
            EbookDao ebookDao = new EbookDao(Lib.appContext);
            ebookDao.open();
            Ebook ebook = ebookDao.findByEbookId(messageArray[1]);
            // Closing early is possible because every field is read from the ebook object already
            // loaded.
            ebookDao.close();
            String description = ebook.getDescription();
            String author = ebook.getAuthor();
            String publisher = ebook.getPublisher();
            String category = ebook.getCategory();
            String subCategory = ebook.getSubCategory();
            String thumbPath = ebook.getThumbPath();
            String title = ebook.getTitle();
            String detailHtml = "";
            // Every field is HTML-escaped before insertion. Semicolon lists in author and
            // subCategory become commas, for example "A;B" becomes "A, B". The description is
            // URL-decoded before escaping. If decoding throws, detailHtml stays empty.
            try {
                detailHtml = "<table width='100%'><tr><td width='25%' style='vertical-align:top;' align='center'><img src='" + TextUtils.htmlEncode(thumbPath) + "' width='100%' id='1'/></td>"
                        + "<td style='vertical-align:top;padding-left:5px;padding-top:5px;' align='left' width='100%'><span style='font-weight: border;color:#ff0000; font-size:75%;'>Author:</span><br>"
                        + "<span style='font-size:75%;'>" + TextUtils.htmlEncode(author.replaceAll(";", ", ")) + "</span><br><br><span style='font-weight: border;color:#ff0000; font-size:75%;'>Publisher:</span>"
                        + "<br><span style='font-size:75%;'>" + TextUtils.htmlEncode(publisher.toUpperCase()) + "</span><br><br><span style='font-weight: border;color:#ff0000; font-size:75%;'>Category:</span>"
                        + "<br><span style='font-size:75%;'>" + TextUtils.htmlEncode(category.toUpperCase()) + " - " + TextUtils.htmlEncode(subCategory.replaceAll(";", ", "))
                        + "</span><br><p style='font-size:125%;font-weight: border;color:#ff0000;'></p>"
                        + "</td></tr></table>"
                        + "<br><div style='font-weight: border;color:green;' align='left'>Description :</div>"
                        + "<div style='text-align: justify; text-size:75%;'>" + TextUtils.htmlEncode(URLDecoder.decode(description, "UTF-8")) + "</div>";
            } catch (UnsupportedEncodingException e) {
            }

            AlertDialog.Builder alert = new AlertDialog.Builder(Lib.appContext);
            WebView wv = new WebView(Lib.appContext);

            lib.setupWebView(wv);

            ProgressDialog progressDialog = new ProgressDialog(this.lib.context);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(true);

            // Each detail view gets its own client and progress dialog, so the loading state is
            // not shared between dialogs.
            wv.setWebViewClient(new DetailPageClient(this, progressDialog));

            String data = "<html style='overflow: hidden;'>"
                    + "<script>function cim(a,b){document.getElementById(a).src = b;}</script>"
                    + "<style>"
                    + "*{background: #00ffffff;font-size:small;}"
                    + "tr,td,img{padding-bottom:0px;padding-top:0px;margin-top:0px;margin-bottom:0px;}"
                    + "</style><center>"
                    + detailHtml
                    + "</center>";
            // The base URL is the data directory, so a relative thumbPath resolves to the
            // thumbnail stored there.
            wv.loadDataWithBaseURL("file://" + Lib.dataDir, data, "text/html", "utf-8", null);
            alert.setView(wv);
            alert.setTitle(title);
            // view is the main page's WebView rather than wv, because ch(0) must run in the page
            // that sent DETAIL.
            alert.setNegativeButton("Close", new CloseDetailListener(this, view));

            alert.create().show();
        } else {
            new AlertDialog.Builder(this.lib.context)
                    .setTitle("Pagewise")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new AlertOkListener(this, result)).setCancelable(false)
                    .create()
                    .show();
        }
        // Returning true tells the WebView the alert was handled, so it never shows its own
        // default alert dialog.
        return true;
    }
}
