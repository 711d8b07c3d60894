/*
 * Handles gestures on the ThumbView strip, where each thumbnail takes a slot of thumbWidth + 4
 * pixels of scrollPos. A fling or tap in touchState 1 sets scrollRemain, which ThumbViewHandler
 * then uses up. Fling and tap both reset touchState to 0 and call onScrollSettled.
 */
package com.radaee.pdfex;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.radaee.pdf.Global;

class ThumbViewGestureListener extends GestureDetector.SimpleOnGestureListener
{
  final ThumbView view;

   ThumbViewGestureListener(ThumbView thumbView)
  {
    this.view = thumbView;
  }

  public boolean onDoubleTap(MotionEvent event)
  {
    return false;
  }

  public boolean onDoubleTapEvent(MotionEvent event)
  {
    return false;
  }

  public boolean onDown(MotionEvent event)
  {
    return false;
  }

  public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY)
  {
    if (this.view.touchState == 1)
    {
      float f = end.getX() - start.getX();
      // a fast and long fling scrolls farther
      if (((velocityX >= 2000.0F) || (velocityX <= -2000.0F)) && ((f > 300.0F) || (f < -300.0F)))
      {
        this.view.scrollRemain = -(int)(Global.i * velocityX / 2.0F);
        this.view.touchState = 0;
      }
      else
      {
        this.view.scrollRemain = -(int)(Global.i * velocityX / 8.0F);
        this.view.touchState = 0;
      }
      // The target is clamped to the range 0 to (doc.b()-1)*(thumbWidth+4), the start of the last
      // slot.
      if (this.view.scrollPos + this.view.scrollRemain < 0)
        this.view.scrollRemain = (0 - this.view.scrollPos);
      if (this.view.scrollPos + this.view.scrollRemain > (this.view.doc.b() - 1) * (this.view.thumbWidth + 4))
        this.view.scrollRemain = ((this.view.doc.b() - 1) * (this.view.thumbWidth + 4) - this.view.scrollPos);
      // snap the end position to the nearest thumbnail
      int i = (this.view.scrollPos + this.view.scrollRemain + (this.view.thumbWidth + 4) / 2) / (this.view.thumbWidth + 4) * (this.view.thumbWidth + 4);
      this.view.scrollRemain = (i - this.view.scrollPos);
      if (this.view.listener != null)
      {
        // onScrollSettled fires while scrollRemain is still set, before ThumbViewHandler has moved
        // the strip.
        this.view.listener.onScrollSettled();
      }
      return true;
    }
    return false;
  }

  public void onLongPress(MotionEvent event)
  {
  }

  public boolean onScroll(MotionEvent start, MotionEvent end, float distanceX, float distanceY)
  {
    return false;
  }

  public void onShowPress(MotionEvent event)
  {
  }

  public boolean onSingleTapConfirmed(MotionEvent event)
  {
    return false;
  }

  public boolean onSingleTapUp(MotionEvent event)
  {
    if (this.view.touchState == 1)
    {
      // The current slot is centred in the view, so the tap is measured from that slot. For
      // example, viewWidth 500, slot 100, scrollPos 300 and tap x 260 give 300-200+260 = 360,
      // which is page 3.
      int x = (int)(this.view.scrollPos - (this.view.viewWidth - (this.view.thumbWidth + 4)) / 2 + event.getX());
      // floorDiv keeps a tap left of slot 0 negative, so it is rejected instead of mapping to page
      // 0.
      int page = Math.floorDiv(x, this.view.thumbWidth + 4);

      if ((page >= 0) && (page < this.view.doc.b()))
      {
        // The strip scrolls so the tapped slot becomes scrollPos, the centred position.
        this.view.scrollRemain = (page * (this.view.thumbWidth + 4) - this.view.scrollPos);
        if (this.view.selectedPage != page)
        {
          this.view.selectedPage = page;
          if (this.view.listener != null)
          {
            this.view.listener.onPageSelected(this.view.selectedPage);
          }

        }

        this.view.invalidate();
      }
      else
      {
        // A tap outside every thumbnail cancels any remaining scroll.
        this.view.scrollRemain = 0;
      }
      this.view.touchState = 0;
      if (this.view.listener != null)
      {
        this.view.listener.onScrollSettled();
      }

      return true;
    }

    return false;
  }
}
