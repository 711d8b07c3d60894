/*
 * Callbacks through which a ThumbView reports scrolling and page selection.
 */
package com.radaee.pdfex;

public abstract interface ThumbViewListener
{
  public abstract void onScrollStart();

  public abstract void onScrollSettled();

  public abstract void onScrollStop();

  public abstract void onPageSelected(int page);
}
