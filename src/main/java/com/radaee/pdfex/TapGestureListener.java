/*
 * Handles taps on a PageViewer by reading and writing its fields directly. A double tap steps the
 * zoom and reloads the same page. A long press during a held touch enters selection. A single tap
 * turns pages from two edge zones or passes the point to the callback. The down, fling, scroll and
 * double-tap-event callbacks return false, so those events stay unconsumed.
 */
package com.radaee.pdfex;

import android.view.MotionEvent;

class TapGestureListener extends android.view.GestureDetector.SimpleOnGestureListener {
    final PageViewer view;

    TapGestureListener(PageViewer _view) {
        super();
        view = _view;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Zoom steps by 0.5 and wraps back to 1.5 once it passes 3.0: 2.5 becomes 3.0, then 3.0
        // becomes 3.5 and is reset to 1.5.
        view.zoom += 0.5f;
        if (view.zoom > 3.0f) view.zoom = 1.5f;
        int pgno = view.pageIndex;
        // Clearing pageIndex to -1 makes the stored index differ from pgno when setPage receives
        // it.
        view.pageIndex = -1;
        view.setPage(pgno);
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Selection starts only from a held press, when the page is not rendering and
        // long press is enabled.
        if (view.interactionState == InteractionState.sta_hold && !view.pageView.isRendering() && view.longPressEnabled) {
            view.interactionState = InteractionState.sta_sel;
            view.downX = e.getX();
            view.downY = e.getY();
            if (view.callback != null) {
                view.callback.onSelectStart();
                view.callback.onRedraw();
            }
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        boolean ret = true;
        float x = e.getX();
        float y = e.getY();
        // tap zones on the left and right edges, vertically centred
        if (x > 4.0f && x < 44.0f && y > view.viewHeight / 2 - 40 && y < view.viewHeight / 2 + 40) {
            // Each zone is 40 pixels wide, 4 to 44 pixels from its edge, and 80 pixels tall. With
            // viewHeight 1200, y must lie strictly between 560 and 640.
            view.interactionState = InteractionState.sta_none;
            view.prevPage();
        } else if (x < view.viewWidth - 4 && x > view.viewWidth - 44 && y > view.viewHeight / 2 - 40 && y < view.viewHeight / 2 + 40) {
            view.interactionState = InteractionState.sta_none;
            view.nextPage();
        } else if (view.callback != null) {
            view.interactionState = InteractionState.sta_none;
            view.callback.onPageTap(e.getX(), e.getY());
        } else ret = false;
        return ret;
    }
}
