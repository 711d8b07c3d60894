/*
 * Routes the soft keyboard's search action to the search button, so pressing search on the
 * keyboard runs the same click handler as tapping the button.
 */
package com.syvovia.creader;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.TextView;

class EditorActionClickListener implements TextView.OnEditorActionListener {
    final MainActivity activity;
    final ImageButton button;

    EditorActionClickListener(MainActivity context, ImageButton searchButton) {
        activity = context;
        button = searchButton;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            button.performClick();
            handled = true;
        }
        // Returning false for any other action leaves it to the editor's default handling.
        return handled;
    }
}
