/*
 * Turns gestures on a PdfPageView3 into changes to that view's fields, such as state, flingY,
 * selection, annotIndex and annotRect; the listener keeps no state of its own. A double tap zooms
 * around the tap point. The fling, long-press and single-tap paths act only while state is
 * sta_hold. A fling stores a scroll amount in flingY for PageViewHandler to use up. A long press
 * starts text selection. A single tap finds the page under the finger, then either handles an
 * annotation there or reports a plain page tap through the callback.
 */
package com.radaee.pdfex;

import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.radaee.pdf.Global;

class PageViewGestureListener extends GestureDetector.SimpleOnGestureListener {
  final PdfPageView3 view;

   PageViewGestureListener(PdfPageView3 pageView) {
    this.view = pageView;
  }

  public boolean onDoubleTap(MotionEvent event) {
    // f is the current zoom as a multiple of minZoom; for example, scale 3 with minZoom 1.5 gives
    // 2. zoomAt then receives f plus Global.h and zooms around the tap coordinates.
    float f = this.view.scale / this.view.minZoom;
    this.view.zoomAt(f + Global.h, event.getX(), event.getY(), false);
    return true;
  }

  public boolean onDoubleTapEvent(MotionEvent event) {
    return false;
  }

  public boolean onDown(MotionEvent event) {
    return false;
  }

  public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
    if (this.view.state == InteractionState.sta_hold) {
      // flingX is zeroed, so a fling on this view only ever scrolls vertically.
      this.view.flingX = 0;
      float f = end.getY() - start.getY();
      // a fast and long fling scrolls farther
      if (((velocityY >= 2000.0F) || (velocityY <= -2000.0F)) && ((f > 300.0F) || (f < -300.0F))) {
        // The sign is negated because a downward fling has positive velocity but scrolls content
        // up; the handler consumes flingY tick by tick.
        this.view.flingY = -(int)(Global.i * velocityY / 2.0F);
        this.view.state = InteractionState.sta_none;
      }
      else
      {
        // A slow or short fling keeps only a quarter of the distance a fast, long one would get.
        // For example, velocityY 3000 over 400 px gives -(Global.i*1500), while velocityY 1000
        // gives -(Global.i*125).
        this.view.flingY = -(int)(Global.i * velocityY / 8.0F);
        this.view.state = InteractionState.sta_none;
      }
      return true;
    }
    // Outside sta_hold the fling is not consumed and the fields are left untouched.
    return false;
  }

  public void onLongPress(MotionEvent event) {
    if ((this.view.state != InteractionState.sta_hold) || (this.view.hasPendingPage()) || (!this.view.longPressEnabled))
      return;
    // Adding the scroll offsets turns view coordinates into document coordinates before
    // locatePoint runs.
    this.view.selection = this.view.locatePoint(this.view.scrollX + (int)event.getX(), this.view.scrollY + (int)event.getY());
    // pageItems holds only the visibleCount pages starting at currentPage, at index page -
    // currentPage. With currentPage 4 and visibleCount 3, pages 4 to 6 map to items 0 to 2, and
    // any other page has no item.
    if ((this.view.selection.page < this.view.currentPage) || (this.view.selection.page >= this.view.currentPage + this.view.visibleCount)) {
      this.view.state = InteractionState.sta_none;
      return;
    }
    // The old selection is cleared on every visible page, so only the page under the new press can
    // hold one.
    for (int i = 0; i < this.view.visibleCount; i++)
      this.view.pageItems[i].clearSelection();
    // If the page's text is not loaded yet, loading is posted and state waits in sta_sel_prepare.
    // Message 2 in PageViewHandler later moves it to sta_sel.
    if (this.view.pageItems[(this.view.selection.page - this.view.currentPage)].isTextReady())
      this.view.state = InteractionState.sta_sel;
    else {
      this.view.taskRunner.postLoadText(this.view.pageItems[(this.view.selection.page - this.view.currentPage)]);
      this.view.state = InteractionState.sta_sel_prepare;
    }
    // The press point is kept in view coordinates, without the scroll offsets, as the selection's
    // starting point.
    this.view.downX = event.getX();
    this.view.downY = event.getY();
    if (this.view.callback != null) {
      this.view.callback.onSelectStart();
      this.view.callback.onRedraw();
    }
  }

  public boolean onScroll(MotionEvent start, MotionEvent end, float distanceX, float distanceY) {
    return false;
  }

  public void onShowPress(MotionEvent event) {
  }

  public boolean onSingleTapConfirmed(MotionEvent event) {
    return false;
  }

  public boolean onSingleTapUp(MotionEvent event) {
    // Outside sta_hold, or while a page is pending, the stale selection is dropped and the tap is
    // not consumed.
    if ((this.view.state != InteractionState.sta_hold) || (this.view.hasPendingPage())) {
      this.view.selection = null;
      return false;
    }
    this.view.selection = this.view.locatePoint(this.view.scrollX + (int)event.getX(), this.view.scrollY + (int)event.getY());
    if ((this.view.selection.page < this.view.currentPage) || (this.view.selection.page >= this.view.currentPage + this.view.visibleCount)) {
      this.view.selection = null;
      this.view.state = InteractionState.sta_none;
      return false;
    }
    this.view.paint.setStyle(Paint.Style.STROKE);
    this.view.paint.setARGB(255, 0, 0, 0);
    // f is the tap's y within the selected page. For example, scrollY 1000, tap y 200, pageTop 900
    // and pageGap 20 give 1000+200-900-10 = 290. The x passed to hitTest is shifted the same way,
    // by scrollX and half the gap.
    float f = this.view.scrollY + event.getY() - this.view.pageTop(this.view.selection.page) - this.view.pageGap / 2;
    this.view.annotIndex = this.view.pageItems[(this.view.selection.page - this.view.currentPage)].hitTest(event.getX() + this.view.scrollX - this.view.pageGap / 2, f);
    // A nonzero annotIndex means the tap hit an annotation; zero falls through to an ordinary
    // single tap.
    if (this.view.annotIndex != 0) {
      // A new array is filled with the hit annotation's bounds while state becomes sta_annot.
      this.view.annotRect = new float[4];
      this.view.pageItems[(this.view.selection.page - this.view.currentPage)].getAnnotBounds(this.view.annotIndex, this.view.annotRect);
      this.view.state = InteractionState.sta_annot;
      // Without an annotListener the tap only records the hit and redraws, leaving state in
      // sta_annot.
      if (this.view.annotListener != null) {
        PageView page = this.view.pageItems[(this.view.selection.page - this.view.currentPage)];
        int editType = page.getEditType(this.view.annotIndex);
        int comboCount = page.getComboItemCount(this.view.annotIndex);
        int checkStatus = page.getCheckStatus(this.view.annotIndex);
        // Each of the three form branches also needs view.document.c() to be true. checkStatus 0
        // sets the value true, 1 sets it false, and 2 or 3 call setRadio. Any other non-negative
        // value changes nothing but still re-renders.
        if ((this.view.document.c()) && (checkStatus >= 0)) {
          switch (checkStatus)
          {
          case 0:
            page.setCheckValue(this.view.annotIndex, true);
            break;
          case 1:
            page.setCheckValue(this.view.annotIndex, false);
            break;
          case 2:
          case 3:
            page.setRadio(this.view.annotIndex);
          }

          // After the toggle, the page is re-rendered, the annotations refreshed and the view
          // invalidated, and state drops to sta_none rather than staying in sta_annot.
          this.view.taskRunner.postCancelAndRender(page);
          this.view.annotListener.refreshAnnots();
          this.view.annotListener.invalidateView();
          this.view.state = InteractionState.sta_none;
        }
        else if ((this.view.document.c()) && (editType > 0)) {
          float[] rect = new float[4];
          page.getAnnotRect(this.view.annotIndex, rect);
          // Each corner is moved from page to view coordinates: x - scrollX + pageGap/2, and y +
          // pageTop - scrollY + pageGap/2.
          this.view.annotListener.onEditOpen(editType, page.getEditText(this.view.annotIndex), page.getEditFontSize(this.view.annotIndex), rect[0] - this.view.scrollX + this.view.pageGap / 2, rect[1] + this.view.pageTop(this.view.selection.page) - this.view.scrollY + this.view.pageGap / 2, rect[2] - this.view.scrollX + this.view.pageGap / 2, rect[3] + this.view.pageTop(this.view.selection.page) - this.view.scrollY + this.view.pageGap / 2);
        }
        else if ((this.view.document.c()) && (comboCount >= 0)) {
          float[] rect = new float[4];
          page.getAnnotBounds(this.view.annotIndex, rect);
          this.view.annotListener.onComboOpen(page.getComboSelection(this.view.annotIndex), page.getComboItems(this.view.annotIndex), rect[0] - this.view.scrollX + this.view.pageGap / 2, rect[1] + this.view.pageTop(this.view.selection.page) - this.view.scrollY + this.view.pageGap / 2, rect[2] - this.view.scrollX + this.view.pageGap / 2, rect[3] + this.view.pageTop(this.view.selection.page) - this.view.scrollY + this.view.pageGap / 2);
        }
        else
        {
          // Every possible action is queried. Absence shows as a negative destPage, a null string
          // or a false resetAction.
          int destPage = page.getAnnotDest(this.view.annotIndex);
          String uri = page.getAnnotUri(this.view.annotIndex);
          String sound = page.getAnnotSound(this.view.annotIndex);
          String movie = page.getAnnotMovie(this.view.annotIndex);
          String rendition = page.getAnnotRendition(this.view.annotIndex);
          String remoteLink = page.getAnnotRemoteLink(this.view.annotIndex);
          boolean resetAction = page.isResetAction(this.view.annotIndex);
          String fieldName = page.getFieldName(this.view.annotIndex);

          if (this.view.document.c()) {
            AnnotListener listener = this.view.annotListener;
            // hasAction is true if any one of the queried actions is present.
            boolean hasAction = (destPage >= 0) || (uri != null) || (sound != null) || (movie != null) || (rendition != null) || (remoteLink != null) || (resetAction) || (fieldName != null);

            boolean hasPopup = page.getAnnotText(this.view.annotIndex) != null;

            listener.onAnnotMenu(hasAction, hasPopup);
          }
          else
          {
            // When document.c() is false the action runs at once instead of opening a menu, and
            // state stays sta_annot.
            this.view.performAnnot();
          }
        }
      }
      // Every annotation hit is consumed and redrawn, whichever branch ran.
      if (this.view.callback != null)
        this.view.callback.onRedraw();
      return true;
    }
    // Without a callback the tap is not consumed and the state stays in hold.
    if (this.view.callback != null) {
      this.view.state = InteractionState.sta_none;
      this.view.callback.onPageTap(event.getX(), event.getY());
      return true;
    }
    return false;
  }
}
