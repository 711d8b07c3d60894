/*
 * Callback receiving a customScrollView's new and previous x and y scroll offsets.
 */
package com.syvovia.creader;

public interface ScrollListener {
    void onScrollChanged(customScrollView scrollView, int x, int y, int oldx, int oldy);
}
