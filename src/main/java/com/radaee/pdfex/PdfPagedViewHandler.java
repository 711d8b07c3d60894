/*
 * Runs PdfPageView2's posted messages, choosing the work by msg.what. 0 redraws, 1 reports a
 * search result and on success moves to the search object's page, 2 finishes a pending text load
 * for selection, and 100 steps the scroll. In sta_scroll, message 100 moves scrollX by part of
 * flingDeltaX each time. In any other state it only redraws while one of the three page views is
 * rendering.
 */
package com.radaee.pdfex;

import android.os.Handler;
import android.os.Message;

import com.radaee.pdf.Global;

class PdfPagedViewHandler extends Handler {
    final PdfPageView2 view;

    /**
     * 构造函数，设置所关联的控件对象。
     *
     * @param _view 要关联的控件对象。
     */
    PdfPagedViewHandler(PdfPageView2 _view) {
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
            if (view.callback != null)
                view.callback.onRedraw();
        } else if (msg.what == 1) {
            if (msg.arg1 == 1) {
                if (view.callback != null)
                    view.callback.onFound(true);
                // setPage moves to the page where the search stopped on a match.
                view.setPage(view.search.getPageIndex());
            } else {
                if (view.callback != null) {
                    view.callback.onFound(false);
                    view.callback.onRedraw();
                }
            }
        } else if (msg.what == 2) {
            if (view.state == InteractionState.sta_sel_prepare) {
                view.state = InteractionState.sta_sel;
                if (view.callback != null) {
                    view.callback.onRedraw();
                }

            }
        } else if (msg.what == 100) {
            if (view.state == InteractionState.sta_scroll) {
                // The vertical remainder is dropped, so the scroll moves horizontally only.
                view.flingDeltaY = 0;
                //每次至少移动一个像素，直到剩余偏移量为零
                int offset = (int) (view.flingDeltaX * Global.j);
                if (view.flingDeltaX > 0)
                {
                    if (offset == 0)
                        offset = 1;
                } else if (view.flingDeltaX < 0) {
                    if (offset == 0)
                        offset = -1;
                }

                view.flingDeltaX -= offset;
                // Unlike the continuous view, the step is applied straight to scrollX through
                // scrollTo.
                view.scrollTo(view.scrollX + offset, view.scrollY);
                if (view.flingDeltaX == 0)
                    view.state = InteractionState.sta_none;
                if (view.callback != null)
                    view.callback.onRedraw();
            } else {
                // One redraw is enough however many slots are rendering, hence the break after the
                // first.
                for (int i = 0; i < 3; i++) {
                    if (view.pageViews[i] != null && view.pageViews[i].isRendering()) {
                        if (view.callback != null)
                            view.callback.onRedraw();
                        break;
                    }
                }
            }
        }
        super.handleMessage(msg);
    }
}
