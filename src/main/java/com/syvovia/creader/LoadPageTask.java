/*
 * Fetches one page of the book list off the main thread and shows it in the list fragment's web
 * view. In the background it marks the fragment as loading and gets html from fetchBookList, or a
 * connection-failure snippet when no network is available. Afterwards it hides the shared loading
 * view. Page "0" builds a whole new document, and any other page is appended through the page's
 * loadmore script. It reads and updates fragment state: loading, currentPage, totalPages,
 * searchMode, htmlContent and scriptQueue.
 */
package com.syvovia.creader;

import android.os.AsyncTask;
import android.view.View;

// AsyncTask that loads a page of the book list (HTML) from the server and inserts it into the web view.
public class LoadPageTask extends AsyncTask {
  
  BookListFragment owner;
  String result;
  /**
   * Defaults to "0", so a task whose parameters never arrive would render as a first page.
   */
  String pageIndex;

  public LoadPageTask(BookListFragment fragment) {
    super();
    result = "";
    pageIndex = "0";
    owner = fragment;
  }

  /**
   * Runs on the worker thread; params needs at least six entries, with [2] the page index and [0],
   * [1], [3], [4], [5] passed on to fetchBookList.
   */
  protected String fetchPage(String[] params) {

    pageIndex = params[2];
    // The loading flag stays 1 from here until showPage sets it back to 0 on the main thread.
    owner.loading = 1;
    if (owner.isNetworkAvailable()) {
      result = owner.fetchBookList(params[0], params[1], params[3], params[4], params[5]);
    } else {
      result = "<br><img src='states_warning.png'><br><p style='color:#9d9d9d;'>A connection failure occurred</p>";
    }
    // The return value is a constant; showPage works from the result field, not from this string.
    return "Executed";
  }

  /**
   * Runs on the main thread after the fetch, so all web view calls here are on the UI thread.
   */
  protected void showPage(String status) {
    MainActivity.loadingView.setVisibility(View.GONE);
    owner.loading = 0;
    String moreHtml = "";
    // A placeholder div "loading1" and an empty div "1" are added only while currentPage is below
    // totalPages; loadmore later fills those ids.
    if (owner.currentPage < owner.totalPages)
      moreHtml = "<div id='loading1'>Loading...</div><div id='1'></div>";

    if (pageIndex.equals("0")) {
      // Only search mode 0 keeps the built document in htmlContent; the other branch loads the
      // same scripts and styles without storing them.
      if (owner.searchMode == 0) {
        owner.htmlContent = "<html style='overflow: hidden;'><script>function loadmore(islst,idload,idstrmore,strmore){var tbcs = idstrmore.toString();var ld = '';if(islst==1){document.getElementById('loading'+idload.toString()+'').innerHTML = '';document.getElementById(idload.toString()).innerHTML=strmore.toString()+'<div id='+idstrmore.toString()+'></div>';}else{ld = '<div id=\\'loading'+idstrmore.toString()+'\\'>Loading...</div>';document.getElementById('loading'+idload.toString()+'').innerHTML = '';document.getElementById(idload.toString()).innerHTML=strmore.toString()+ld+'<div id='+idstrmore.toString()+'></div>';}}</script><script>function cim(a,b){document.getElementById(a).src = b;}</script><style>*{background: #00ffffff;font-size:small;-webkit-tap-highlight-color:rgba(0,0,0,0);}tr,td,img{padding-bottom:0px;padding-top:0px;margin-top:0px;margin-bottom:0px;}</style><center>"
            + result + moreHtml + "</center></html>";
        owner.contentView.loadDataWithBaseURL("file:///android_asset/images/",
            owner.htmlContent,
            "text/html", "utf-8", null);
      } else {

        owner.contentView
            .loadDataWithBaseURL(
                "file:///android_asset/images/",
                "<html style='overflow: hidden;'><script>function cim(a,b){document.getElementById(a).src = b;}</script><script>function loadmore(islst,idload,idstrmore,strmore){var tbcs = idstrmore.toString();var ld = '';if(islst==1){document.getElementById('loading'+idload.toString()+'').innerHTML = '';document.getElementById(idload.toString()).innerHTML=strmore.toString()+'<div id='+idstrmore.toString()+'></div>';}else{ld = '<div id=\\'loading'+idstrmore.toString()+'\\'>Loading...</div>';document.getElementById('loading'+idload.toString()+'').innerHTML = '';document.getElementById(idload.toString()).innerHTML=strmore.toString()+ld+'<div id='+idstrmore.toString()+'></div>';}}</script><style>*{background: #00ffffff;font-size:small;-webkit-tap-highlight-color:rgba(0,0,0,0);}tr,td,img{padding-bottom:0px;padding-top:0px;margin-top:0px;margin-bottom:0px;}</style><center>"
                    + result + moreHtml + "</center></html>", "text/html",
                "utf-8", null);
      }
    } else {
      // Example: with currentPage 2 and totalPages 3, 3 >= 3, so loadmore gets 1 and adds no
      // further Loading placeholder.
      if ((owner.currentPage + 1) >= owner.totalPages) {
        // loadmore(flag, 2, 3, html) clears "loading2", writes the html into div "2" and adds an
        // empty div "3" for the next page.
        owner.contentView.loadUrl("javascript:loadmore(1," + owner.currentPage
            + "," + (owner.currentPage + 1) + ",\"" + result
            + "\");");
      } else {
        owner.contentView.loadUrl("javascript:loadmore(0," + owner.currentPage
            + "," + (owner.currentPage + 1) + ",\"" + result
            + "\");");
      }
      // Run the queued scripts, separated by "xxx"
      String[] scripts = owner.scriptQueue.split("xxx");
      // Each queued entry is passed to loadUrl in order; an empty queue splits into one empty
      // string, which is still loaded.
      for (int i = 0; i < scripts.length; i++) {
        owner.contentView.loadUrl(scripts[i]);
      }

      // The queue is cleared and the page counter advanced only for appended pages; loading page
      // "0" changes neither.
      owner.scriptQueue = "";
      owner.currentPage = 1 + owner.currentPage;
    }
  }

  @Override
  protected Object doInBackground(Object[] params) {
    // Callers must pass a String[] to execute; the raw Object[] parameter is cast back to that
    // type.
    return fetchPage((String[]) params);
  }

  @Override
  protected void onProgressUpdate(Object[] values) {
    // Nothing calls publishProgress here, and onProgress is empty.
    onProgress((Void[]) values);
  }

  @Override
  protected void onPostExecute(Object obj) {
    showPage((String) obj);
  }

  /**
   * Shows the shared loading view on the main thread before the fetch; showPage hides it again.
   */
  protected void onPreExecute() {
    MainActivity.loadingView.setVisibility(View.VISIBLE);
  }

  protected void onProgress(Void[] values) {
  }
}
