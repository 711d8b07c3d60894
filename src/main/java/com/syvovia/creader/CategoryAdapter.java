package com.syvovia.creader;

import android.widget.ArrayAdapter;

// The category drawer's list: shows the names; the codes are what the store asks for.
class CategoryAdapter extends ArrayAdapter<String> {
    /**
     * Paired with the names by index, so both arrays need the same length and order.
     */
    final String[] codes;

    CategoryAdapter(MainActivity activity, String[] codes, String[] names) {
        super(activity, android.R.layout.simple_list_item_activated_1, names);
        this.codes = codes;
    }
}
