/*
 * Returns true for every long click, consuming it so default long-press handling never runs.
 */
package com.syvovia.creader;

import android.view.View;

class LongClickBlocker implements View.OnLongClickListener {

    final Lib lib;

    LongClickBlocker(Lib lib) {
        this.lib = lib;
    }

    @Override
    public boolean onLongClick(View v) {
        return true;
    }
}
