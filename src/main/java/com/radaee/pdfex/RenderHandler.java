/*
 * Runs work on the render thread's looper and picks the task by msg.what. Code 0 renders a
 * PageView and replies 0 with it; 1 closes one; 2 advances a TextSearcher and replies 1 with its
 * result in arg1; 3 loads text and replies 2; 4 flushes; 5 releases; 100 quits the looper.
 */
package com.radaee.pdfex;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class RenderHandler extends Handler
{
	final RenderThread owner;
	
	RenderHandler( RenderThread owner, Looper looper )
	{
		super( looper );
		this.owner = owner;
    }
	
    public void handleMessage(Message msg) 
    {
    	// A null message also stops the looper.
    	if (msg == null)
    	{
    		getLooper().quit();
        	return;
    	}
    	if (msg.what == 0)
    	{
    		((PageView)msg.obj).renderPage();
    		owner.replyHandler.sendMessage(owner.replyHandler.obtainMessage(0, msg.obj));
    		msg.obj = null;
    		super.handleMessage(msg);
    	}
    	else if(msg.what == 1)
    	{
    		((PageView)msg.obj).close();
    		msg.obj = null;
    		super.handleMessage(msg);
    	}
    	else if(msg.what == 2)
    	{
    		TextSearcher searcher = (TextSearcher)msg.obj;
    		int pg = searcher.advanceSearch();
    		owner.replyHandler.sendMessage(owner.replyHandler.obtainMessage(1, pg, 0));
    		msg.obj = null;
    		super.handleMessage(msg);
    	}
    	else if(msg.what == 3)
    	{
    		((PageView)msg.obj).loadText();
    		owner.replyHandler.sendMessage(owner.replyHandler.obtainMessage(2, msg.obj));
    		msg.obj = null;
    		super.handleMessage(msg);
    	}
    	// This second chain starts with a plain if, so codes 0 to 3 reach it too but match none of
    	// its branches.
    	if(msg.what == 4) {
			((PageView)msg.obj).flushBitmap();
			msg.obj = null;
			super.handleMessage(msg);
    	} else if(msg.what == 5) {
    		((PageView)msg.obj).release();
    		super.handleMessage(msg);
    	} else if(msg.what == 100) {
    		super.handleMessage(msg);
    		getLooper().quit();
    		return;
    	}
    }
}
