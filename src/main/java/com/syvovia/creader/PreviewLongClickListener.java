/*
 * Returns true for every long click on the preview, consuming it so no default long-press action
 * follows.
 */
package com.syvovia.creader;

import android.view.View;

// Consumes long clicks on the preview.
class PreviewLongClickListener implements View.OnLongClickListener {
  PreviewLongClickListener(PreviewPage owner) {
    this.owner = owner;
  }

  @Override
  public boolean onLongClick(View v) {
    return true;
  }

  final PreviewPage owner;
}
