package com.radaee.pdfex;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * 视图的手势监听器。
 */
class PdfViewGestureListener extends GestureDetector.SimpleOnGestureListener {
    /**
     * 关联的视图对象。
     */
    final PdfViewController view;

    /**
     * 构造函数，设置所关联的控件对象。
     *
     * @param _view 要关联的控件对象。
     */
    PdfViewGestureListener(PdfViewController _view) {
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
        // Returns false, so the detector treats the down event as unhandled.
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
     * 若设置了视图监听器，则重置状态并触发页面点击事件。
     */
    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        // Without a listener the tap is left to other handlers and the state is unchanged.
        if (view.viewListener != null) {
            // The state is reset before the tap callback so the listener sees an idle view.
            view.state = InteractionState.sta_none;
            view.viewListener.onPageTap(event.getX(), event.getY());
            return true;
        }
        return false;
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
        // Scrolling, flinging, double taps and confirmed taps all return false, so the detector
        // leaves them to other code.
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
     * 长按时调用。
     *
     * @param event 引发事件的动作对象。
     */
    @Override
    public void onLongPress(MotionEvent event) {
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
     * 双击事件。
     *
     * @param event 双击的第二次按下的动作对象。
     * @return 始终返回false。
     */
    @Override
    public boolean onDoubleTap(MotionEvent event) {
        return false;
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
