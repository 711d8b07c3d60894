/*
 * A ScrollView that passes each scroll offset change to an optional ScrollListener after the
 * normal scroll handling. The owner attaches the listener with setScrollViewListener. While no
 * listener is set, or after null is passed, only ScrollView's own handling runs.
 */
package com.syvovia.creader;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

// Scroll view that reports scroll changes to a listener.
public class customScrollView extends ScrollView {

  public customScrollView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public customScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public customScrollView(Context context) {
    super(context);
  }

  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    // The superclass runs first, so ScrollView finishes its own handling before the listener gets
    // the new and old offsets.
    super.onScrollChanged(l, t, oldl, oldt);
    if (listener != null) {
      listener.onScrollChanged(this, l, t, oldl, oldt);
    }
  }

  // Lets the owner attach a scroll listener.
  public void setScrollViewListener(ScrollListener scrollViewListener) {
    // Only one listener is kept; a new call replaces the previous one.
    listener = scrollViewListener;
  }

  private ScrollListener listener = null;

}
