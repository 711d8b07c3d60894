package com.radaee.pdfex;

import android.os.Handler;
import android.os.Message;

import com.radaee.pdf.Global;

/**
 * Same message codes as PageMessageHandler, but the snap distance is flingX.
 */
class ScrollMessageHandler extends Handler {
	final PdfView2 owner;

	ScrollMessageHandler(PdfView2 view) {
		this.owner = view;
	}

	public void handleMessage(Message msg) {
		if (msg.what == 0) {
			if (owner.callback != null) owner.callback.onRedraw();
		} else if (msg.what == 1) {
			if (msg.arg1 == 1) {
				if (owner.callback != null) owner.callback.onFound(true);
				owner.scrollToFound();
			} else {
				if (owner.callback != null) {
					owner.callback.onFound(false);
					owner.callback.onRedraw();
				}
			}
		} else if (msg.what == 2) {
			if (owner.state == InteractionState.sta_sel_prepare) {
				owner.state = InteractionState.sta_sel;
				if (owner.callback != null) owner.callback.onRedraw();
			}
		} else if (msg.what == 100) {
			if (owner.flingX != 0) {
				// Same stepping as the page handler, with at least one pixel per tick in the
				// fling's direction.
				int pj = (int) (owner.flingX * Global.j);
				if (owner.flingX > 0 && pj < 1) pj = 1;
				if (owner.flingX < 0 && pj > -1) pj = -1;
				owner.flingX -= pj;
				owner.scrollTo(owner.scrollX + pj, owner.scrollY);
				if (owner.callback != null) owner.callback.onRedraw();
			} else {
				// Once idle, redraws only while a page is still pending.
				if (owner.hasPendingPage() && owner.callback != null) owner.callback.onRedraw();
			}
		}
		super.handleMessage(msg);
	}
}
