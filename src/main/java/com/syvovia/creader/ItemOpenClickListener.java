/*
 * Item click listener that passes the tapped list position to MainActivity.selectMenuItem; the
 * view and row id are not used.
 */
package com.syvovia.creader;

import android.view.View;
import android.widget.AdapterView;

class ItemOpenClickListener implements AdapterView.OnItemClickListener {
    final MainActivity activity;

    ItemOpenClickListener(MainActivity context) {
        activity = context;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	activity.selectMenuItem(position);
    }

}
