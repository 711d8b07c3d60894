/*
 * Sends message 100 to the timer's handler on each run, first removing any queued 100 messages
 * whenever checkReset reports a reset.
 */
package com.radaee.pdfex;

import java.util.TimerTask;

class TickTask extends TimerTask {
    final TickTimer timer;
    
    TickTask(TickTimer timer) {
      this.timer = timer;
    }

    public void run() {
      if (timer.checkReset()) {
        timer.handler.removeMessages(100);
      }
      timer.handler.sendEmptyMessage(100);
    }
}
