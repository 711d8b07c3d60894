/*
 * Handles the detail screen's main button. The action is chosen first from the button's label and
 * then from the store's status code. Labels Back, On Progress, Read and LOGIN reload the detail,
 * show a wait alert in the page, open Lib for the book, or open the login screen. Otherwise status
 * "00", "02" and "03" request a download into the web view and show a notice that cannot be
 * cancelled, while "01" loads the buy page and relabels the button Back. All branches read the
 * store's bookCode, encodedSearch, detailUrl, status, context and dialog through the detail task.
 */
package com.syvovia.creader;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

// Action button of the detail screen: back, read, login, download or buy depending on the book status.
class PurchaseButtonClickListener implements View.OnClickListener {
  PurchaseButtonClickListener(BookDetailTask owner, Button button,
      MyWebView webView) {
    this.owner = owner;
    this.button = button;
    this.webView = webView;
  }

  @Override
  public void onClick(View v) {
    // Labels are checked before status, so a button labelled Read opens the book whatever status
    // holds.
    if (button.getText().equals("Back")) {
      owner.store.dialog.dismiss();
      // The current detail dialog is closed, and a new detail task fetches the detail again from
      // detailUrl and encodedSearch.
      new BookDetailTask(owner.store).execute(new String[] {
          owner.store.detailUrl, owner.store.encodedSearch });

    } else if (button.getText().equals("On Progress")) {
      // The wait message is raised as a JavaScript alert inside the detail page rather than as a
      // native dialog.
      webView.loadUrl("javascript:alert('Wait Until Download Finish');");
    } else if (button.getText().equals("Read")) {
      Intent intent = new Intent(owner.store.context, Lib.class);
      // Lib receives the book through the "kodebuku" extra, which holds the store's bookCode.
      intent.putExtra("kodebuku", owner.store.bookCode);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      owner.store.startActivity(intent);

    } else if (button.getText().equals("LOGIN")) {
      Intent intent = new Intent(owner.store.context, LoginScreen.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      owner.store.startActivity(intent);
      // Unlike Read, the login branch also closes the store dialog after starting the activity.
      owner.store.dialog.dismiss();

    } else if (owner.store.status.equals("00")) {
      String url = "http://store.example/download/rmpi/rmpi_app_free.php?idebook="
          + owner.store.bookCode
          + "&resellercode=RI&deviceid="
          + MainActivity.deviceId
          + "&username="
          + MainActivity.getUsername()
          + "&os=android&programid=rmpi_r";
      // The download is requested with the web view before the store dialog closes and the notice
      // appears.
      owner.store.requestDownload(url, webView);
      owner.store.dialog.dismiss();
      try {
        // The notice names the book by URL-decoding encodedSearch as UTF-8, for example "A%20B"
        // shows as "A B".
        AlertDialog.Builder dialog = new AlertDialog.Builder(owner.store.context)
            .setTitle("Downloading")
            .setMessage(
                "Start Downloading "
                    + URLDecoder.decode(owner.store.encodedSearch, "UTF-8"))
            .setNegativeButton(android.R.string.ok,
                new FreeDownloadOkListener(this));
        dialog.setCancelable(false).create().show();
      } catch (UnsupportedEncodingException e) {
      }
    } else if (owner.store.status.equals("01")) {
      String url = "http://store.example/buy/rmpibuycontent/buy.php?idebook="
          + owner.store.bookCode + "&username=" + MainActivity.getUsername()
          + "&programid=rmpi_r&deviceid=" + MainActivity.deviceId
          + "&resellercode=RI&merchantcode=rmpi_reader&os=android";
      // The buy page replaces the detail in the same web view, and the Back label makes the next
      // press take the first branch and reload the detail.
      webView.loadUrl(url);
      button.setText("Back");
    } else if (owner.store.status.equals("02")) {
      // Status "02" and "03" request the same URL and differ only in the OK listener attached to
      // the notice.
      String url = "http://store.example/download/rmpi/rmpi_app_again.php?idebook="
          + owner.store.bookCode
          + "&resellercode=RI&deviceid="
          + MainActivity.deviceId
          + "&username=" + MainActivity.getUsername() + "&os=android&programid=rmpi_r";
      owner.store.requestDownload(url, webView);
      owner.store.dialog.dismiss();
      try {
        AlertDialog.Builder dialog = new AlertDialog.Builder(owner.store.context)
            .setTitle("Downloading")
            .setMessage(
                "Start Downloading "
                    + URLDecoder.decode(owner.store.encodedSearch, "UTF-8"))
            .setNegativeButton(android.R.string.ok,
                new AgainDownloadOkListener(this));
        dialog.setCancelable(false).create().show();
      } catch (UnsupportedEncodingException e) {
      }
    } else if (owner.store.status.equals("03")) {
      String url = "http://store.example/download/rmpi/rmpi_app_again.php?idebook="
          + owner.store.bookCode
          + "&resellercode=RI&deviceid="
          + MainActivity.deviceId
          + "&username=" + MainActivity.getUsername() + "&os=android&programid=rmpi_r";
      owner.store.requestDownload(url, webView);
      owner.store.dialog.dismiss();
      try {
        AlertDialog.Builder dialog = new AlertDialog.Builder(owner.store.context)
            .setTitle("Downloading")
            .setMessage(
                "Start Downloading "
                    + URLDecoder.decode(owner.store.encodedSearch, "UTF-8"))
            .setNegativeButton(android.R.string.ok,
                new RepeatDownloadOkListener(this));
        dialog.setCancelable(false).create().show();
      } catch (UnsupportedEncodingException e) {
      }
    } else if (owner.store.status.equals("04")) {
    }
  }

  final BookDetailTask owner;
  final Button         button;
  final MyWebView      webView;
}
