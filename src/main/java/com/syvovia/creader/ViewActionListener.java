package com.syvovia.creader;

import android.view.View;

// Told when a view is scrolled to near its bottom.
public interface ViewActionListener {

  public void onScrolledToBottom(View view);
}
