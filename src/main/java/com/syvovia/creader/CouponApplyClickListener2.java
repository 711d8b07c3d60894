/*
 * Runs when the coupon dialog's Submit button is pressed. It closes the coupon dialog and the
 * store's detail dialog. It then builds a coupon download URL from the book code, device id,
 * username and typed coupon, and asks the store to download it into the detail web view. Last, it
 * shows a notice naming the download that cannot be cancelled.
 */
package com.syvovia.creader;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

// Builds the coupon download url from the entered coupon and starts the download.
class CouponApplyClickListener2 implements View.OnClickListener {
  CouponApplyClickListener2(final CouponDialogClickListener owner,
      final AlertDialog alertDialog, final View view) {
    this.owner = owner;
    this.dialog = alertDialog;
    this.view = view;
  }

  @Override
  public void onClick(View v) {
    dialog.dismiss();
    // The store's detail dialog is reached through two owner hops: coupon dialog listener, then
    // detail task.
    owner.owner.store.dialog.dismiss();
    EditText etValue = view.findViewById(R.id.couponValue);
    // The coupon text is trimmed and upper-cased before it is appended, so " ab12 " is sent as
    // "AB12".
    String url = "http://store.example/download/rmpi/rmpi_app_coupon.php?idebook="
        + owner.owner.store.bookCode
        + "&resellercode=RI&deviceid="
        + MainActivity.deviceId
        + "&username="
        + MainActivity.getUsername()
        + "&os=android&programid=rmpi_r&coupon="
        + etValue.getText().toString().trim().toUpperCase();
    owner.owner.store.requestDownload(url, owner.webView);
    try {
      // The notice names the download by URL-decoding the store's encodedSearch as UTF-8, so
      // "My%20Book" is shown as "My Book".
      AlertDialog.Builder dialog = new AlertDialog.Builder(
          owner.owner.store.context).setTitle("Downloading").setMessage(
          "Start Downloading "
              + URLDecoder.decode(owner.owner.store.encodedSearch, "UTF-8"))
          .setNegativeButton(android.R.string.ok,
              new CouponDownloadOkListener(this));
      // Because it is not cancelable, back presses and outside taps leave the notice open; only
      // its OK button closes it.
      dialog.setCancelable(false).create().show();
    } catch (UnsupportedEncodingException e) {
    }
  }

  final CouponDialogClickListener owner;
  final AlertDialog               dialog;
  final View                      view;
}
