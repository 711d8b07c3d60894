package com.syvovia.creader;

import android.content.DialogInterface;

// No-op click listener for dialogs shown by DetailChromeClient.
class DialogOwnerNoopListener implements DialogInterface.OnClickListener {
  DialogOwnerNoopListener(DetailChromeClient owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {};

  final DetailChromeClient owner;
}
