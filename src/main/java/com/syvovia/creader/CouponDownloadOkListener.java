package com.syvovia.creader;

import android.content.DialogInterface;

// No-op OK listener for the coupon download notice.
class CouponDownloadOkListener implements DialogInterface.OnClickListener {
  CouponDownloadOkListener(CouponApplyClickListener2 owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {};

  final CouponApplyClickListener2 owner;
}
