/*
 * Drawer toggle that changes the action bar title and the main panel's visibility as a drawer
 * opens or closes. Opening hides mainPanel and sets a title chosen by which drawer view opened;
 * closing restores activity.title, shows the panel again and slides it in. Both callbacks
 * invalidate the options menu so it is rebuilt for the new drawer state.
 */
package com.syvovia.creader;

import android.app.Activity;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.animation.AnimationUtils;

class DrawerToggleListener extends ActionBarDrawerToggle {
    final MainActivity activity;

    /**
     * context is the MainActivity whose fields the callbacks change; activity is only handed to
     * the superclass constructor.
     */
    DrawerToggleListener(MainActivity context, Activity activity, DrawerLayout drawerLayout, int drawerImageRes, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.activity = context;
    }

    /** Shows the drawer's title and hides the main panel. */
    @Override
    public void onDrawerOpened(View view) {
        // Only the category list gets its own title; any other drawer view gets the generic one.
        if (view == activity.categoryList) {
            activity.getActionBar().setTitle("Kategori");
        }
        else {
            activity.getActionBar().setTitle("Menu");
        }
        // Makes the activity prepare its options menu again, so menu items can follow the drawer
        // state.
        activity.invalidateOptionsMenu();
		activity.mainPanel.setVisibility(View.GONE);
    }

    /** Restores the activity title and slides the main panel back in. */
    @Override
    public void onDrawerClosed(View drawerView) {
        activity.mainPanel.refreshDrawableState();
        activity.getActionBar().setTitle(activity.title);
        
        activity.invalidateOptionsMenu();

		activity.mainPanel.setVisibility(View.VISIBLE);
		activity.mainPanel.startAnimation(AnimationUtils.loadAnimation(activity.context, R.anim.in_leftfast));
    }

}
