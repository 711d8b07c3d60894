package com.syvovia.creader;

import android.content.DialogInterface;

// Resets the reader mode, clears the selection and hides the find bar.
class ReaderResetListener implements DialogInterface.OnClickListener {
  ReaderResetListener(Reader owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    owner.pdfView.setMode(0);
    owner.clearSelection();
    owner.setFindBarVisible(false);
  };

  final Reader owner;
}
