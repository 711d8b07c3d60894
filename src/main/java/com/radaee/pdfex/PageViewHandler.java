/*
 * Runs PdfPageView3's queued updates on the handler's thread, switching on msg.what. Message 0
 * redraws, 1 reports a search result, 2 finishes preparing a text selection, and 100 advances a
 * fling by using up the flingY that PageViewGestureListener.onFling stored.
 */
package com.radaee.pdfex;

import android.os.Handler;
import android.os.Message;

import com.radaee.pdf.Global;

class PageViewHandler extends Handler {
  final PdfPageView3 view;

   PageViewHandler(PdfPageView3 pageView) {
    this.view = pageView;
  }

  public void handleMessage(Message msg) {
    if (msg.what == 0) {
      if (this.view.callback != null)
        this.view.callback.onRedraw();
    }
    else if (msg.what == 1)
    {
      // search finished, arg1 == 1 when a hit was found
      if (msg.arg1 == 1) {
        if (this.view.callback != null)
          this.view.callback.onFound(true);
        // On a hit the view scrolls to the match instead of only redrawing.
        this.view.scrollToSearchHit();
      }
      else if (this.view.callback != null) {
        this.view.callback.onFound(false);
        this.view.callback.onRedraw();
      }
    }
    else if (msg.what == 2)
    {
      // The state is promoted only if it is still sta_sel_prepare, so a message arriving after the
      // selection was abandoned does nothing.
      if (this.view.state == InteractionState.sta_sel_prepare) {
        this.view.state = InteractionState.sta_sel;
        if (this.view.callback != null)
          this.view.callback.onRedraw();
      }
    }
    else if (msg.what == 100) {
      // fling tick: move a fraction of the remaining distance, at least one pixel
      if (this.view.flingY != 0) {
        // The step is flingY times Global.j, cut toward zero. Clamping it to at least ±1 makes
        // flingY reach 0 even when that fraction rounds to nothing.
        int i = (int)(this.view.flingY * Global.j);
        if (this.view.flingY > 0 ? i < 1 : false)
          i = 1;
        if ((this.view.flingY < 0) && (i > -1))
          i = -1;
        // The step is taken off flingY before scrolling, so flingY always holds the distance still
        // to go.
        this.view.flingY -= i;
        this.view.scrollTo(this.view.scrollX, this.view.scrollY + i);
        if (this.view.callback != null)
          this.view.callback.onRedraw();
      }
      else if (this.view.hasPendingPage()) {
        if (this.view.callback != null)
          this.view.callback.onRedraw();
      }
    }
    super.handleMessage(msg);
  }
}
