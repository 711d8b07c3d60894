/*
 * Runs PdfViewController's posted messages, choosing the work by msg.what. 0 redraws, 1 reports a
 * search result and on success moves to the searcher's page, and 100 advances a page-turn
 * animation. In sta_scroll with a nonzero scrollMode, a negative mode moves curX left and curY by
 * scrollOffset times edgeSize each message. A positive mode moves both the other way until curX
 * reaches viewWidth. Outside that state, message 100 only redraws while the current tile is
 * rendering.
 */
package com.radaee.pdfex;

import android.os.Handler;
import android.os.Message;

/**
 * 视图的消息处理器。
 */
class PdfViewHandler extends Handler {
    /**
     * 关联的视图对象。
     */
    final PdfViewController view;

    /**
     * 构造函数，设置所关联的控件对象。
     *
     * @param _view 要关联的控件对象。
     */
    PdfViewHandler(PdfViewController _view) {
        view = _view;
    }

    /**
     * 处理发送到视图的消息。
     *
     * @param msg 消息对象。
     *            <p/>
     *            不同的消息类型有不同的处理方式。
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
                // Moves the view to the page that the searcher reports.
                view.setPage(view.searcher.getPageIndex());
            } else {
                if (view.viewListener != null) {
                    view.viewListener.onFound(false);
                    view.viewListener.onRedraw();
                }
            }
        } else if (msg.what == 100) {
            // The scroll step moves curX by edgeSize per tick; going left past half the width
            // turns to the next page.
            if (view.state == InteractionState.sta_scroll && view.scrollMode != 0) {
                if (view.scrollMode < 0) {
                    // E.g. with viewWidth 1000 and edgeSize 50, curX at -450 steps to -500, and
                    // the next message calls nextPage.
                    if (view.curX <= -view.viewWidth / 2) {
                        view.state = InteractionState.sta_none;
                        view.nextPage();
                    } else {
                        view.curX -= view.edgeSize;
                        view.curY += view.scrollOffset * view.edgeSize;
                        // The thresholds snap curY to exactly 0 or viewHeight once it comes within
                        // 0.0001 of a bound or passes it.
                        if (view.curY < 0.0001)
                            view.curY = 0;
                        if (view.curY > view.viewHeight - 0.0001)
                            view.curY = view.viewHeight;
                    }
                } else {
                    view.curX += view.edgeSize;
                    view.curY += view.scrollOffset * view.edgeSize;
                    // The rightward move ends with no page change and no clamp on curY.
                    if (view.curX >= view.viewWidth)
                        view.state = InteractionState.sta_none;
                }
                if (view.viewListener != null)
                    view.viewListener.onRedraw();
            } else if (view.curTile != null && view.curTile.isRendering() && view.viewListener != null)
                view.viewListener.onRedraw();
        }
        super.handleMessage(msg);
    }
}
