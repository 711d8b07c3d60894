package com.syvovia.creader;

import android.content.DialogInterface;

// Placeholder for the coupon dialog's submit button; the real handler is attached after the dialog is shown.
class CouponSubmitListener implements DialogInterface.OnClickListener {
  CouponSubmitListener(CouponDialogClickListener owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {

  };

  final CouponDialogClickListener owner;
}
