/*
 * Runs a TickTask 100 ms after startTicking and then every 30 ms, counting ticks under the object
 * lock.
 */
package com.radaee.pdfex;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class TickTimer extends Timer
{
	Handler handler;
	private TimerTask tickTask;
	private int tickCount;
	
	protected TickTimer(Handler handler)
	{
		this.handler = handler;
		tickCount = 0;
	}
	
	final synchronized boolean checkReset()
	{
	    boolean isReset = false;
	    // From 0 the count goes 1, 2, 3; the fourth tick resets it to 1 and returns true, and so
	    // does every third tick after that.
	    if(this.tickCount > 2) {
	      this.tickCount = 1;
	      isReset = true;
	    } else {
	      this.tickCount += 1;
	    }
	    return isReset;
	}
	
	protected void startTicking()
	{
		tickTask = new TickTask(this);
		schedule(tickTask, 100, 30);
	}
	
	protected void stopTicking()
	{
		cancel();
		tickTask.cancel();
	}
}
