/*
 * Opens the coupon entry dialog for the book shown by the detail task. The coupon layout is
 * inflated into a frame that serves as the dialog's view. After show(), the positive button's
 * listener is replaced, so Submit runs CouponApplyClickListener2 with the dialog and the inflated
 * view. The dialog then no longer closes by itself when Submit is pressed.
 */
package com.syvovia.creader;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

// Shows the coupon entry dialog.
class CouponDialogClickListener implements View.OnClickListener {
  CouponDialogClickListener(BookDetailTask owner, MyWebView webView) {
    this.owner = owner;
    this.webView = webView;
  }

  @Override
  public void onClick(View v) {
    AlertDialog.Builder builder = new AlertDialog.Builder(owner.store.context)
        .setTitle("Book Store").setMessage("Enter Coupon: ");
    FrameLayout frame = new FrameLayout(owner.store.context);
    builder.setView(frame);
    builder.setPositiveButton("Submit", new CouponSubmitListener(this));
    builder.setNegativeButton("Cancel", new CouponCancelListener(this));
    AlertDialog alert = builder.create();
    // With a non-null root, inflate attaches the layout to the frame and returns the frame; the
    // apply listener searches that view for the coupon field.
    View view = alert.getLayoutInflater().inflate(R.layout.coupon, frame);
    alert.show();
    // Replace the positive button handler so the dialog is not closed automatically
    Button btn = alert.getButton(AlertDialog.BUTTON_POSITIVE);
    // AlertDialog.getButton returns null until the dialog has been shown, so this replacement must
    // follow alert.show().
    btn.setOnClickListener(new CouponApplyClickListener2(this, alert, view));
  }

  final BookDetailTask owner;
  final MyWebView      webView;
}
