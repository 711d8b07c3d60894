/*
 * Handles taps in the category drawer list: it asks MainActivity to select the tapped position,
 * then closes the drawer that holds the category list.
 */
package com.syvovia.creader;

import android.view.View;
import android.widget.AdapterView;

class CategoryItemClickListener implements AdapterView.OnItemClickListener {
    final MainActivity activity;

    CategoryItemClickListener(MainActivity context) {
        activity = context;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	activity.selectCategory(position);
        activity.drawerLayout.closeDrawer(activity.categoryList);
    }

}
