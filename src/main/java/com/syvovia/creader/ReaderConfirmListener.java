package com.syvovia.creader;

import android.content.DialogInterface;

// Clears the selection, hides the find bar and shows the chosen page range.
class ReaderConfirmListener implements DialogInterface.OnClickListener {
  ReaderConfirmListener(Reader owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    owner.clearSelection();
    owner.setFindBarVisible(false);
    owner.pdfView.showRange(owner.firstPage + 1, owner.lastPage + 1);
  };

  final Reader owner;
}
