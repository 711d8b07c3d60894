/*
 * Handles numbered messages for a PdfPageView4. Message 0 redraws. Message 1 reports a search
 * result (arg1 == 1 means found, then scrolls to it). Message 2 completes a pending selection.
 * Message 100 is a tick that steps a snap scroll, or redraws while pages render.
 */
package com.radaee.pdfex;

import android.os.Handler;
import android.os.Message;

import com.radaee.pdf.Global;

class PageMessageHandler extends Handler {
	final PdfPageView4 view;
	PageMessageHandler(PdfPageView4 view) {
		this.view = view;
	}

	public void handleMessage(Message msg) {
		if (msg.what == 0) {
			if (view.listener != null) view.listener.onRedraw();
		} else
			if (msg.what == 1) {
				if (msg.arg1 == 1) {
					if (view.listener != null) view.listener.onFound(true);
					view.scrollToFocus();
				} else {
					if (view.listener != null) {
						view.listener.onFound(false);
						view.listener.onRedraw();
					}
				}
			} else
				if (msg.what == 2) {
					if (view.mode == InteractionState.sta_sel_prepare) {
						view.mode = InteractionState.sta_sel;
						if (view.listener != null) view.listener.onRedraw();
					}
				} else
					if (msg.what == 100) {
						if (view.mode == InteractionState.sta_scroll) {
							view.snapDY = 0;
							// Each tick moves (int)(snapDX * Global.j) pixels, forced to at least
							// one pixel in snapDX's direction. Without that, truncation to 0 would
							// stall the snap short of zero.
							int pj = (int)(view.snapDX * Global.j);
							if( view.snapDX > 0 )
							{
								if( pj == 0 ) pj = 1;
							}
							else if( view.snapDX < 0 )
							{
								if( pj == 0 ) pj = -1;
							}
							view.snapDX -= pj;
							view.scrollTo(view.scrollX + pj, view.scrollY);

							// The mode leaves sta_scroll only once the whole distance is covered.
							if (view.snapDX == 0) view.mode = InteractionState.sta_none;
							if (view.listener != null) view.listener.onRedraw();
						} else {
							// When not snapping, a tick redraws only while a page of the current
							// slot, or failing that of the next one, is still rendering.
							if (view.doc != null && view.curSlot >= 0) {
								boolean rendering = view.pageSlots[view.curSlot].isRendering();
								if (!rendering && view.curSlot < view.pageSlots.length - 1 && view.pageSlots[view.curSlot + 1].isRendering()) rendering = true;
								if (rendering && view.listener != null) view.listener.onRedraw();
							}
						}
					}
		super.handleMessage(msg);
	}
};
