/*
 * Switches the detail web view between two contents on each press, and uses the button's label as
 * the only state. When the label reads Detail, the detail task's stored html is loaded inside a
 * small page wrapper and the label becomes TOP-UP. Otherwise the top-up page for the current
 * username is loaded and the label becomes Detail.
 */
package com.syvovia.creader;

import android.view.View;
import android.widget.Button;

// Toggles the detail web view between the book detail and the top-up page.
class DetailToggleClickListener implements View.OnClickListener {
  DetailToggleClickListener(BookDetailTask owner, Button button,
      MyWebView webView) {
    this.owner = owner;
    this.button = button;
    this.webView = webView;
  }

  @Override
  public void onClick(View v) {
    // The check compares the exact label text, so a change to either setText string below also
    // changes which branch runs.
    if (button.getText().equals("Detail")) {
      // The asset base URL lets relative image names in the stored html load from assets/images.
      webView
          .loadDataWithBaseURL(
              "file:///android_asset/images/",
              "<html style='overflow: hidden;'><script>function cim(a,b){document.getElementById(a).src = b;}</script><style>*{background: #00ffffff;font-size:small;}tr,td,img{padding-bottom:0px;padding-top:0px;margin-top:0px;margin-bottom:0px;}</style><center>"
                  + (owner.html + "</center>"), "text/html", "utf-8", null);
      button.setText("TOP-UP");
    } else {
      webView.loadUrl(
          "http://store.example/buy/rmpiappsvcr/buy.php?username="
              + MainActivity.getUsername());
      button.setText("Detail");
    }
  }

  final BookDetailTask owner;
  final Button         button;
  final MyWebView      webView;
}
