/*
 * Dialog button listener that dismisses the dialog it belongs to, whichever button index is passed
 * in.
 */
package com.syvovia.creader;

import android.content.DialogInterface;

class AccDismissDialogListener implements DialogInterface.OnClickListener {
	final AccScreen screen;
	
	AccDismissDialogListener(AccScreen screen) {
		this.screen = screen;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
	
}
