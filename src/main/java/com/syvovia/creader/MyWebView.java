package com.syvovia.creader;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

// A web view that tells its listener when it is scrolled near the bottom of its page.
public class MyWebView extends WebView {
    private ViewActionListener listener;
    private int threshold;

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** listener.onScrolledToBottom runs when the page is scrolled within that many pixels of its bottom. */
    public void setViewListener(ViewActionListener listener, int threshold) {
        this.listener = listener;
        this.threshold = threshold;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // getContentHeight is in CSS pixels, so it is scaled by density. Content of 1000 at
        // density 2 gives 2000.
        float bottom = getContentHeight() * getResources().getDisplayMetrics().density;
        // Only downward scrolls count, and it fires on each one inside the threshold. With 2000,
        // height 800 and threshold 100, that is every t of 1100 or more.
        if (listener != null && t > oldt && bottom - (t + getHeight()) <= threshold)
            listener.onScrolledToBottom(this);
    }
}
