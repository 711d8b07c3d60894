package com.syvovia.creader;

import android.content.DialogInterface;

// No-op listener for the coupon dialog's cancel button.
class CouponCancelListener implements DialogInterface.OnClickListener {
  CouponCancelListener(CouponDialogClickListener owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {};

  final CouponDialogClickListener owner;
}
