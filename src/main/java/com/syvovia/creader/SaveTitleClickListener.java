/*
 * Confirm button of the search dialog: it stores the entered text in MainActivity.searchQuery,
 * starts a search in the book list fragment for the checked category, then dismisses the dialog.
 */
package com.syvovia.creader;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

class SaveTitleClickListener implements View.OnClickListener {
		final MainActivity activity;
		final EditText text;
		final AlertDialog dialog;
	
	    SaveTitleClickListener(MainActivity context, EditText editText, AlertDialog newDialog) {
	        activity = context;
	        text = editText;
	        dialog = newDialog;
	    }
	
	    @Override
	    public void onClick(View v) {
	    	MainActivity.searchQuery = text.getText().toString();
		    // The checked category position indexes either the server codes or the local codes,
		    // depending on categoryMode.
		    int position = activity.categoryList.getCheckedItemPosition();
	        // Looks up the fragment by its tag "fr"; the search needs that fragment to be
	        // attached.
	        BookListFragment store = (BookListFragment) activity.getFragmentManager().findFragmentByTag(
	            "fr");
	        if(activity.categoryMode == 1)  // categories loaded from the server
	    		store.startSearch(position, activity.categoryCodes[position], MainActivity.searchQuery);
	    	else
	    		store.startSearch(position, activity.localCategoryCodes[position], MainActivity.searchQuery);
	
	    dialog.dismiss();
	    }
	
	}
