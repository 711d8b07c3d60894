/*
 * Turns gestures on a PdfPageView2 into state changes and callbacks, acting only while state is
 * sta_hold. The view keeps up to three loaded PageView objects in pageViews, starting at page
 * currentPage. Long press and tap both find the page column by dividing the scrolled x by
 * pageWidth, then convert to page-local coordinates by removing the column start and the centring
 * margin. A long press clears selections on the loaded pages and enters sta_sel or
 * sta_sel_prepare. A tap hit-tests annotations and toggles a check, opens an edit or combo box,
 * shows a menu, or reports a page tap; double tap zooms around the tap point, and fling and scroll
 * return false.
 */
package com.radaee.pdfex;

import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.radaee.pdf.Global;

class PdfPagedViewGestureListener extends GestureDetector.SimpleOnGestureListener {
    final PdfPageView2 view;

    /**
     * 构造函数，设置所关联的控件对象。
     *
     * @param _view 要关联的控件对象。
     */
    PdfPagedViewGestureListener(PdfPageView2 _view) {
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
     * 当触摸事件发生快速滑动行为时调用。
     *
     * @param e1        引发快速滑动事件的起始动作对象。
     * @param e2        结束快速滑动的动作对象。
     * @param velocityX 相对的X方向瞬时速率值。
     * @param velocityY 相对的Y方向瞬时速率值。
     * @return 始终返回false。
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * 长按时调用，进入文字选择状态。
     *
     * @param event 引发事件的动作对象。
     */
    @Override
    public void onLongPress(MotionEvent event) {
        if (view.state == InteractionState.sta_hold && view.longPressEnabled) {
            PagePosition pos = new PagePosition();
            // Pages sit side by side, so the column is (scrollX + x) / pageWidth; e.g. scrollX
            // 2000, x 300 and pageWidth 1000 give page 2.
            pos.page = (view.scrollX + (int) event.getX()) / view.pageWidth;
            // A page outside the three loaded page views, or an empty slot, returns the view to idle.
            if (pos.page < view.currentPage || pos.page >= view.currentPage + 3 || view.pageViews[pos.page - view.currentPage] == null) {
                view.state = InteractionState.sta_none;
                return;
            }
            // offsetX removes the column start and half the spare width; continuing the example
            // with a page view 800 wide, 2300 - 2000 - 100 gives 200.
            pos.offsetX = (view.scrollX + (int) event.getX() - pos.page * view.pageWidth) - ((view.pageWidth - view.pageViews[pos.page - view.currentPage].width) / 2);
            // offsetY removes only the vertical centring margin, since no page index enters the y
            // calculation.
            pos.offsetY = (view.scrollY + (int) event.getY()) - ((view.pageHeight - view.pageViews[pos.page - view.currentPage].height) / 2);
            // While the pressed page is still rendering nothing changes and state stays sta_hold.
            if (!view.pageViews[pos.page - view.currentPage].isRendering()) {
                view.hitPosition = pos;
                if (view.hitPosition.page >= view.currentPage && view.hitPosition.page < view.currentPage + 3) {
                    // Selection is cleared in all three slots first, so the new selection starts
                    // on the pressed page alone.
                    for (int i = 0; i < 3; i++) {
                        if (view.pageViews[i] != null) {
                            view.pageViews[i].clearSelection();
                        }
                    }

                    if (view.pageViews[view.hitPosition.page - view.currentPage].isTextReady()) {
                        view.state = InteractionState.sta_sel;
                    } else {
                        // Text loading is queued for that page, and PdfPagedViewHandler switches
                        // sta_sel_prepare to sta_sel on message 2.
                        view.renderer.postLoadText(view.pageViews[view.hitPosition.page - view.currentPage]);
                        view.state = InteractionState.sta_sel_prepare;
                    }
                    view.downX = event.getX();
                    view.downY = event.getY();
                    if (view.callback != null) {
                        view.callback.onSelectStart();
                        view.callback.onRedraw();
                    }
                } else {
                    view.state = InteractionState.sta_none;
                }
            }
        }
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
     * 在sta_hold状态下，若点中已加载页面上的注释，则进入sta_annot状态并通知监听器；
     * 否则触发页面点击事件。
     */
    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        boolean handled = false;
        if (view.state == InteractionState.sta_hold) {
            // x and y are the tap in scrolled content coordinates, and px is the page column that
            // contains x.
            int x = (int) event.getX() + view.scrollX;
            int y = (int) event.getY() + view.scrollY;
            int px = x / view.pageWidth;
            // vx and vy are page-local like in onLongPress, but the centring margin uses
            // view.document.b and view.document.c of px times scale instead of the page view's
            // size.
            int vx = (int) (x - px * view.pageWidth - (view.pageWidth - view.document.b(px) * view.scale) / 2);
            int vy = (int) (y - (view.pageHeight - view.document.c(px) * view.scale) / 2);
            // Pages outside currentPage to currentPage + 2, empty slots and pages still rendering
            // are all treated as a plain page tap.
            if (px < view.currentPage || px > view.currentPage + 2 || view.pageViews[px - view.currentPage] == null || view.pageViews[px - view.currentPage].isRendering()) {
                if (view.callback != null) {
                    view.state = InteractionState.sta_none;
                    view.callback.onPageTap(event.getX(), event.getY());
                    handled = true;
                }
            } else {
                PageView page = view.pageViews[px - view.currentPage];
                view.paint.setStyle(Paint.Style.STROKE);
                view.paint.setARGB(0xff, 0x00, 0x00, 0x00);
                // A result of 0 from hitTest means no annotation lies at the point.
                view.annotIndex = page.hitTest(vx, vy);
                if (view.annotIndex != 0) {
                    view.annotBounds = new float[4];
                    page.getAnnotBounds(view.annotIndex, view.annotBounds);
                    // hitPosition records the page and page-local point of the hit annotation.
                    view.hitPosition = new PagePosition();
                    view.hitPosition.page = px;
                    view.hitPosition.offsetX = vx;
                    view.hitPosition.offsetY = vy;
                    view.state = InteractionState.sta_annot;
                    if (view.annotListener != null) {
                        int edit_type = page.getEditType(view.annotIndex);
                        int combo_count = page.getComboItemCount(view.annotIndex);
                        // pos_x and pos_y give the page's top-left on screen; e.g. page 1,
                        // pageWidth 1000, scrollX 1200 and a page 800 wide give 1000 - 1200 + 100
                        // = -100.
                        int pos_x = view.hitPosition.page * view.pageWidth - view.scrollX + (view.pageWidth - page.width) / 2;
                        int pos_y = -view.scrollY + (view.pageHeight - page.height) / 2;
                        int check_status = page.getCheckStatus(view.annotIndex);
                        // A check box or radio button is handled in place and the state goes back to
                        // none without a menu.
                        if (view.document.c() && check_status >= 0) {
                            // Status 0 sets the check and 1 clears it, 2 and 3 select the radio
                            // button, and any other non-negative status only re-renders.
                            switch (check_status) {
                                case 0:
                                    page.setCheckValue(view.annotIndex, true);
                                    break;
                                case 1:
                                    page.setCheckValue(view.annotIndex, false);
                                    break;
                                case 2:
                                case 3:
                                    page.setRadio(view.annotIndex);
                                    break;
                            }
                            // The changed page is queued for rendering, and the listener refreshes
                            // annotations and the view before state returns to sta_none.
                            view.renderer.postCancelAndRender(page);
                            view.annotListener.refreshAnnots();
                            view.annotListener.invalidateView();
                            view.state = InteractionState.sta_none;
                        } else if (view.document.c() && edit_type > 0) {
                            float rect[] = new float[4];
                            page.getAnnotRect(view.annotIndex, rect);
                            // Page rectangles reach the screen by adding pos_x and pos_y to each
                            // corner.
                            view.annotListener.onEditOpen(edit_type, page.getEditText(view.annotIndex), page.getEditFontSize(view.annotIndex), rect[0] + pos_x, rect[1] + pos_y, rect[2] + pos_x, rect[3] + pos_y);
                        } else if (view.document.c() && combo_count >= 0) {
                            float rect[] = new float[4];
                            page.getAnnotBounds(view.annotIndex, rect);
                            // The combo position comes from getAnnotBounds rather than the
                            // getAnnotRect used for edit boxes.
                            view.annotListener.onComboOpen(page.getComboSelection(view.annotIndex), page.getComboItems(view.annotIndex), rect[0] + pos_x, rect[1] + pos_y, rect[2] + pos_x, rect[3] + pos_y);
                        } else {
                            // Every action the annotation may carry is read; a dest of 0 or more,
                            // any non-null string, or a reset action makes the menu's first flag
                            // true.
                            int dest = page.getAnnotDest(view.annotIndex);
                            String uri = page.getAnnotUri(view.annotIndex);
                            String sound = page.getAnnotSound(view.annotIndex);
                            String movie = page.getAnnotMovie(view.annotIndex);
                            String rendition = page.getAnnotRendition(view.annotIndex);
                            String remote_link = page.getAnnotRemoteLink(view.annotIndex);
                            boolean reset_action = page.isResetAction(view.annotIndex);
                            String field_name = page.getFieldName(view.annotIndex);
                            // The second menu flag tells whether the annotation has text; when
                            // view.document.c() is false the annotation is performed at once
                            // instead.
                            if (view.document.c()) {
                                view.annotListener.onAnnotMenu((
                                        dest >= 0 ||
                                                uri != null ||
                                                sound != null ||
                                                movie != null ||
                                                rendition != null) || remote_link != null || reset_action || field_name != null, page.getAnnotText(view.annotIndex) != null);
                            } else
                                view.performAnnot();
                        }
                    }
                    if (view.callback != null)
                        view.callback.onRedraw();
                    // Any annotation hit counts as handled, even when no listener is set.
                    handled = true;
                } else if (view.callback != null) {
                    view.state = InteractionState.sta_none;
                    view.callback.onPageTap(event.getX(), event.getY());
                    handled = true;
                }
            }
        }
        return handled;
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
        // The zoom target is scale divided by minScale plus Global.h, applied around the tap
        // point.
        float scale = view.scale / view.minScale;
        view.zoomAt(scale + Global.h, event.getX(), event.getY(), false);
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
