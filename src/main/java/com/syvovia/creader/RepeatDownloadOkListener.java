/*
 * Handles the OK button of the downloading notice shown for status "03"; the click runs no code of
 * its own.
 */
package com.syvovia.creader;

import android.content.DialogInterface;

// No-op OK listener for the repeat-download notice.
class RepeatDownloadOkListener implements DialogInterface.OnClickListener {
  RepeatDownloadOkListener(PurchaseButtonClickListener owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
  }

  final PurchaseButtonClickListener owner;
}
