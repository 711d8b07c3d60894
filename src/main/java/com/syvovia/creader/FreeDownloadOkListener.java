package com.syvovia.creader;

import android.content.DialogInterface;

// No-op OK listener for the free download notice.
class FreeDownloadOkListener implements DialogInterface.OnClickListener {
  FreeDownloadOkListener(PurchaseButtonClickListener owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
  }

  final PurchaseButtonClickListener owner;
}
