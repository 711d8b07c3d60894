/*
 * Turns gestures on a PdfPageView into changes of its mode field and calls on its listeners,
 * acting only while the mode is sta_hold. A tap hit-tests the current page at the tapped point
 * plus the scroll offset. A hit stores annotHandle and annotRect, enters sta_annot and asks
 * annotListener to toggle a check, open an edit box, open a combo list or show a menu. A miss
 * finishes the scroll and reports a page tap. A tap miss and a horizontal fling both call
 * finishScroll and leave sta_scroll set while a drag offset remains, which
 * PdfContinuousViewHandler's message 100 then steps off; a long press enters text selection, and a
 * double tap zooms around the tap point.
 */
package com.radaee.pdfex;

import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.radaee.pdf.Global;

class PdfContinuousViewGestureListener extends GestureDetector.SimpleOnGestureListener {
    /**
     * 关联的视图对象。
     */
    final PdfPageView view;

    /**
     * 构造函数，设置所关联的控件对象。
     *
     * @param _view 要关联的控件对象。
     */
    PdfContinuousViewGestureListener(PdfPageView _view) {
        view = _view;
    }

    /**
     * 当触摸事件按下时调用。
     *
     * @param event 引发事件按下的动作对象。
     * @return 始终返回false。
     */
    @Override
    public boolean onDown(MotionEvent event) {
        return false;
    }

    /**
     * 该触发事件在这里并没有直接使用。
     */
    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * 当触摸事件松开且没有发生拖移时调用。
     *
     * @param event 引发事件松开的动作对象。
     * @return true表示事件已被处理，false表示继续让其他处理器处理。
     * <p/>
     * 在sta_hold状态且页面未在渲染时，先检测是否点中注释；
     * 点中则进入sta_annot状态并通知监听器，否则结束滚动并触发页面点击事件。
     */
    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        boolean handled = true;
        // Taps are acted on only in sta_hold with the page done rendering; in any other case
        // annotHandle is cleared and false is returned.
        if (view.mode == InteractionState.sta_hold && !view.curPage.isRendering()) {
            // strokePaint is set to a black outline before the hit test, whatever the result.
            view.strokePaint.setStyle(Paint.Style.STROKE);
            view.strokePaint.setARGB(0xff, 0x00, 0x00, 0x00);
            // Screen coordinates become page coordinates by adding the scroll offset, e.g. a tap
            // at x 100 with scrollX 250 is tested at 350; a handle of 0 means nothing was hit.
            view.annotHandle = view.curPage.hitTest(event.getX() + view.scrollX, event.getY() + view.scrollY);
            if (view.annotHandle != 0) {
                // annotRect is a fresh array on each hit, filled with the annotation's bounds and
                // kept on the view alongside annotHandle.
                view.annotRect = new float[4];
                view.curPage.getAnnotBounds(view.annotHandle, view.annotRect);
                view.mode = InteractionState.sta_annot;
                if (view.annotListener != null) {
                    // All three properties are read first, and the branches below test them in a
                    // fixed priority: check status, then edit type, then combo count, then the
                    // generic menu.
                    int edit_type = view.curPage.getEditType(view.annotHandle);
                    int combo_count = view.curPage.getComboItemCount(view.annotHandle);
                    int check_status = view.curPage.getCheckStatus(view.annotHandle);
                    // A check box or radio button (a check status of 0 or more) is handled in place:
                    // the page is re-rendered and the state returns to none without a menu.
                    if (view.document.c() && check_status >= 0) {
                        // Status 0 sets the check and 1 clears it, while 2 and 3 select the radio
                        // button; any other non-negative status changes nothing but still triggers
                        // the re-render below.
                        switch (check_status) {
                            case 0:
                                view.curPage.setCheckValue(view.annotHandle, true);
                                break;
                            case 1:
                                view.curPage.setCheckValue(view.annotHandle, false);
                                break;
                            case 2:
                            case 3:
                                view.curPage.setRadio(view.annotHandle);
                                break;
                        }
                        // postCancelAndRender queues the changed page for the renderer, then the
                        // listener refreshes annotations and the view before the mode drops back
                        // to sta_none.
                        view.renderer.postCancelAndRender(view.curPage);
                        view.annotListener.refreshAnnots();
                        view.annotListener.invalidateView();
                        view.mode = InteractionState.sta_none;
                    } else if (view.document.c() && edit_type > 0) {
                        float[] rect = new float[4];
                        view.curPage.getAnnotRect(view.annotHandle, rect);
                        // The edit rectangle is handed over in screen coordinates by subtracting
                        // the scroll offset, the inverse of the hit-test step; e.g. a left edge at
                        // 350 with scrollX 250 opens at 100.
                        view.annotListener.onEditOpen(edit_type, view.curPage.getEditText(view.annotHandle), view.curPage.getEditFontSize(view.annotHandle), rect[0] - view.scrollX, rect[1] - view.scrollY, rect[2] - view.scrollX, rect[3] - view.scrollY);
                    } else if (view.document.c() && combo_count >= 0) {
                        float[] rect = new float[4];
                        view.curPage.getAnnotBounds(view.annotHandle, rect);
                        // Unlike the edit branch, the combo position comes from getAnnotBounds,
                        // shifted back to the screen by the same scroll offset.
                        view.annotListener.onComboOpen(view.curPage.getComboSelection(view.annotHandle), view.curPage.getComboItems(view.annotHandle), rect[0] - view.scrollX, rect[1] - view.scrollY, rect[2] - view.scrollX, rect[3] - view.scrollY);
                    } else {
                        // Every action the annotation may carry is read so the menu can be told
                        // whether any exists: a dest of 0 or more, any non-null string, or a reset
                        // action counts.
                        int dest = view.curPage.getAnnotDest(view.annotHandle);
                        String uri = view.curPage.getAnnotUri(view.annotHandle);
                        String sound = view.curPage.getAnnotSound(view.annotHandle);
                        String movie = view.curPage.getAnnotMovie(view.annotHandle);
                        String rendition = view.curPage.getAnnotRendition(view.annotHandle);
                        String remote_link = view.curPage.getAnnotRemoteLink(view.annotHandle);
                        boolean reset_action = view.curPage.isResetAction(view.annotHandle);
                        String field_name = view.curPage.getFieldName(view.annotHandle);
                        if (view.document.c()) {
                            // The first flag is true when any action exists and the second when
                            // the annotation has text; when view.document.c() is false the
                            // annotation is performed at once instead.
                            view.annotListener.onAnnotMenu((
                                    dest >= 0 ||
                                            uri != null ||
                                            sound != null ||
                                            movie != null ||
                                            rendition != null) || remote_link != null || reset_action || field_name != null, view.curPage.getAnnotText(view.annotHandle) != null);
                        } else
                            view.performAnnot();
                    }
                }
                // The redraw runs for every annotation hit, whether or not annotListener is set.
                if (view.viewListener != null)
                    view.viewListener.onRedraw();
            } else {
                if (view.viewListener != null) {
                    // A tap on empty space ends the drag at the tap point; a leftover offset on
                    // either axis keeps the view in sta_scroll for the handler to move, otherwise
                    // it goes idle.
                    view.finishScroll(event.getX(), event.getY());
                    if (view.dragOffsetX == 0 && view.dragOffsetY == 0)
                        view.mode = InteractionState.sta_none;
                    else
                        view.mode = InteractionState.sta_scroll;
                    view.viewListener.onPageTap(event.getX(), event.getY());
                } else
                    handled = false;
            }
        } else {
            // Clearing annotHandle drops any earlier annotation hit when the tap is ignored.
            view.annotHandle = 0;
            handled = false;
        }
        return handled;
    }

    /**
     * 当触摸事件发生滚动行为时调用。
     *
     * @param e1        引发拖动事件的起始动作对象。
     * @param e2        当前拖动事件的动作对象。
     * @param distanceX 相对偏移量。
     * @param distanceY 相对偏移量。
     * @return 始终返回false。
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    /**
     * 当触摸事件发生快速滑动行为时调用。<p/>
     * 在sta_hold状态下水平方向的快速滑动会触发翻页滚动。
     *
     * @param e1        引发快速滑动事件的起始动作对象。
     * @param e2        结束快速滑动的动作对象。
     * @param velocityX 相对的X方向瞬时速率值。
     * @param velocityY 相对的Y方向瞬时速率值。
     * @return true表示事件已被处理，false表示继续让其他处理器处理。
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean handled = false;
        // Only a fling that is faster horizontally than vertically is handled; a vertical fling
        // returns false.
        if (view.mode == InteractionState.sta_hold && view.curPage != null) {
            float vx = velocityX < 0 ? -velocityX : velocityX, vy = velocityY < 0 ? -velocityY : velocityY;
            if (vx > vy) {
                view.finishScroll(e2.getX(), e2.getY());
                if (view.dragOffsetX == 0)
                    view.mode = InteractionState.sta_none;
                else {
                    // edge is the larger of the view width and one page plus the gap, the distance
                    // used for a full page step.
                    int edge = view.viewWidth;
                    if (edge < view.curPage.width + view.pageGap)
                        edge = view.curPage.width + view.pageGap;
                    // A fling against the remaining drag direction adds or subtracts one edge so
                    // the offset points the way of the fling; e.g. with edge 1080, a rightward
                    // fling with dragOffsetX -300 leaves 780.
                    if (velocityX > 0 && view.dragOffsetX < 0) {
                        view.dragOffsetX += edge;
                    }
                    if (velocityX < 0 && view.dragOffsetX > 0) {
                        view.dragOffsetX -= edge;
                    }
                    view.mode = InteractionState.sta_scroll;
                }
                handled = true;
            }
        }
        return handled;
    }

    /**
     * 长按时调用，进入文字选择状态。
     *
     * @param event 引发事件的动作对象。
     */
    @Override
    public void onLongPress(MotionEvent event) {
        // Selection starts only in sta_hold, with the page done rendering and longPressEnabled
        // set.
        if (view.mode == InteractionState.sta_hold && !view.curPage.isRendering() && view.longPressEnabled) {
            if (view.curPage.isTextReady()) {
                view.mode = InteractionState.sta_sel;
            } else {
                // Without loaded text the load is queued and the mode waits in sta_sel_prepare,
                // which PdfContinuousViewHandler turns into sta_sel on message 2.
                view.renderer.postLoadText(view.curPage);
                view.mode = InteractionState.sta_sel_prepare;
            }
            // The press point is stored in downX and downY for the selection that follows.
            view.downX = event.getX();
            view.downY = event.getY();
            if (view.viewListener != null) {
                view.viewListener.onSelectStart();
                view.viewListener.onRedraw();
            }
        }
    }

    /**
     * 单击确认时调用。
     *
     * @param e 单击确认的动作对象。
     * @return 始终返回false。
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    /**
     * 双击事件，按双击位置进行缩放。
     *
     * @param event 双击的第二次按下的动作对象。
     * @return 始终返回true。
     */
    @Override
    public boolean onDoubleTap(MotionEvent event) {
        // The target scale is zoom divided by minScale plus Global.h; e.g. zoom 2 and minScale 1
        // give 2 plus Global.h.
        float max_scale = view.zoom / view.minScale;
        view.zoomTo(max_scale + Global.h, event.getX(), event.getY(), false);
        return true;
    }

    /**
     * 双击手势过程中发生的事件。
     *
     * @param e 双击的动作对象。
     * @return 始终返回false。
     */
    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }
}
