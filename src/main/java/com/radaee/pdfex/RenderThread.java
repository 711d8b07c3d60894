/*
 * Owns a worker thread with its own Looper and RenderHandler, queues render, close, release,
 * flush, text and search work to it, and gets results back through replyHandler. start blocks
 * until run has created the handler. Each post method first does a step on the caller's thread,
 * such as cancelRender or requestStop, and then sends the matching code.
 */
package com.radaee.pdfex;

import android.os.Handler;
import android.os.Looper;

public class RenderThread extends Thread
{
	private Handler handler = null;
	Handler replyHandler = null;
	
	private boolean signalled = false;
	private boolean waiting = false;
	
	protected RenderThread(Handler handler)
	{
		replyHandler = handler;
	}
	
	/**
	 * If signal ran first, its saved flag is consumed instead of waiting, so the wake-up is not
	 * lost whichever thread gets here first.
	 */
	private synchronized void awaitSignal()
	{
	    try
	    {
		    if (signalled)
		    {
		      signalled = false;
		    }
		    else
		    {
		    	waiting = true;
		    	wait();
		    	waiting = false;
		    }
	    }
	    catch (Exception e)
	    {
	    	
	    }
	}
	
	private synchronized void signal()
	{
	    if (waiting)
	    {
	    	notify();
	    } 
	    else
	    {
	    	signalled = true;
	    }
	}
	
	protected void postSearch(TextSearcher searcher)
	{
		handler.sendMessage(handler.obtainMessage(2, searcher));
	}
	protected void postCancelAndRender(PageView pv)
	{
		pv.cancelRender();
		handler.sendMessage(handler.obtainMessage(0, pv));
	}
	protected void postReleaseAndRender(PageView pv)
	{
		pv.releaseBitmap();
		handler.sendMessage(handler.obtainMessage(0, pv));
	}
	protected void postClose(PageView pv)
	{
		pv.requestStop();
		handler.sendMessage(handler.obtainMessage(1, pv));
	}
	
	protected void postLoadText(PageView pv)
	{
		pv.clearSelection();
		handler.sendMessage(handler.obtainMessage(3, pv));
	}
	
	/**
	 * Sends code 100 and joins, so it returns only after the looper has quit and run has ended.
	 */
	public synchronized void destroy()
	{
		try {
			handler.sendEmptyMessage(100);
			this.join();
			handler = null;
			replyHandler = null;
		} catch (InterruptedException e) {
		}
	}

	protected void postFlush(PageView pv) {
		pv.releaseBitmap();
		handler.sendMessage(handler.obtainMessage(4, pv));
	}

	protected void postRelease(PageView pv) {
		pv.requestStop();
		handler.sendMessage(handler.obtainMessage(5, pv));
	}
	public void run()
	{
        Looper.prepare();
        handler = new RenderHandler( this, Looper.myLooper());
		signal();
        Looper.loop();
	}

	public void start()
	{
        super.start();
        awaitSignal();
	}
}
