/*
 * Advances the ThumbView strip toward its target on each message 100, moving scrollPos by a share
 * of scrollRemain until that reaches 0, then redraws only when needsRedraw() is true.
 */
package com.radaee.pdfex;

import android.os.Handler;
import android.os.Message;

import com.radaee.pdf.Global;

class ThumbViewHandler extends Handler {
	final ThumbView view;

   ThumbViewHandler(ThumbView thumbView) {
		this.view = thumbView;
	}

	public void handleMessage(Message msg) {
		if (msg.what == 100) {
			// fling tick: move a fraction of the remaining distance, at least one pixel
			if (this.view.scrollRemain != 0) {
				// The step is at least ±1, so scrollRemain always reaches 0.
				int i = (int)(this.view.scrollRemain * Global.j);
				if ((this.view.scrollRemain > 0) && (i < 1))
					i = 1;
				if ((this.view.scrollRemain < 0) && (i > -1))
					i = -1;
				this.view.scrollRemain -= i;
				this.view.setScrollPos(this.view.scrollPos + i);
				this.view.invalidate();
			}
			else if (this.view.needsRedraw())
				this.view.invalidate();
		}
		super.handleMessage(msg);
	}
}
