/*
 * Turns message code 0 into an onRedraw call on the viewer's callback, when one is set; other
 * codes are ignored.
 */
package com.radaee.pdfex;

import android.os.Handler;
import android.os.Message;

class RefreshHandler extends Handler {
    final PageViewer view;

    RefreshHandler(PageViewer _view) {
        super();
        view = _view;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                if (view.callback != null) view.callback.onRedraw();
                break;
            default:
                break;
        }
        super.handleMessage(msg);
    }
}
