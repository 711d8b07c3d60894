package com.syvovia.creader;

import android.view.View;

// Callback that receives a view.
public interface ViewActionListener {

  public void onViewClicked(View view);
}
