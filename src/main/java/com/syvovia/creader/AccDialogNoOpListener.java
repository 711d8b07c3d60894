/*
 * Dialog button listener whose click handler does nothing, for choices that need no action of
 * their own.
 */
package com.syvovia.creader;

import android.content.DialogInterface;

class AccDialogNoOpListener implements DialogInterface.OnClickListener {
	final AccScreen screen;
	
	AccDialogNoOpListener(AccScreen screen) {
		this.screen = screen;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
	
}
