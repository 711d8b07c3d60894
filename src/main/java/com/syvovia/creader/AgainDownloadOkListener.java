/*
 * Handles the OK button of the downloading notice shown for status "02"; the click runs no code of
 * its own.
 */
package com.syvovia.creader;

import android.content.DialogInterface;

// No-op OK listener for the re-download notice.
class AgainDownloadOkListener implements DialogInterface.OnClickListener {
  AgainDownloadOkListener(PurchaseButtonClickListener owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
  }

  final PurchaseButtonClickListener owner;
}
