/*
 * Moves the reader's pdf view to the page number typed into the page field. The number is
 * one-based, so it is turned into the zero-based index that gotoPage takes.
 */
package com.syvovia.creader;

import android.text.Editable;
import android.text.TextWatcher;

// Jumps to the page number typed into the page field.
class PageNumberWatcher implements TextWatcher {
  PageNumberWatcher(Reader owner) {
    this.owner = owner;
  }

  @Override
  public void afterTextChanged(Editable s) {
    // Edits are acted on only while the field has focus, so text written into it elsewhere while
    // it is unfocused causes no jump.
    if (owner.pageField.hasFocus()) {
      String content = owner.pageField.getText().toString().trim();
      if (!content.equals("")) {
        // The watcher is detached during the jump and attached again after it, so any text change
        // the page move makes on the field does not call this method again.
        owner.pageField.removeTextChangedListener(owner.pageWatcher);

        // Typing 12 goes to index 11; Integer.parseInt throws NumberFormatException on text that
        // is not a plain integer.
        int pg = Integer.parseInt(content);
        owner.pdfView.gotoPage(pg - 1);
        owner.pageField.addTextChangedListener(owner.pageWatcher);
      }
    }
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count,
      int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  final Reader owner;
}
