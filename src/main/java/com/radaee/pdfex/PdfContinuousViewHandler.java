/*
 * Runs PdfPageView's posted messages, choosing the work by msg.what. 0 redraws, 1 reports a search
 * result and on success moves to the searcher's page, 2 finishes a pending text load for
 * selection, and 100 steps the drag animation. Message 100 moves pages only in sta_scroll,
 * shrinking the dragOffsetX that PdfContinuousViewGestureListener left behind; in any other state
 * it just redraws while the current page is rendering.
 */
package com.radaee.pdfex;

import android.os.Handler;
import android.os.Message;

import com.radaee.pdf.Global;

class PdfContinuousViewHandler extends Handler {
    final PdfPageView view;

    /**
     * 构造函数，设置所关联的控件对象。
     *
     * @param _view 要关联的控件对象。
     */
    PdfContinuousViewHandler(PdfPageView _view) {
        view = _view;
    }

    /**
     * 处理发送到视图的消息。
     *
     * @param msg 消息对象。
     */
    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0) {
            if (view.viewListener != null)
                view.viewListener.onRedraw();
        } else if (msg.what == 1) {
            if (msg.arg1 == 1) {
                if (view.viewListener != null)
                    view.viewListener.onFound(true);
                // setPage moves the view to the page where searchHelper stopped on a match.
                view.setPage(view.searchHelper.getPageIndex());
            } else {
                if (view.viewListener != null) {
                    view.viewListener.onFound(false);
                    view.viewListener.onRedraw();
                }
            }
        } else if (msg.what == 2) {
            if (view.mode == InteractionState.sta_sel_prepare) {
                view.mode = InteractionState.sta_sel;
                if (view.viewListener != null) {
                    view.viewListener.onRedraw();
                }

            }
        } else if (msg.what == 100) {
            if (view.mode == InteractionState.sta_scroll) {
                // The vertical offset is dropped, so the animation moves horizontally only.
                view.dragOffsetY = 0;
                //每次至少移动一个像素，直到剩余偏移量为零
                int offset = (int) (view.dragOffsetX * Global.j);
                if (view.dragOffsetX > 0)
                {
                    if (offset == 0)
                        offset = 1;
                } else if (view.dragOffsetX < 0) {
                    if (offset == 0)
                        offset = -1;
                }

                view.pageTurnOffset += offset;
                view.dragOffsetX -= offset;
                // pageTurnOffset sums all steps, and dragScroll is replayed from the original
                // press point shifted by that sum.
                view.dragScroll(view.downX + view.pageTurnOffset, view.downY);
                if (view.dragOffsetX == 0)
                    view.mode = InteractionState.sta_none;
                if (view.viewListener != null)
                    view.viewListener.onRedraw();
            } else if (view.curPage != null && view.curPage.isRendering() && view.viewListener != null)
                view.viewListener.onRedraw();
        }
        super.handleMessage(msg);
    }
}
