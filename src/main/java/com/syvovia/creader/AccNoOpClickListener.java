/*
 * Dialog button listener with an empty handler, used where a button needs no extra work.
 */
package com.syvovia.creader;

import android.content.DialogInterface;

class AccNoOpClickListener implements DialogInterface.OnClickListener {
	final AccScreen screen;
	
	AccNoOpClickListener(AccScreen screen) {
		this.screen = screen;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
	
}
