/*
 * Shows a PDF document as a horizontal strip of page slots, each holding one page or a two-page
 * spread, and turns touch input into scrolling, pinch zoom, text selection and annotation editing.
 * The mode field decides which touch handler runs, and commitEdit or cancelEdit return it to
 * sta_none. resize and zoomTo recompute the zoom bounds or the scale, then layoutPages rebuilds
 * pageSlots and scrollToLocation or scrollTo restores the view. scrollTo keeps pages open only for
 * the current slot and the one after it, posting close and render requests to the render thread,
 * and drawOn paints at most those two slots into an offscreen bitmap. A document must be opened
 * with open and sized with resize before most calls do anything.
 */
package com.radaee.pdfex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Ink;

/**
 * Coordinates given to hitTest are view pixels; offX and offY place the view's top-left corner
 * inside the current slot.
 */
public class PdfPageView4 implements PdfView
{
	/**
	 * Fill colour for the offscreen bitmap before pages are drawn; open replaces it with its
	 * backColor.
	 */
	private int bgColor = Color.LTGRAY;
	private int pageGap = 4;
    Document doc = null;
    RenderThread renderThread = null;
    private TickTimer ticker = null;
	private TextSearcher findState = null;
	private GestureDetector gestureDetector = null;
	ReaderCallback listener = null;
	AnnotListener annotListener = null;
	/**
	 * Current interaction state. Every edit handler and each onTouch branch checks it, and zoomTo
	 * refuses to run unless it is sta_none.
	 */
	InteractionState mode = InteractionState.sta_none;
    
	private Handler handler = null;
	Paint rectPaint;
    /**
     * zoom is the current scale; layoutPages clamps it to the range minZoom to maxZoom, which
     * resize derives from the view size.
     */
    float zoom = 0;
    float minZoom = 0;
    private float maxZoom = 0;
    /**
     * Slots are ordered left to right; curSlot indexes the slot containing the view's left edge,
     * or is -1 until the first scrollTo after a layout.
     */
    PageSpread[] pageSlots = null;
    int curSlot = -1;
    private int viewWidth = 0, viewHeight = 0;
    private int contentWidth = 0, contentHeight = 0;
    //scroll to here
    int scrollX = 0, scrollY = 0;
    //snap offset
    int snapDX = 0, snapDY = 0;

    /**
     * Scroll position and touch point captured at ACTION_DOWN, so each move scrolls by the total
     * drag distance rather than by per-event deltas.
     */
    private int startScrollX = 0, startScrollY = 0;
    private int touchX = 0, touchY = 0;
    /**
     * offX is the horizontal offset of the view inside slot curSlot, while offY follows scrollY
     * unless lockY holds it.
     */
    int offX = 0;
    private int offY = 0;
    boolean longPressEnabled = true;
    private boolean lockY = false;
    
    //ink 
    private Ink inkStroke;
    //annot
    HitResult annotHit;
    /**
     * In ink and rect modes annotIndex is a 0/1 flag for whether a drag is in progress; in annot
     * mode it indexes the selected annotation on annotHit's page.
     */
    int annotIndex;
    /**
     * Left, top, right, bottom: screen coordinates while drawing in rect mode, but page-relative
     * in annot mode, where annotHit.pageX and pageY shift it back to screen.
     */
    float[] rectBounds;
    //zoom
    private int zoomCenterX, zoomCenterY;
    /**
     * Finger distance at pinch start and its latest value; their ratio scales the current zoom.
     */
    private float zoomStartDist;
    private float zoomDist;
    HitResult selectionHit;
    //cache
    private Bitmap buffer = null;
    private PagePosition pendingLocation = null;
    
    /**
     * Per-slot layout flags: true makes a slot a two-page spread and false a single page; slots
     * past the array's end fall back to the default rule for the orientation.
     */
    private boolean[] landscapeSpread;
    private boolean[] portraitSpread;
    /**
     * With separateSpreadsLandscape the single false flag makes the first landscape slot a single
     * page and pairs the pages after it, so 5 pages give slots {0}, {1,2}, {3,4}; otherwise
     * landscape pairs from page 0, giving {0,1}, {2,3}, {4}.
     */
    public PdfPageView4(boolean separateSpreadsLandscape) {
        if (separateSpreadsLandscape) {
            landscapeSpread = new boolean[1];
            landscapeSpread[0] = false;
        }
    }
    /**
     * Returns the page and the page-relative offset under the view's top-left corner, or
     * pendingLocation when there is no document, size or layout yet.
     */
    @Override
    public PagePosition getPosition()
    {
    	PagePosition pos;
        if( doc != null && viewWidth > 0 && viewHeight > 0 && pageSlots != null && pageSlots[0] != null)
        {
        	pos = new PagePosition();
        	HitResult hit = hitTest( 0, 0 );
        	pos.page = hit.pageNo;
        	pos.offsetX = hit.hitX;
        	pos.offsetY = hit.hitY;
        }
        else
        	pos = pendingLocation;
        return pos;
    }
    /**
     * Any open edit is finished first so switching to ink never leaves a half-done rectangle or
     * annotation behind; the Ink object itself is created on the first touch.
     */
    @Override
    public void startInk()
    {
    	commitEdit();
    	mode = InteractionState.sta_ink;
    	inkStroke = null;
    	annotIndex = 0;
    }
    /**
     * Runs every action the selected annotation carries, each checked on its own and in this
     * order: reset, form field, link destination, URI, sound, movie, rendition and remote link.
     * page and annotIndex are read before commitEdit resets the mode, and the annot branch of
     * commitEdit leaves annotIndex alone, so the later steps still address the same annotation.
     */
    @Override
    public void performAnnot()
    {
    	if( annotHit != null && mode == InteractionState.sta_annot )
    	{
    		PageView page = annotHit.pageView;

    		int dest = page.getAnnotDest(annotIndex);
    		String uri = page.getAnnotUri(annotIndex);
    		String sound = page.getAnnotSound(annotIndex);
    		String movie = page.getAnnotMovie(annotIndex);
    		String rendition = page.getAnnotRendition(annotIndex);
    		String remote_link = page.getAnnotRemoteLink(annotIndex);
    		boolean reset_action = page.isResetAction( annotIndex );
    		String field_name = page.getFieldName(annotIndex);
    		String path = null;
    		int slashIndex = -1;
    		// The reset changes the page content, so the page is rendered again and the annotation
    		// list refreshed.
    		if( reset_action )
    		{
    			page.doResetAction( annotIndex );
    			this.renderThread.postCancelAndRender(page);
    			if( annotListener != null )
    				annotListener.refreshAnnots();
    		}
    		if( field_name != null)
    		{
    			if( listener != null )
    				listener.onFieldEdit( field_name, page.getFieldValue(annotIndex) );
    		}
    		commitEdit();
    		if( dest >=0 )
    		{
    			setPage(dest);
    		}
    		if( uri != null )
    		{
				if( listener != null )
					listener.onUriOpen(uri);
    		}
    		// the file name part of each path is placed under Global.n
    		if( sound != null )
    		{
    			if(slashIndex < 0)
    				slashIndex = sound.lastIndexOf('\\');
    			if( slashIndex < 0 )
    				slashIndex = sound.lastIndexOf('/');
    			if( slashIndex < 0 )
    				slashIndex = sound.lastIndexOf(':');
    			path = Global.n + "/" + sound.substring(slashIndex + 1);
    			page.saveAnnotSound(annotIndex, path);
        		if( listener != null )
        			listener.onPlaySound(path);
    		}
			if (movie != null) 
			{
				// The same four-int array is handed to saveAnnotMovie and then to onPlayMovie.
				int rect[] = new int[4];

				slashIndex = movie.lastIndexOf('\\');
				if (slashIndex < 0)
					slashIndex = movie.lastIndexOf('/');
				if (slashIndex < 0)
					slashIndex = movie.lastIndexOf(':');
				path = Global.n + "/" + movie.substring(slashIndex + 1);
				page.saveAnnotMovie(annotIndex, rect, path);
				if( listener != null )
					listener.onPlayMovie(rect, path);
			}
			if (rendition != null) 
			{
				slashIndex = rendition.lastIndexOf('\\');
				if (slashIndex < 0)
					slashIndex = rendition.lastIndexOf('/');
				if (slashIndex < 0)
					slashIndex = rendition.lastIndexOf(':');
				path = Global.n + "/" + rendition.substring(slashIndex + 1);
				page.saveAnnotRendition(annotIndex, path);
				if( listener != null )
					listener.onOpenRendition(path);
			}
			if (remote_link != null) 
			{
				slashIndex = remote_link.lastIndexOf('\\');
				if (slashIndex < 0)
					slashIndex = remote_link.lastIndexOf('/');
				if (slashIndex < 0)
					slashIndex = remote_link.lastIndexOf(':');
				path = Global.n + "/" + remote_link.substring(slashIndex + 1);
				page.saveAnnotRemoteLink(annotIndex, path);
				if( listener != null )
					listener.onOpenRemoteLink(path);
			}
    	}
    }
    /**
     * Only answers while an annotation is selected; any other mode returns null.
     */
    @Override
    public String getAnnotText()
    {
    	return mode == InteractionState.sta_annot && annotHit != null ? annotHit.pageView.getAnnotText(annotIndex) : null;
    }
    @Override
    public String getAnnotSubject()
    {
    	return mode == InteractionState.sta_annot && annotHit != null ? annotHit.pageView.getAnnotSubject(annotIndex) : null;
    }
    /**
     * The stroke width 2 * zoom matches the border width commitEdit passes to addAnnotAt, so the
     * preview and the added annotation look alike at this zoom.
     */
    @Override
    public void startRect()
    {
    	if( doc != null && viewWidth > 0 && viewHeight > 0)
    	{
    		commitEdit();
    		mode = InteractionState.sta_rect;
        	annotIndex = 0;
        	rectBounds = null;
        	rectPaint = new Paint();
        	rectPaint.setStyle(Paint.Style.STROKE);
        	rectPaint.setColor(Global.d);
        	rectPaint.setStrokeWidth(2 * zoom);
        	rectPaint.setStrokeCap(Paint.Cap.ROUND); 
        	rectPaint.setStrokeJoin(Paint.Join.ROUND);
        	// annotHit is cleared so commitEdit adds nothing until onRectTouch records a hit on
        	// ACTION_DOWN.
        	annotHit = null;
    	}
    }
    /**
     * Each branch ends in sta_none, so at most one of them runs per call. Annot mode calls
     * removeAnnot on the selected annotation and re-renders its page, rect mode drops the
     * rectangle, and ink mode calls inkStroke.a() and drops the strokes.
     */
    @Override
    public void cancelEdit()
    {
    	if( mode == InteractionState.sta_annot )
    	{
    		annotHit.pageView.removeAnnot(annotIndex);
    		mode = InteractionState.sta_none;
    		this.renderThread.postCancelAndRender(annotHit.pageView);
			if( listener != null )
				listener.onRedraw();
    		if( annotListener != null )
    		{
    			annotListener.refreshAnnots();
    			annotListener.invalidateView();
    		}
    	}
    	if( mode == InteractionState.sta_rect )
    	{
    		rectBounds = null;
    		mode = InteractionState.sta_none;
        	annotIndex = 0;
			if( listener != null )
				listener.onRedraw();
    		if( annotListener != null )
    			annotListener.invalidateView();
    	}
    	if( mode == InteractionState.sta_ink )
    	{
    		if( inkStroke != null )
    		{
    			inkStroke.a();
    			inkStroke = null;
    		}
    		annotIndex = 0;
    		mode = InteractionState.sta_none;
			if( listener != null )
				listener.onRedraw();
    		if( annotListener != null )
    			annotListener.invalidateView();
    	}
    }
    @Override
    public RenderThread getRenderThread()
    {
    	return renderThread;
    }
    /**
     * Saves the pending edit of the current mode: annot mode writes rectBounds back as the
     * annotation's rect, ink mode adds the strokes to the page of the first touch, and rect mode
     * adds an annotation from the dragged rectangle. Each branch sets sta_none, so later branches
     * do not run, and the final assignment also ends any other mode such as zoom or selection.
     */
    @Override
    public void commitEdit()
    {
    	if( mode == InteractionState.sta_annot )
    	{
    		annotHit.pageView.setAnnotRect(annotIndex, rectBounds);
    		this.renderThread.postCancelAndRender(annotHit.pageView);
			if( listener != null )
				listener.onRedraw();
    		mode = InteractionState.sta_none;
    		if( annotListener != null )
    		{
    			annotListener.refreshAnnots();
    			annotListener.invalidateView();
    		}
    	}
    	if( mode == InteractionState.sta_ink )
    	{
    		if( inkStroke != null )
    		{
    			PageView page = annotHit.pageView;
    			// The ink was recorded in screen coordinates; the negated pageX and pageY shift it
    			// onto the page.
    			page.addInkAnnot( inkStroke, -annotHit.pageX, -annotHit.pageY );
    			// The Ink object is released through inkStroke.a() only after addInkAnnot has used
    			// it, and the reference is dropped so the next startInk begins fresh.
    			inkStroke.a();
    			inkStroke = null;
    			annotIndex = 0;
				this.renderThread.postCancelAndRender(page);
				if( listener != null )
					listener.onRedraw();
	    		if( annotListener != null )
        			annotListener.refreshAnnots();
    		}
    		// Ink mode ends even when no stroke was drawn.
    		mode = InteractionState.sta_none;
    		if( annotListener != null )
    			annotListener.invalidateView();
    	}
    	if( mode == InteractionState.sta_rect )
    	{
    		if( annotHit != null )
    		{
        		PageView page = annotHit.pageView;
        		// Subtracting the page origin the hit recorded turns the screen rectangle into
        		// page coordinates; a screen left of 250 over a page whose origin sits at 50 gives
        		// 200.
        		float rc[] = {rectBounds[0] - annotHit.pageX, rectBounds[1] - annotHit.pageY,
        				rectBounds[2] - annotHit.pageX, rectBounds[3] - annotHit.pageY};
        		page.addAnnotAt(rc, 2 * zoom);
        		annotIndex = 0;
				this.renderThread.postCancelAndRender(page);
				if( listener != null )
					listener.onRedraw();
	    		if( annotListener != null )
        			annotListener.refreshAnnots();
    		}
    		mode = InteractionState.sta_none;
    		if( annotListener != null )
    			annotListener.invalidateView();
    	}
    	mode = InteractionState.sta_none;
    }
    /**
     * Maps a view point to a slot, a page and a point on that page, or returns null when there is
     * no layout or no current slot. hitX and hitY end page-relative, pageX and pageY end as the
     * screen position of that page's origin, and startX and startY keep the raw view point.
     */
    HitResult hitTest( float x, float y )
    {
    	HitResult ret = null;
    	if(pageSlots != null && curSlot != -1 )
    	{
	        ret = new HitResult(this);
	        ret.hitX = (int) (x) + offX;
	        ret.hitY = (int) (y) + offY;
	        // pageX and pageY start as the negated view offsets, then gain each slot and page
	        // origin, so screen = page + (pageX, pageY).
	        ret.pageX = -offX;
	        ret.pageY = -offY;
	        ret.startX = x;
	        ret.startY = y;
	        
	        // Points past the current slot's right edge belong to the next slot, unless curSlot is
	        // the last one. Example: spreadWidth 800, offX 500 and x 400 give hitX 900, so the hit
	        // moves to slot curSlot + 1 at hitX 100.
	        if( ret.hitX <= pageSlots[curSlot].spreadWidth || curSlot >= pageSlots.length - 1 )
	        {
	        	ret.slot = curSlot;
	        }
	        else
	        {
	        	ret.hitX -= pageSlots[curSlot].spreadWidth;
	        	ret.slot = curSlot + 1;
	        	ret.pageX += pageSlots[curSlot].spreadWidth;
	        }
	        ret.pageView = pageSlots[ret.slot].pageAt(ret.hitX, ret.hitY);
	        // A hit past the second-page offset is mapped into the slot's second page, and pageX and
	        // pageY accumulate the page origin so callers can convert back to screen coordinates.
	        if( ret.hitX > pageSlots[ret.slot].getSecondPageLeft( doc ) )
	        {
    	        ret.hitX -= pageSlots[ret.slot].getSecondPageLeft( doc );
    	        ret.hitY -= pageSlots[ret.slot].getSecondPageTop( doc );
    	        ret.pageX += pageSlots[ret.slot].getSecondPageLeft( doc );
    	        ret.pageY += pageSlots[ret.slot].getSecondPageTop( doc );
    	        // a single-page slot keeps its own page number
    	        if( pageSlots[ret.slot].pageCount > 1 )
    	        	ret.pageNo = pageSlots[ret.slot].pageIndex + 1;
    	        else
    	        	ret.pageNo = pageSlots[ret.slot].pageIndex;
	        }
	        else
	        {
	            ret.hitX -= pageSlots[ret.slot].getSpreadX( doc );
	            ret.hitY -= pageSlots[ret.slot].getFirstPageTop( doc );
	            ret.pageX += pageSlots[ret.slot].getSpreadX( doc );
	            ret.pageY += pageSlots[ret.slot].getFirstPageTop( doc );
	            ret.pageNo = pageSlots[ret.slot].pageIndex;
	        }
    	}
        return ret;
    }
    /**
     * Clamps the target to the content, updates scrollX and scrollY, finds the slot containing the
     * new left edge and opens or closes pages so that only that slot and the one after it hold
     * open pages. Listeners are told to redraw, and onPageChanged fires when the page under a
     * point a quarter of the way across the top changes.
     */
    final void scrollTo(int finalX, int finalY) 
    {
        int slot;
        int last;
        int x;
        HitResult hit1,hit2;
        if( doc == null || viewWidth <= 0 || viewHeight <= 0 )return;
        // Example: contentWidth 3000 and viewWidth 800 clamp finalX 2500 to 2200; content narrower
        // than the view ends up at 0 through the next check.
        if( finalX + viewWidth > contentWidth )
        	finalX = contentWidth - viewWidth;
        if( finalX < 0 )
        	finalX = 0;
        if( finalY + viewHeight > contentHeight )
        	finalY = contentHeight - viewHeight;
        if( finalY < 0 )
        	finalY = 0;
    	// hit1 is null on the first scroll after a layout because curSlot is -1 then.
    	hit1 = hitTest( viewWidth / 4, 0 );
        scrollX = finalX;
        if( !lockY )
        	scrollY = finalY;
        slot = 0;
        last = pageSlots.length - 1;
        x = finalX;
        // Walk slots left to right, subtracting widths until x lands inside one; the last slot
        // absorbs any remainder so slot never leaves the array.
        while( x >= pageSlots[slot].spreadWidth && slot < last )
        {
        	x -= pageSlots[slot].spreadWidth;
        	slot++;
        }
        // Example: slot widths of 800 and finalX 1700 stop the walk in slot 2 with offX 100.
        offX = x;
        if( !lockY )
        	offY = finalY;
        // only the current slot and the one after it keep their pages open
        if( curSlot < 0 || slot != curSlot )
        {
	        // One slot forward: the old current slot is closed and only slot + 1 needs opening,
	        // because slot was already open as the old curSlot + 1.
	        if( curSlot >= 0 && slot == curSlot + 1 )
	        {
				renderThread.postClose(pageSlots[curSlot].firstPage);
	        	if( pageSlots[curSlot].pageCount > 1 )
					renderThread.postClose(pageSlots[curSlot].secondPage);
    	    	pageSlots[curSlot].clear();
	        	if( slot < last )
	        	{
	        		pageSlots[slot + 1].createPages(doc);
					renderThread.postReleaseAndRender(pageSlots[slot + 1].firstPage);
		        	if( pageSlots[slot + 1].pageCount > 1 )
		        		renderThread.postReleaseAndRender(pageSlots[slot + 1].secondPage);
	        	}
	        }
	        else if( curSlot >= 0 && slot == curSlot - 1 )
	        {
	        	if( curSlot < last )
	        	{
					renderThread.postClose(pageSlots[curSlot + 1].firstPage);
		        	if( pageSlots[curSlot + 1].pageCount > 1 )
						renderThread.postClose(pageSlots[curSlot + 1].secondPage);
	    	    	pageSlots[curSlot + 1].clear();
	        	}
        		pageSlots[slot].createPages(doc);
	        	if( pageSlots[slot].pageCount > 1 )
					renderThread.postReleaseAndRender(pageSlots[slot].secondPage);
				renderThread.postReleaseAndRender(pageSlots[slot].firstPage);
	        }
	        else
	        {
	        	// A jump, or the first display after a layout: both previously open slots are
	        	// closed and the new pair is opened from scratch.
	        	if( curSlot >= 0 )
	        	{
					renderThread.postClose(pageSlots[curSlot].firstPage);
		        	if( pageSlots[curSlot].pageCount > 1 )
						renderThread.postClose(pageSlots[curSlot].secondPage);
	    	    	pageSlots[curSlot].clear();
		        	if( curSlot < last )
		        	{
						renderThread.postClose(pageSlots[curSlot + 1].firstPage);
			        	if( pageSlots[curSlot + 1].pageCount > 1 )
							renderThread.postClose(pageSlots[curSlot + 1].secondPage);
		    	    	pageSlots[curSlot + 1].clear();
		        	}
	        	}
        		pageSlots[slot].createPages(doc);
				renderThread.postReleaseAndRender(pageSlots[slot].firstPage);
	        	if( pageSlots[slot].pageCount > 1 )
					renderThread.postReleaseAndRender(pageSlots[slot].secondPage);
	        	if( slot < last )
	        	{
	        		pageSlots[slot + 1].createPages(doc);
					renderThread.postReleaseAndRender(pageSlots[slot + 1].firstPage);
		        	if( pageSlots[slot + 1].pageCount > 1 )
						renderThread.postReleaseAndRender(pageSlots[slot + 1].secondPage);
	        	}
	        }
        }
        // curSlot must be updated before the second hit test so hit2 reflects the new position;
        // comparing it with hit1 fires onPageChanged only on an actual change.
        curSlot = slot;
        hit2 = hitTest( viewWidth / 4, 0 );
		if( listener != null )
		{//refresh
			listener.onRedraw();
			if( hit1 != null)
			{
				if( hit1.pageNo != hit2.pageNo )
					listener.onPageChanged(hit2.pageNo);
			}
		}
	}
	/**
	 * Drags the selected annotation's rectangle. The page-relative bounds are shifted to screen
	 * for the touch test, and each move adds the finger delta straight to them, which holds
	 * because the page origin stays put while this handler consumes the events. A touch outside
	 * the rectangle leaves annot mode and returns false so onTouch passes the event on.
	 */
	private boolean onAnnotTouch(MotionEvent event)
	{
		boolean processed = true;
		float l = rectBounds[0] + annotHit.pageX;
		float t = rectBounds[1] + annotHit.pageY;
		float r = rectBounds[2] + annotHit.pageX;
		float b = rectBounds[3] + annotHit.pageY;
		int xx = (int)event.getX();
		int yy = (int)event.getY();
        switch (event.getActionMasked()) 
        {
        	case MotionEvent.ACTION_DOWN:
        		if( xx < l || xx > r || yy < t || yy > b )
        		{
        			mode = InteractionState.sta_none;
            		if( annotListener != null )
            			annotListener.invalidateView();
    				if( listener != null )
    					listener.onRedraw();
    				processed = false;
                    break;
        		}
        		touchX = xx;
        		touchY = yy;
				if( listener != null )
					listener.onRedraw();
        		break;
        	case MotionEvent.ACTION_MOVE:
        		float dx = xx - touchX;
        		float dy = yy - touchY;
        		rectBounds[0] += dx;
        		rectBounds[1] += dy;
        		rectBounds[2] += dx;
        		rectBounds[3] += dy;
        		touchX = xx;
        		touchY = yy;
				if( listener != null )
					listener.onRedraw();
        		break;
        	// Up applies the last delta and then commits, writing the moved rectangle back to the
        	// page.
        	case MotionEvent.ACTION_UP:
        		dx = xx - touchX;
        		dy = yy - touchY;
        		rectBounds[0] += dx;
        		rectBounds[1] += dy;
        		rectBounds[2] += dx;
        		rectBounds[3] += dy;
        		touchX = xx;
        		touchY = yy;
        		commitEdit();
        		break;
        	default:
        		processed = false;
        		break;
        }
		return processed;
	}
	/**
	 * Tracks a pinch while mode is sta_zoom; moves only update zoomDist so drawOn can scale the
	 * cached bitmap, and the relayout happens once when a finger lifts.
	 */
	private boolean onZoomTouch( MotionEvent event )
	{
        switch (event.getActionMasked()) 
        {
        case MotionEvent.ACTION_POINTER_DOWN:
            break;
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_UP:
        	{
        		// The mode must be sta_none before zoomTo, which returns false in any other mode.
        		// The scale is divided by minZoom because zoomTo multiplies it back: zoom 1,
        		// minZoom 0.5 and a pinch from 100 to 200 px give 4, and zoomTo then uses z = 2.
        		mode = InteractionState.sta_none;
        		float dx = event.getX(0) - event.getX(1);
        		float dy = event.getY(0) - event.getY(1);
        		zoomDist = FloatMath.sqrt(dx * dx + dy * dy);
        		float scale = zoom * zoomDist / (zoomStartDist * minZoom);
        		zoomTo( scale, zoomCenterX, zoomCenterY, true );
        	}
        	break;
        case MotionEvent.ACTION_MOVE:
            if (event.getPointerCount() > 1)
            {
        		float dx = event.getX(0) - event.getX(1);
        		float dy = event.getY(0) - event.getY(1);
        		zoomDist = FloatMath.sqrt(dx * dx + dy * dy);
				if( listener != null )
					listener.onRedraw();
            }
            break;
        }
        return true;
	}
	/**
	 * Default handler for drags and pinch starts: ACTION_DOWN enters sta_hold, moves scroll by the
	 * drag distance from the down point, a second finger during hold switches to sta_zoom around
	 * the midpoint, and ACTION_UP works out a snap distance.
	 */
	private boolean onScrollTouch( MotionEvent event )
	{
        switch (event.getActionMasked()) 
        {
        case MotionEvent.ACTION_POINTER_DOWN:
        	if( mode == InteractionState.sta_hold )
        	{
        		mode = InteractionState.sta_zoom;
        		zoomCenterX = (int)(event.getX(0) + event.getX(1)) / 2;
        		zoomCenterY = (int)(event.getY(0) + event.getY(1)) / 2;
        		float dx = event.getX(0) - event.getX(1);
        		float dy = event.getY(0) - event.getY(1);
        		zoomDist = zoomStartDist = FloatMath.sqrt(dx * dx + dy * dy);
        	}
            break;
        case MotionEvent.ACTION_POINTER_UP:
            break;
        case MotionEvent.ACTION_DOWN:
        	if( mode == InteractionState.sta_none || mode == InteractionState.sta_scroll )
        	{
            	snapDX = 0;
            	snapDY = 0;
        		startScrollX = scrollX;
        		startScrollY = scrollY;
        		touchX = (int)event.getX();
        		touchY = (int)event.getY();
        		mode = InteractionState.sta_hold;
        	}
        	break;
        case MotionEvent.ACTION_MOVE:
        	if( mode == InteractionState.sta_hold )
        	{
	            // Example: startScrollX 1000 with the finger moved from 300 to 200 scrolls to
	            // 1100, so the content follows the finger left.
	            scrollTo(startScrollX + touchX - (int)event.getX(), startScrollY + touchY - (int)event.getY());
        	}
            break;
        case MotionEvent.ACTION_UP:
        	if( mode == InteractionState.sta_hold )
        	{
	            scrollTo(startScrollX + touchX - (int)event.getX(), startScrollY + touchY - (int)event.getY());
	            // x is how much of the current slot is still visible. Under half the view, snapDX
	            // = x is the distance to the next slot's left edge; otherwise, while x is below
	            // viewWidth, x - viewWidth is the negative distance back to the current slot's
	            // left edge. With viewWidth and spreadWidth both 800, offX 600 gives 200 and offX
	            // 300 gives -300.
	            int slot_width = pageSlots[curSlot].spreadWidth;
	            int x = slot_width - offX;
	            if ( x < viewWidth / 2)
	                snapDX = x;
	            else if ( x < viewWidth )
	                snapDX = x - viewWidth;
	            // A nonzero snap leaves the view in sta_scroll, which ACTION_DOWN also accepts, so
	            // a new touch can start from it.
	            if ( snapDX != 0 )
	            	mode = InteractionState.sta_scroll;
	            else
	            	mode = InteractionState.sta_none;
        	}
        	break;
        }
        return true;
	}
	 /**
	  * annotIndex works as a pen-down flag, so move or up events without a matching down are
	  * ignored. The first down of an edit records the hit that fixes which page the strokes are
	  * added to and creates the Ink with width Global.c * zoom; later strokes reuse both.
	  */
	 private boolean onInkTouch( MotionEvent event )
	 {
		 float x = event.getX();
		 float y = event.getY();
		 switch ( event.getActionMasked() ) 
		 {
		 	case MotionEvent.ACTION_DOWN:
		 		if( annotIndex == 0 )
		 		{
		 			if( inkStroke == null )
		 			{
		 				annotHit = hitTest(x, y);
		 				inkStroke = new Ink( Global.c * zoom );
		 			}
		 			inkStroke.a(x, y);
		 			annotIndex = 1;
		 			if( listener != null )
		 				listener.onRedraw();
		 		}
		 		break;
		 	case MotionEvent.ACTION_UP:
		 		if( annotIndex == 1 )
		 		{
			 		inkStroke.c(x, y);
			 		annotIndex = 0;
		 			if( listener != null )
		 				listener.onRedraw();
		 		}
		 		break;
		 	case MotionEvent.ACTION_MOVE:
		 		if( annotIndex == 1 )
		 		{
		 			inkStroke.b(x, y);
		 			if( listener != null )
		 				listener.onRedraw();
		 		}
		 		break;
		 }
		 return true;
	 }
	 /**
	  * The rectangle is kept normalized against the down point saved in annotHit.startX and
	  * startY, so dragging in any direction works: down at (100,200) and up at (40,250) give
	  * [40,200,100,250]. Lifting commits at once.
	  */
	 private boolean onRectTouch( MotionEvent event ) 
	 {
		 float x = event.getX();
		 float y = event.getY();
		 switch ( event.getActionMasked() ) 
		 {
		 	case MotionEvent.ACTION_DOWN:
		 		if( annotIndex == 0 )
		 		{
		 			annotHit = hitTest(x, y);
		 			annotIndex = 1;
		 			rectBounds = new float[4];
		 			rectBounds[0] = x;
		 			rectBounds[1] = y;
		 			rectBounds[2] = x;
		 			rectBounds[3] = y;
		 			if( listener != null )
		 				listener.onRedraw();
		 		}
		 		break;
		 	case MotionEvent.ACTION_UP:
		 		if( annotIndex == 1 )
		 		{
					rectBounds[0] = Math.min(x, annotHit.startX);
					rectBounds[1] = Math.min(y, annotHit.startY);
					rectBounds[2] = Math.max(x, annotHit.startX);
					rectBounds[3] = Math.max(y, annotHit.startY);
			 		commitEdit();
		 		}
		 		break;
		 	case MotionEvent.ACTION_MOVE:
		 		if( annotIndex == 1 )
		 		{
					rectBounds[0] = Math.min(x, annotHit.startX);
					rectBounds[1] = Math.min(y, annotHit.startY);
					rectBounds[2] = Math.max(x, annotHit.startX);
					rectBounds[3] = Math.max(y, annotHit.startY);
		 			if( listener != null )
		 				listener.onRedraw();
		 		}
		 		break;
		 }
		 return true;
	 }
	 /**
	  * p1 is the page-relative point where the selection began, and p2 is the current finger point
	  * moved by the same screen-to-page offset, so both reach setSelectionRange in page
	  * coordinates. Up ends the selection and reports its text; events in sta_sel_prepare are
	  * consumed without effect.
	  */
	 private boolean onSelectTouch( MotionEvent event )
	 {
		 switch ( event.getActionMasked() ) 
		 {
		 	case MotionEvent.ACTION_UP:
		 		if( mode == InteractionState.sta_sel )
		 		{
		 			if( selectionHit != null )
		 			{
		 				float x = event.getX();
		 				float y = event.getY();
		 				float[] p1 = new float[2];
		 				float[] p2 = new float[2];
		 				p1[0] = selectionHit.hitX;
		 				p1[1] = selectionHit.hitY;
		 				p2[0] = x + p1[0] - selectionHit.startX;
		 				p2[1] = y + p1[1] - selectionHit.startY;
		 				selectionHit.pageView.setSelectionRange(p1, p2);
		 				if( listener != null )
		 				{
		 					listener.onRedraw();
		 					listener.onSelectEnd( selectionHit.pageView.getSelectedText() );
		 				}
		 			}
		 			mode = InteractionState.sta_none;
		 		}
		 		break;
		 	case MotionEvent.ACTION_MOVE:
		 		if( mode == InteractionState.sta_sel )
		 		{
		 			if( selectionHit != null )
		 			{
		 				float x = event.getX();
		 				float y = event.getY();
		 				float[] p1 = new float[2];
		 				float[] p2 = new float[2];
		 				p1[0] = selectionHit.hitX;
		 				p1[1] = selectionHit.hitY;
		 				p2[0] = x + p1[0] - selectionHit.startX;
		 				p2[1] = y + p1[1] - selectionHit.startY;
		 				selectionHit.pageView.setSelectionRange(p1, p2);
		 				if( listener != null )
		 				{
		 					listener.onRedraw();
		 				}
		 			}
		 		}
		 		break;
		 }
		 return true;
	 }
	/**
	 * Rebuilds pageSlots for the current zoom and orientation and recomputes contentWidth as the
	 * sum of slot widths and contentHeight as the tallest slot. Pages still open in the old slots
	 * are closed first because those slots are discarded. curSlot is left as it is, so callers
	 * follow with scrollToLocation or scrollTo.
	 */
	private void layoutPages()
	{
		if( pageSlots != null )
		{
			int i, cnt;
			for(i = 0, cnt = pageSlots.length; i < cnt; i++)
			{
				if( pageSlots[i].firstPage != null )
				{
		    		renderThread.postClose(pageSlots[i].firstPage);
		    		if( pageSlots[i].pageCount > 1 )
		    			renderThread.postClose(pageSlots[i].secondPage);
		    		pageSlots[i].clear();
				}
			}
		}
		if( zoom < minZoom )
			zoom = minZoom;
		if( zoom > maxZoom )
			zoom = maxZoom;
	    int pageCount = doc.b();
	    int slot, page;
	    
	    contentWidth = 0;
	    contentHeight = 0;
	    // A view wider than tall lays pages out two per slot by default.
	    if( viewWidth > viewHeight) {
	        if (landscapeSpread != null) {
	            // count the slots: the leading slots follow the first flag, later ones hold two pages
	            slot = 0;
	            page = 0;
	            while (page < pageCount) {
	                if (slot < landscapeSpread.length) {
	                    if (landscapeSpread[0])
	                        page += 2;
	                    else
	                        page++;
	                } else {
	                    page += 2;
	                }
	                slot++;
	            }
	            pageSlots = new PageSpread[slot];
	            slot = 0;
	            page = 0;
	            while (page < pageCount) {
	                pageSlots[slot] = new PageSpread();
	                boolean single;
	                if (slot < landscapeSpread.length)
	                    single = !landscapeSpread[slot];
	                else
	                    single = page > pageCount - 2;
	                pageSlots[slot].configure(doc, page, zoom, viewWidth, viewHeight, single, pageGap);
	                contentWidth += pageSlots[slot].spreadWidth;
	                if( contentHeight < pageSlots[slot].spreadHeight)
	                    contentHeight = pageSlots[slot].spreadHeight;
	                slot++;
	                if (single)
	                    page++;
	                else
	                    page += 2;
	            }
	            return;
	        }
	        // Default landscape pairing: (pageCount + 1) >> 1 slots, where only a lone last page
	        // gets a single slot. With 5 pages only page 4 passes page > pageCount - 2, giving
	        // {0,1}, {2,3}, {4}.
	        pageSlots = new PageSpread[pageCount + 1 >> 1];
	    	for(slot = 0, page = 0; page < pageCount; page += 2, slot++)
	    	{
	    		pageSlots[slot] = new PageSpread();
	    		pageSlots[slot].configure(doc, page, zoom, viewWidth, viewHeight, page > pageCount - 2, pageGap);
	    		contentWidth += pageSlots[slot].spreadWidth;
	    		if( contentHeight < pageSlots[slot].spreadHeight )
	    			contentHeight = pageSlots[slot].spreadHeight;
	    	}
	    }
	    else {
	        if (portraitSpread != null) {
	            slot = 0;
	            page = 0;
	            while (page < pageCount) {
	                if (0 < portraitSpread.length) {
	                    if (portraitSpread[0])
	                        page += 2;
	                    else
	                        page++;
	                } else {
	                    page++;
	                }
	                slot++;
	            }

	            pageSlots = new PageSpread[slot];

	            slot = 0;
	            page = 0;
	            while (page < pageCount) {
	                pageSlots[slot] = new PageSpread();
	                boolean single;
	                if (slot < portraitSpread.length)
	                    single = !portraitSpread[slot];
	                else
	                    single = true;
	                pageSlots[slot].configure(doc, page, zoom, viewWidth, viewHeight, single, pageGap);
	                contentWidth += pageSlots[slot].spreadWidth;
	                if( contentHeight < pageSlots[slot].spreadHeight)
	                    contentHeight = pageSlots[slot].spreadHeight;
	                slot++;
	                if (single)
	                    page++;
	                else
	                    page += 2;
	            }

	        }
	        else {
	            // Portrait default: one page per slot.
	            pageSlots = new PageSpread[pageCount];

	            for (slot = 0; slot < pageCount; slot++) {
	                pageSlots[slot] = new PageSpread();
	                pageSlots[slot].configure(doc, slot, zoom, viewWidth, viewHeight, true, pageGap);
	                contentWidth += pageSlots[slot].spreadWidth;
	                if (contentHeight < pageSlots[slot].spreadHeight)
	                    contentHeight = pageSlots[slot].spreadHeight;
	            }
	        }
	    }
	}
	/**
	 * Finishes edits, closes open pages through the render thread before destroying it, stops the
	 * ticker and the search, and resets the size and scroll state so later calls see no document.
	 */
	@Override
	public void close()
	{
		commitEdit();
		if( pageSlots != null )
		{
			int i, cnt;
			for(i = 0, cnt = pageSlots.length; i < cnt; i++)
			{
				if( pageSlots[i].firstPage != null  )
				{
					renderThread.postClose(pageSlots[i].firstPage);
		        	if( pageSlots[i].pageCount > 1 )
						renderThread.postClose(pageSlots[i].secondPage);
	    	    	pageSlots[i].clear();
				}
			}
		}
    	if( renderThread != null )
    	{
    		renderThread.destroy();
    		renderThread = null;
    	}
		if( ticker != null )
		{
			ticker.stopTicking();
			ticker = null;
		}
		if( findState != null )
		{
			findState.release();
			findState = null;
		}
		pageSlots = null;
    	curSlot = -1;
    	contentWidth = 0;
    	contentHeight = 0;
    	offX = 0;
    	offY = 0;
    	scrollX = 0;
    	scrollY = 0;
    	pendingLocation = null;
    	doc = null;
		if( buffer != null )
		{
			buffer.recycle();
			buffer = null;
		}
		viewWidth = 0;
		viewHeight = 0;
	}
	/**
	 * Clamps pageno into the document, sums the widths of the slots that end before it and scrolls
	 * to that slot's left edge, keeping scrollY. With two-page slots, pageno 5 sums the widths of
	 * slots 0 and 1.
	 */
	@Override
	public void setPage(int pageno)
	{
		if( doc == null || viewWidth <= 0 || viewHeight <= 0 )return;
		int i;
		int x;
		if( pageno < 0 )
			pageno = 0;
		if( pageno > doc.b() - 1 )
			pageno = doc.b() - 1;
		for(x = 0, i = 0; pageno > pageSlots[i].pageIndex + pageSlots[i].pageCount - 1; i++)
			x += pageSlots[i].spreadWidth;
		scrollTo(x, scrollY);
		if( listener != null )
			listener.onRedraw();
	}
	/**
	 * Ignores an unchanged size. The position is captured before anything changes so the same page
	 * spot is shown after relayout. minZoom becomes the smallest fit scale over all slots and
	 * maxZoom becomes minZoom * Global.g, and a pendingLocation wins over the captured position.
	 */
	@Override
	public void resize(int width, int height)
	{
		if( doc == null || width <= 0 || height <= 0 || (viewWidth == width && viewHeight == height) ) return;
		int slot, page;
		float minFit;
		float z;
		PagePosition pos = this.getPosition();
		if( buffer != null)
			buffer.recycle();
		buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		viewWidth = width;
		viewHeight = height;

		int pageCount = doc.b();
		// the smallest scale that fits every slot into the view is the minimum zoom
        if( viewWidth > viewHeight) {
            if (landscapeSpread != null) {
                // 100000 seeds the minimum search; the first fit scale below it replaces it.
                minFit = 100000;
                boolean single;
                for (slot = 0, page = 0; page < pageCount; page = single ? page + 1 : page + 2) {
                    if (slot < landscapeSpread.length)
                        single = !landscapeSpread[slot];
                    else
                        single = page > pageCount - 2;
                    z = PageSpread.fitScale( doc, page, viewWidth, viewHeight, single, pageGap);
                    if (z < minFit)
                        minFit = z;
                    slot++;
                }
            } else {
                minFit = 100000;
                for (page = 0; page < pageCount; page += 2) {
                    z = PageSpread.fitScale(doc, page, viewWidth, viewHeight, page > pageCount - 2, pageGap);
                    if (z < minFit)
                        minFit = z;
                }
            }
        }
        else {
            if (portraitSpread != null) {
                minFit = 100000;
                boolean single;
                for (slot = 0, page = 0; page < pageCount; page = single ? page + 1 : page + 2) {
                    if (slot < portraitSpread.length)
                        single = !portraitSpread[slot];
                    else
                        single = true;
                    z = PageSpread.fitScale(doc, page, viewWidth, viewHeight, single, pageGap);
                    if (z < minFit)
                        minFit = z;
                    slot++;
                }
            } else {
                minFit = 100000;
                for (page = 0; page < pageCount; page++) {
                    z = PageSpread.fitScale(doc, page, viewWidth, viewHeight, true, pageGap);
                    if (z < minFit)
                        minFit = z;
                }
            }
        }


		minZoom = minFit;
		maxZoom = minZoom * Global.g;
		// curSlot is reset so the next scrollTo treats its pages as a fresh set to open.
		curSlot = -1;
		
		layoutPages();
		if( pendingLocation != null )
		{
			scrollToLocation(pendingLocation);
			pendingLocation = null;
		}
		else
		{
			if( pos != null )
				scrollToLocation(pos);
			else
				scrollTo(scrollX, scrollY);
			if( listener != null )
				listener.onRedraw();
		}
	}
	/**
	 * Closes any previous document first, then starts the render thread and the ticker on one
	 * shared handler. The GestureDetector constructor taking a Context is tried first, and the one
	 * without it is used if that throws. Pages are not laid out until resize.
	 */
	@Override
	public void open( Context context, Document document, int backColor, int pageGap)
	{
		this.close();
		bgColor = backColor;
		this.pageGap = pageGap;
		doc = document;
		findState = new TextSearcher();
		handler = new PageMessageHandler(this);
        renderThread = new RenderThread(handler);
        renderThread.start();
        ticker = new TickTimer(handler);
    	ticker.startTicking();
    	try
		{
    		gestureDetector = new GestureDetector( context, new PageGestureListener(this));
		}
		catch(Exception e)
		{
			gestureDetector = new GestureDetector( new PageGestureListener(this));
		}
	}
    /**
     * During a pinch it only draws the last rendered bitmap, scaled about the pinch centre.
     * Otherwise it fills the bitmap with bgColor, renders the current and next slot side by side,
     * adds search highlights and calls Global.invertBmp when Global.m is set, then paints the edit
     * overlays and reports render info and the selection area to the listener.
     */
    @Override
    public void drawOn(Canvas canvas)
    {
    	if( buffer == null || doc == null || viewWidth <= 0 || viewHeight <= 0 ) return;
    	int xn;
    	DrawArea sel_area = null;
    	Matrix matrix;
    	if( curSlot < 0 )return;
    	if( mode == InteractionState.sta_zoom )
    	{
    		// Example: zoom 1 and a pinch from 100 to 150 px give 1.5, limited by minZoom and
    		// maxZoom and then divided by zoom, since the bitmap already shows the current zoom.
    		float z = this.zoomDist / zoomStartDist * zoom;
			if( z < minZoom )z = minZoom;
			if( z > this.maxZoom )	z = this.maxZoom;
			z /= zoom;
			matrix = new Matrix();
			matrix.setScale(z, z, zoomCenterX, zoomCenterY);
			canvas.drawBitmap(buffer, matrix, null);
    	}
    	else
    	{
    		int bmp;
    		// layoutInto is given index 0 for the current slot and index 2 for the next one;
    		// entries left null are skipped when reporting.
    		RenderParams[] params = new RenderParams[4];
	    	bmp = Global.lockBitmap(buffer);
	    	Global.drawRect(bmp, bgColor, 0, 0, viewWidth, viewHeight, 1);
	    	int findPage = this.findState.getPageIndex();
	    	pageSlots[curSlot].layoutInto(-offX, -offY, bmp, params, 0);
	    	sel_area = pageSlots[curSlot].drawSelection(doc, bmp, -offX, -offY);
	    	// Highlights go on the first page when the found page is the slot's first, otherwise
	    	// on the second page when it is the slot's last; a single-page slot always takes the
	    	// first branch.
	    	if( findPage == pageSlots[curSlot].pageIndex )
	    	{
	    		int offx, offy;
	            offx = pageSlots[curSlot].getSpreadX( doc ) - offX;
	            offy = pageSlots[curSlot].getFirstPageTop( doc ) - offY;
	            this.findState.drawHighlights(bmp, pageSlots[curSlot].firstPage, offx, offy);
	    	}
	    	else if( findPage == pageSlots[curSlot].pageIndex + pageSlots[curSlot].pageCount - 1 )
	    	{
	    		int offx, offy;
	        	offx = pageSlots[curSlot].getSecondPageLeft( doc ) - offX;
	        	offy = pageSlots[curSlot].getSecondPageTop( doc ) - offY;
	            this.findState.drawHighlights(bmp, pageSlots[curSlot].secondPage, offx, offy);
	    	}
	    	if( curSlot < pageSlots.length - 1 )
	    	{
	    		int xx;
	    		// xx is the screen x of the next slot's left edge, right after the current slot's
	    		// right edge.
	    		xx = -offX + pageSlots[curSlot].spreadWidth;
	    		pageSlots[curSlot + 1].layoutInto(xx, -offY, bmp, params, 2);
		    	// Only one selection overlay is reported, and the current slot's takes precedence.
		    	if( sel_area == null )
		    		sel_area = pageSlots[curSlot + 1].drawSelection(doc, bmp, xx, -offY);
		    	if( findPage == pageSlots[curSlot + 1].pageIndex )
		    	{
		    		int offx, offy;
		    		offx = xx + pageSlots[curSlot + 1].getSpreadX( doc );
		    		offy = pageSlots[curSlot + 1].getFirstPageTop( doc ) - offY;
		    		this.findState.drawHighlights(bmp, pageSlots[curSlot + 1].firstPage, offx, offy);
		    	}
		    	else if( findPage == pageSlots[curSlot + 1].pageIndex + pageSlots[curSlot + 1].pageCount - 1 )
		    	{
		    		int offx, offy;
		    		offx = xx +pageSlots[curSlot + 1].getSecondPageLeft( doc );
		    		offy = pageSlots[curSlot + 1].getSecondPageTop( doc ) - offY;
		            this.findState.drawHighlights(bmp, pageSlots[curSlot + 1].secondPage, offx, offy);
		    	}
	    	}
        	if( Global.m )
        		Global.invertBmp(bmp);
	    	
	    	Global.unlockBitmap(buffer, bmp);
	    	canvas.drawBitmap(buffer, 0, 0, null);
	    	
       		if( mode ==	InteractionState.sta_annot )
       		{
       			// In annot mode the rectangle is stored page-relative and shifted back to screen
       			// by the hit's pageX and pageY.
       			canvas.drawRect(rectBounds[0] + annotHit.pageX, rectBounds[1] + annotHit.pageY, rectBounds[2] + annotHit.pageX, rectBounds[3] + annotHit.pageY, rectPaint);
       		}
       		if( mode ==	InteractionState.sta_rect && rectBounds != null)
       		{
       			canvas.drawRect(rectBounds[0], rectBounds[1], rectBounds[2], rectBounds[3], rectPaint);
       		}
       		if( mode ==	InteractionState.sta_ink && inkStroke != null )
       		{
       			inkStroke.a( canvas );
       		}
       		if( listener != null)
       		{
       			for(xn = 0; xn < 4; xn++)
       			{
       				if( params[xn] != null )
       				{
       					params[xn].canvas = canvas;
       					listener.onRenderInfo(params[xn]);
       				}
       			}
       			if( sel_area != null )
       			{
       				sel_area.canvas = canvas;
       				listener.onOverlayDraw(sel_area);
       			}
       		}
    	}
    }
    @Override
    public void setAnnotListener(AnnotListener l)
    {
    	annotListener = l;
    }
	/**
	 * Scrolls so pos lands at the view's top-left corner: it adds the widths of slots before the
	 * one holding pos.page, lets that slot adjust pos, then adds the page's origin inside the
	 * slot.
	 */
	public void scrollToLocation( PagePosition pos )
	{
		if( doc == null || viewWidth <= 0 || viewHeight <= 0 || pos == null )return;
		int x, page, slot_id;
		x = 0;
		page = 0;
		slot_id = 0;
		// Slots are summed until the slot holding pos.page; the target must be a valid page index
		// or the walk runs past the array.
		while( page + pageSlots[slot_id].pageCount <= pos.page )
		{
			x += pageSlots[slot_id].spreadWidth;
			page += pageSlots[slot_id].pageCount;
			slot_id++;
		}
		pageSlots[slot_id].adjustPosition(doc, pos);
		x += pageSlots[slot_id].getFirstPageX(doc);
		// Resetting curSlot forces scrollTo to reopen pages for the target slot.
		curSlot = -1;
		scrollTo( x + pos.offsetX, pageSlots[slot_id].getFirstPageY(doc) + pos.offsetY);
	}
	@Override
	public void setEventListener(ReaderCallback l)
	{
		listener = l;
	}
	@Override
	public void findStart(String text, boolean matchCase, boolean wholeWord )
	{
		// The search starts from the first page of the current slot.
		if( doc != null && viewWidth > 0 && viewHeight > 0 )
		{
			this.findState.startSearch(doc, pageSlots[curSlot].pageIndex, text, matchCase, wholeWord);
		}
	}
	/**
	 * value is relative to minZoom, so 1 means the fit scale. The document point under (focus_x,
	 * focus_y) stays put: it is recorded page-relative at the old zoom, scaled by z / zoom, offset
	 * by the focus, and the view relayouts and scrolls there. Returns false when there is no
	 * document or layout or another interaction is active.
	 */
	public boolean zoomTo( float value, float focus_x, float focus_y, boolean pre_render )
	{
		if( doc == null || mode != InteractionState.sta_none || pageSlots == null )return false;
		
		HitResult hit;
		HitResult endHit;
		float z = minZoom * value;
		if( z < minZoom )z = minZoom;
		if( z > this.maxZoom )z = this.maxZoom;
		if( zoom == z ) return true;
		float fx, fy;
		PagePosition pos = new PagePosition();
		pos.page = pageSlots[curSlot].pageIndex;
		pos.offsetX = offX + (int)focus_x;
		pos.offsetY = offY + (int)focus_y;
		if( pos.offsetX <= pageSlots[curSlot].spreadWidth )
		{
			pos.offsetX -= pageSlots[curSlot].getFirstPageX( doc );
			pos.offsetY -= pageSlots[curSlot].getFirstPageY( doc );
		}
		else
		{
			pos.offsetX -= pageSlots[curSlot].spreadWidth;
			pos.page = pageSlots[curSlot + 1].pageIndex;
			pos.offsetX -= pageSlots[curSlot + 1].getFirstPageX( doc );
			pos.offsetY -= pageSlots[curSlot + 1].getFirstPageY( doc );
		}
		// keep the focus point at the same place on screen
		fx = pos.offsetX * z / zoom;
		fy = pos.offsetY * z / zoom;
		
		pos.offsetX = (int)(fx - focus_x);
		pos.offsetY = (int)(fy - focus_y);
		zoom = z;
		layoutPages();
		this.scrollToLocation(pos);
		
		hit = hitTest( 0, 0);
		endHit = hitTest( viewWidth - 1, 0 );
		// With pre_render the call waits on the pages at the left and right edges of the view, so
		// the next draw shows them rendered.
		if( pre_render )
		{
			if( hit.pageNo == pageSlots[curSlot].pageIndex )
				pageSlots[curSlot].waitReady();
			else if( pageSlots[curSlot].secondPage != null ) 
				pageSlots[curSlot].secondPage.waitReady();
	        // An endHit on the next slot's second page waits for the whole slot, one on its first
	        // page waits only for that page.
	        if( curSlot < pageSlots.length - 1 && endHit.pageNo == pageSlots[curSlot + 1].pageIndex + 1 )
	        	pageSlots[curSlot + 1].waitReady();
	        else if( curSlot < pageSlots.length - 1 && endHit.pageNo == pageSlots[curSlot + 1].pageIndex )
	        	pageSlots[curSlot + 1].firstPage.waitReady();
		}
		if( listener != null )
			listener.onRedraw();
		return true;
	}
	/**
	 * Dispatch follows mode: the ink, rect and zoom handlers always consume the event, the annot
	 * handler may decline it, selection modes always end here, and otherwise the gesture detector
	 * runs before the scroll handler.
	 */
	@Override
	public boolean onTouch(MotionEvent event)
	{
    	if( doc == null || viewWidth <= 0 || viewHeight <= 0 ) return false;
		if( mode == InteractionState.sta_ink && onInkTouch(event) )
			return true;
		if( mode == InteractionState.sta_rect && onRectTouch(event) )
			return true;
		if( mode == InteractionState.sta_zoom && onZoomTouch(event) )
			return true;
		if( mode == InteractionState.sta_annot && onAnnotTouch(event) )
			return true;
		if( mode == InteractionState.sta_sel || mode == InteractionState.sta_sel_prepare )
			return onSelectTouch(event);
		if( gestureDetector != null && gestureDetector.onTouchEvent(event) )
			return true;
		return onScrollTouch(event);
	}
	/**
	 * Works only while an annotation is selected; listeners refresh only when the page accepts the
	 * text.
	 */
	@Override
	public boolean setEditText(String text)
	{
		if( mode == InteractionState.sta_annot && annotHit != null )
		{
    		if( annotHit.pageView.setEditText(annotIndex, text) )
    		{
    			if( annotListener != null )
    			{
    				annotListener.refreshAnnots();
    				annotListener.invalidateView();
    			}
    			return true;
    		}
		}
		return false;
	}
	/**
	 * Returns 0 when the cursor moved to a hit and the view scrolled to it, -1 when there is no
	 * hit or no view, and 1 when the search is handed to the render thread to continue.
	 */
	@Override
	public int find(int dir)
	{
    	if( doc == null || viewWidth <= 0 || viewHeight <= 0 ) return -1;
		int state = this.findState.moveCursor( dir );
		if(  state == 1 )
		{
			if( this.listener != null )
				listener.onFound(true);
			scrollToFocus();
			return 0;
		}
		else
		{	
			if( state == 0 )
			{
				if( this.listener != null )
				{
					listener.onFound(false);
					listener.onRedraw();
				}
				return -1;
			}
			else
			{
				this.renderThread.postSearch( findState );
				return 1;
			}
		}
	}
	@Override
	public Document getDocument()
	{
		return this.doc;
	}
	/**
	 * Same pattern as setEditText, for a combo box choice.
	 */
	@Override
	public boolean setComboItem(String item)
	{
		if( mode == InteractionState.sta_annot && annotHit != null )
		{
    		if( annotHit.pageView.setComboItem(annotIndex, item) )
    		{
    			if( annotListener != null )
    			{
    				annotListener.refreshAnnots();
    				annotListener.invalidateView();
    			}
    			return true;
    		}
		}
		return false;
	}
	/**
	 * Goes to the first page of the previous slot.
	 */
	@Override
	public void prevPage()
	{
		if( doc == null || viewWidth <= 0 || viewHeight <= 0 ) return;
		if( curSlot > 0 )
			setPage( pageSlots[curSlot - 1].pageIndex );
	}
	/**
	 * Marks up the current selection on its page, then renders again and blocks on waitReady so
	 * the markup shows before listeners refresh.
	 */
	@Override
	public boolean addMarkup(int type)
	{
		if( doc == null || viewWidth <= 0 || viewHeight <= 0 ) return false;
		boolean ret = false;
		if( selectionHit != null && selectionHit.pageView.highlightSelection(type) )
		{
			ret = true;
    		this.renderThread.postCancelAndRender( selectionHit.pageView );
    		selectionHit.pageView.waitReady();
		}
		if( ret )
			if( annotListener != null )
			{
				annotListener.refreshAnnots();
				annotListener.invalidateView();
			}
		return ret;
	}
	/**
	 * Goes to the first page of the next slot.
	 */
	@Override
	public void nextPage()
	{
		if( doc == null || viewWidth <= 0 || viewHeight <= 0 ) return;
		if( curSlot < pageSlots.length - 1 )
			setPage( pageSlots[curSlot + 1].pageIndex );
	}
	/**
	 * Probes the same point a quarter of the way across the top as scrollTo's page-change check,
	 * so both agree on the current page.
	 */
	@Override
	public int getCurrentPage()
	{
		if( doc == null || viewWidth <= 0 || viewHeight <= 0 ) return 0;
		HitResult hit = this.hitTest( viewWidth / 4, 0 );
		if( hit != null )
			return hit.pageNo;
		if( this.pendingLocation != null )
			return pendingLocation.page;
		return 0;
	}
	@Override
	public AnnotListener getAnnotListener()
	{
		return this.annotListener;
	}
	@Override
	public ReaderCallback getEventListener()
	{
		return this.listener;
	}
	/**
	 * Converts the current search hit to content coordinates and scrolls only when it sits within
	 * a sixth of the view of an edge, or outside the view. Its y becomes doc.c(find_page) minus
	 * the hit's y, scaled by zoom; its x is scaled and then moved by the widths of earlier slots
	 * and the page's left inside its slot.
	 */
	public void scrollToFocus()
	{
        int find_page = findState.getPageIndex();
        if( find_page < 0 || find_page >= doc.b() )return;
        float hit_rect[] = findState.getHitRect();
        if( hit_rect == null )return;

        hit_rect[0] *= zoom;
        hit_rect[1] = (doc.c(find_page) - hit_rect[1]) * zoom;
        int spaceX = viewWidth / 6;
        int spaceY = viewHeight / 6;
        int tx = (int)hit_rect[0];
        int ty = (int)hit_rect[1];
        int slot_id = 0;
        while( pageSlots[slot_id].pageIndex + pageSlots[slot_id].pageCount <= find_page )
        	tx += pageSlots[slot_id++].spreadWidth;
        if( pageSlots[slot_id].pageIndex == find_page )
        	tx += pageSlots[slot_id].getSpreadX(doc);
        else
        	tx += pageSlots[slot_id].getSecondPageLeft(doc);
        // scroll only when the hit is near or beyond the view edges
        if( tx <= scrollX + spaceX || tx >= scrollX + viewWidth - spaceX )
        {
        	if( tx < scrollX )
        		tx -= viewWidth - spaceX;
        	else
        		tx -= spaceX;
        }
        else
        	tx = scrollX;
        // The vertical case follows the same rule with viewHeight and spaceY.
        if( ty <= scrollY + spaceY || ty >= scrollY + viewHeight - spaceY )
        {
        	if( ty < scrollY )
        		ty -= viewHeight - spaceY;
        	else
        		ty -= spaceY;
        }
        else
        	ty = scrollY;
        scrollTo(tx, ty);
		if( listener != null )
			listener.onRedraw();
	}
}
