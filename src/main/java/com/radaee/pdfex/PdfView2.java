/*
 * Displays a document as one horizontal strip of pages that the user scrolls and pinch-zooms, and
 * supports text selection, search, moving annotations and drawing ink and rectangle annotations.
 * Layout values (zoom, slot widths, content size) come from recalcLayout. A sliding window of
 * PageView objects in pageViews, starting at firstPage, covers the visible part of the strip.
 * scrollTo rebuilds that window and posts rendering to the RenderThread. drawOn composes the
 * visible pages into pageBitmap and then draws the live overlays. The state field routes touch
 * events to one handler per mode. commitEdit or cancelEdit close any pending edit before the mode
 * changes.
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
 * The state is kept in fields shared by every method. scrollX and scrollY are absolute positions
 * in the strip. pageViews[i] always shows page firstPage + i for i below visibleCount. open must
 * run before the touch, draw and scroll methods, because it creates the renderer, the search and
 * the gesture detector.
 */
public class PdfView2 implements PdfView
{
	/**
	 * Only the paint is created here. It outlines the moved annotation and the rectangle preview,
	 * and startRect sets its style.
	 */
	public PdfView2()
	{
		paint = new Paint();
	}
	@Override 
	public PagePosition getPosition()
	{
		// Maps the current scroll origin to a page and to an offset inside that page.
		return findPosition(scrollX, scrollY); 
	}
	/**
	 * Walks the pages left to right, subtracting each page's slot (pageGap plus the scaled
	 * document.b value) from posX until posX falls inside a slot. posY is only shifted, because
	 * every page starts at the same top. Example with pageGap 4 and 100-pixel pages (slots of
	 * 104): posX 250 becomes 146, then 42, which stops at page 2; offsetX is then 42 - 2 = 40.
	 */
	final PagePosition findPosition(int posX, int posY)
	{
		int pw = 0;
		PagePosition  ret = new PagePosition();
        if(document == null) return ret;
        // A zoom of 0 or less means no layout exists yet, so only firstPage is reported, with zero
        // offsets.
        if(zoom <= 0)
        {
        	ret.page = firstPage;
        	return ret;
        }
        int pn = document.b();
        int pi;
        for(pi = 0;pi < pn;pi++)
        {
        	pw = pageGap + (int)(document.b(pi) * zoom);
        	if(posX < pw)
        		break;
        	posX -= pw;
        }
        ret.offsetY = posY;
        // A position past the strip's end is clamped to the last page, with offsetX set to that
        // page's full slot width.
        if(pi >= pn)
        {
        	// position behind the last page
        	ret.page = pn - 1;
        	ret.offsetX = pw;
        }
        else
        {
        	ret.page = pi;
        	ret.offsetX = posX;
        }
        // Half a gap is removed so that offset 0 is the page's left or top edge, not the start of
        // its slot.
        ret.offsetX -= pageGap / 2;
        ret.offsetY -= pageGap / 2;
        return ret;
	}
	/**
	 * While fingers move, only pinchSpan changes and drawOn shows a scaled copy of the last
	 * bitmap. The real zoom and re-layout happen on ACTION_UP.
	 */
	private boolean onZoomTouch(MotionEvent event)
	{
		switch(event.getActionMasked())
		{
		case MotionEvent.ACTION_UP:
			// The new zoom is the current zoom times the ratio of the current span to the starting
			// span, clamped to the zoom range. For example, a start span of 200, a span of 300 and
			// zoom 1 give 1.5.
			float span = pinchSpan / pinchStartSpan * zoom;
			if( span < minZoom)
				span = minZoom;
			if( span > maxZoom )
				span = maxZoom;
			if( zoom != span )
			{
				// Finds the document point under the pinch center and scales its in-page offset to
				// the new zoom. This is done before recalcLayout, which discards every PageView.
				PagePosition pos = findPosition(scrollX + (int)pinchCenterX, scrollY + (int)pinchCenterY);
				pos.offsetX = (int)(pos.offsetX * span / zoom);
				pos.offsetY = (int)(pos.offsetY * span / zoom);
				zoom = span;
				recalcLayout();
				// Turns the anchor back into an absolute strip position. Subtracting the pinch
				// center then keeps the same point under the fingers.
				scrollX = pos.offsetX + pageOffset(pos.page) + pageGap / 2;
				scrollY = pos.offsetY + pageGap / 2;
				scrollTo(scrollX - (int)pinchCenterX, scrollY - (int)pinchCenterY);
				for(int v = 0;v < visibleCount; v++)
					pageViews[v].waitReady();
				if(callback != null)
					callback.onRedraw();
			}
			state = InteractionState.sta_none;
			break;
		case MotionEvent.ACTION_MOVE:
			if( event.getPointerCount() > 1)
			{
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				pinchSpan = FloatMath.sqrt(x * x + y * y);
				if( callback != null ) callback.onRedraw();				
			}
			break;
		// When a finger lifts, the span and center are refreshed from pointers 0 and 1. The zoom
		// is still applied only on ACTION_UP.
		case MotionEvent.ACTION_POINTER_UP:
			{
				float dx = event.getX(0) - event.getX(1);
				float dy = event.getY(0) - event.getY(1);
				pinchSpan = FloatMath.sqrt(dx * dx + dy * dy);
				pinchCenterX = (event.getX(0) + event.getX(1)) / 2;
				pinchCenterY = (event.getY(0) + event.getY(1)) / 2;
				if( callback != null ) callback.onRedraw();
			}
			break;
		}
		return true;
	}
	/**
	 * Clamps the target to the content and finds the page at the new origin. It then shifts
	 * pageViews so that index 0 is that page, reusing PageView objects that stay on screen.
	 * Missing views are created until the view width is covered, and any view left over is closed.
	 */
	final void scrollTo(int nx, int ny)
	{
		if(document == null || zoom <= 0) return;
		int origPage = getCurrentPage();
        if(nx + viewWidth > contentWidth)
        	nx = contentWidth - viewWidth;
        if( nx < 0 ) nx = 0;
        if(ny + viewHeight > contentHeight)
        	ny = contentHeight - viewHeight;
        if( ny < 0 ) ny = 0;
        int i;
        PagePosition  pos = findPosition(nx, ny);
        // page is how many positions the window start moves; negative means backwards.
        int page = pos.page - firstPage;
        // ox is the screen x of the first page's left edge, measured inside its slot.
        int ox = -pos.offsetX;
        if(page != 0)
        {
	        // A jump larger than the window leaves nothing to reuse, so every view is closed.
	        if( page < -visibleCount || page > visibleCount ) //need release all
	        {
				for(i = 0;i < visibleCount;i++)
				{
					renderer.postClose(pageViews[i]);
					pageViews[i] = null;
	            }
	        }
	        else if( page < 0 )//move later pages front
	        {
				// Moving back shifts entries up by -page, working from the end so nothing is
				// overwritten, then nulls the front slots. For example, with page -2, entry 0
				// moves to 2 and entries 0 and 1 become empty.
				for(i = visibleCount; i > 0; )
				{
					i--;
			        pageViews[i - page] = pageViews[i];
				}
				for(i = -page;i > 0;)
				{
                    i--;
                    pageViews[i] = null;
				}
	        }
	        else//move front pages later
	        {
				// Moving forward closes the pages that scrolled off the front and shifts the rest
				// down.
				for(i = 0; i < page; i++)
					renderer.postClose(pageViews[i]);
				for(i = 0;i < visibleCount - page; i++)
					pageViews[i] = pageViews[i + page];
				for(;i < visibleCount; i++)
					pageViews[i] = null;
	        }
        }
        int maxCount = pageViews.length;
        // The window is limited to the array size and to the pages remaining from pos.page to the
        // document's end.
        if(maxCount > document.b() - pos.page) maxCount = document.b() - pos.page;
        // Stops once the accumulated slot widths reach past the view's right edge.
        for(i = 0;ox < viewWidth && i < maxCount;i++)
        {
        	if( pageViews[i] == null )
        	{
        		pageViews[i] = new PageView(document, i + pos.page, zoom, (int)(document.b(i + pos.page) * zoom), (int)(document.c(i + pos.page) * zoom));
        		renderer.postReleaseAndRender(pageViews[i]);
        	}
            ox += pageGap + document.b(i + pos.page) * zoom;
        }
		// firstPage and visibleCount change only here. origPage, read earlier, was therefore
		// computed on the old window.
		visibleCount = i;
		firstPage = pos.page;
        // Views beyond the new count, including ones shifted there above, are closed so that none
        // outlives the window.
        for(; i < pageViews.length; i++)
        {
        	if(pageViews[i] != null)
            {
        		renderer.postClose(pageViews[i]);
                pageViews[i] = null;
            }
        }
        scrollX = nx;
    	scrollY = ny;
    	int nowPage = getCurrentPage();
		if(nowPage != origPage && callback != null)
			callback.onPageChanged(nowPage);
	}
	/**
	 * A down event records the start from sta_none. A second finger while in sta_hold switches to
	 * zoom mode, using the two-finger center and span. Move and up events scroll by the finger's
	 * distance from the start.
	 */
	private boolean onScrollTouch(MotionEvent event)
	{
		switch(event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			if(state == InteractionState.sta_none)
			{
				flingX = 0;
				flingY = 0;
				state = InteractionState.sta_hold;
				touchX = event.getX();
				touchY = event.getY();
				scrollStartX = scrollX;
				scrollStartY = scrollY;
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if( state == InteractionState.sta_hold )
			{
				if(event.getPointerCount() > 1)
				{
					float x = event.getX(0) - event.getX(1);
					float y = event.getY(0) - event.getY(1);
					touchX = pinchCenterX = (int)((event.getX(0) + event.getX(1)) / 2);
					touchY = pinchCenterY = (int)((event.getY(0) + event.getY(1)) / 2);
					pinchSpan = pinchStartSpan = FloatMath.sqrt(x * x + y * y);
					state = InteractionState.sta_zoom;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if(state == InteractionState.sta_hold)
			{
				// With lockHorizontal set, vertical movement is ignored and y stays at the start
				// value. For example, scrollStartX 500, touchX 300 and an event x of 250 give
				// scrollTo(550, ...).
				if(lockHorizontal)
					scrollTo((int)(scrollStartX + touchX - event.getX()), (int)scrollStartY);
				else
					scrollTo((int)(scrollStartX + touchX - event.getX()), (int)(scrollStartY + touchY - event.getY()));
				if(callback != null) callback.onRedraw();
			}
			break;
		case MotionEvent.ACTION_UP:
			if(state == InteractionState.sta_hold)
			{
				if(lockHorizontal)
					scrollTo((int)(scrollStartX + touchX - event.getX()), (int)scrollStartY);
				else
					scrollTo((int)(scrollStartX + touchX - event.getX()), (int)(scrollStartY + touchY - event.getY()));
				if(callback != null) callback.onRedraw();
				state = InteractionState.sta_none;
			}
			break;
		}
		return true;
	}
	/**
	 * Sums the slot widths of all pages before pn, which gives the absolute x of page pn's slot;
	 * pn 0 gives 0. It uses the same int truncation as findPosition so the two agree.
	 */
	int pageOffset(int pn)
	{
		if( document == null ) return 0;
        int ox = 0;
        for(int i = 0; ;i++)
        {
            if( i >= pn )break;
            ox += (int)(document.b(i) * zoom) + pageGap;
        }
        return ox;
	}
	/**
	 * Extends the selection from hitTarget's in-page point by the finger's movement since
	 * touchX/touchY. scrollStartX/Y are reused to hold the current finger position. Only sta_sel
	 * reacts here, and only ACTION_UP reports the selected text.
	 */
	private boolean onSelectTouch(MotionEvent event)
	{
		switch(event.getActionMasked())
		{
		case MotionEvent.ACTION_UP:
			if(state == InteractionState.sta_sel)
			{
				if( hitTarget != null )
				{
					scrollStartX = event.getX();
					scrollStartY = event.getY();
					float[] from = new float[2];
					float[] to = new float[2];
					from[0] = hitTarget.offsetX;
					from[1] = hitTarget.offsetY;
					to[0] = from[0] + scrollStartX - touchX;
					to[1] = from[1] + scrollStartY - touchY;
					pageViews[hitTarget.page - firstPage].setSelectionRange(from, to);
					if(callback != null)
					{
						callback.onRedraw();
						callback.onSelectEnd(pageViews[hitTarget.page - firstPage].getSelectedText());
					}
				}
				state = InteractionState.sta_none;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if(state == InteractionState.sta_sel)
			{
				if( hitTarget != null )
				{
					scrollStartX = event.getX();
					scrollStartY = event.getY();
					float[] from = new float[2];
					float[] to = new float[2];
					from[0] = hitTarget.offsetX;
					from[1] = hitTarget.offsetY;
					to[0] = from[0] + scrollStartX - touchX;
					to[1] = from[1] + scrollStartY - touchY;
					pageViews[hitTarget.page - firstPage].setSelectionRange(from, to);
					if(callback != null) callback.onRedraw();
				}
			}
			break;
		}
		return true;
	}
	private boolean onAnnotTouch(MotionEvent event)
	{
		boolean ret = true;
		// annotRect is kept relative to the page's drawn origin. ox and oy convert it to view
		// coordinates for hit testing.
		int offset = pageOffset(hitTarget.page) + pageGap / 2;
		int ox = offset - scrollX;
		int oy = pageGap / 2 - scrollY;
		float rl = annotRect[0] + ox;
		float rt = annotRect[1] + oy;
		float rr = annotRect[2] + ox;
		float rb = annotRect[3] + oy;
		float x = event.getX();
		float y = event.getY();
		switch(event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			// A tap outside the rectangle leaves annotation mode without writing the rectangle.
			// Returning false lets onTouch pass the same event to the gesture detector and
			// scrolling.
			if(x < rl || x > rr || y < rt || y > rb)
			{
				state = InteractionState.sta_none;
				if(annotListener != null) annotListener.invalidateView();
				if(callback != null) callback.onRedraw();
				ret = false;
				break;
			}
			touchX = x;
			touchY = y;
			if(callback != null) callback.onRedraw();
			break;
		case MotionEvent.ACTION_MOVE:
			{
				// The rectangle follows the finger by the delta since the last event, and touchX/Y
				// then move to the new point.
				float ox1 = x - touchX;
				float oy1 = y - touchY;
				annotRect[0] += ox1;
				annotRect[1] += oy1;
				annotRect[2] += ox1;
				annotRect[3] += oy1;
				touchX = x;
				touchY = y;
				if(callback != null) callback.onRedraw();
			}
			break;
		case MotionEvent.ACTION_UP:
			{
				float ox1 = x - touchX;
				float oy1 = y - touchY;
				annotRect[0] += ox1;
				annotRect[1] += oy1;
				annotRect[2] += ox1;
				annotRect[3] += oy1;
				touchX = x;
				touchY = y;
				// On release, the moved rectangle is written back to the page through commitEdit.
				commitEdit();
			}
			break;
		// Returning false for other actions, such as a second finger, lets onTouch handle them as
		// gestures.
		default:
			ret = false;
			break;
		}
		return ret;
	}
	/**
	 * annotIndex is reused as a stroke flag: 0 means no stroke is in progress and 1 means a finger
	 * is drawing. Down, move and up points go to the Ink's a, b and c calls in turn.
	 */
	private boolean onInkTouch(MotionEvent event)
	{
		float x;
		float y;
		x = event.getX();
		y = event.getY();
		switch(event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			if( annotIndex == 0 )
			{
				PagePosition pos = findPosition(scrollX + (int)x, scrollY + (int)y);
				if(inkStroke == null)
				{
					// The first stroke creates the Ink from Global.c scaled by zoom and remembers
					// the page it started on.
					inkStroke = new Ink(Global.c * zoom);
					hitTarget = pos;
				}
				else
				{
					// A stroke started on another page first hands the strokes so far to the
					// earlier page. offx plus a view x gives the x inside that page. For example,
					// scrollX 1000, pageOffset 904 and gap 4 give offx 94, so view x 10 becomes
					// page x 104.
					if(hitTarget.page != pos.page)
					{
						// stroke moved to another page: commit the ink drawn so far
						PageView pg = pageViews[hitTarget.page - firstPage];
						float offx = scrollX - pageOffset(hitTarget.page) - pageGap / 2;
						float offy = scrollY - pageGap / 2;
						pg.addInkAnnot(inkStroke, offx, offy);
						inkStroke.a();
						inkStroke = null;
						annotIndex = 0;
						renderer.postCancelAndRender(pg);
						if(callback != null)
							callback.onRedraw();
						inkStroke = new Ink(Global.c * zoom);
						hitTarget = pos;
					}
				}
				inkStroke.a(x, y);
				annotIndex = 1;
				if(callback != null) callback.onRedraw();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if( annotIndex == 1 )
			{
				inkStroke.b(x, y);
				if(callback != null) callback.onRedraw();
			}
			break;
		case MotionEvent.ACTION_UP:
			if( annotIndex == 1 )
			{
				inkStroke.c(x, y);
				annotIndex = 0;
				if(callback != null) callback.onRedraw();
			}
			break;
		default: break;
		}
		return true;
	}
	/**
	 * touchX/touchY hold the fixed corner and pinchCenterX/Y the moving corner, which are fields
	 * reused from zooming. commitEdit on release orders the corners and adds the annotation.
	 */
	private boolean onRectTouch(MotionEvent event)
	{
		float x;
		float y;
		x = event.getX();
		y = event.getY();
		switch(event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			if( annotIndex == 0 )
			{
				hitTarget = findPosition(scrollX + (int)x, scrollY + (int)y);
				annotIndex = 1;
				touchX = x;
				touchY = y;
				pinchCenterX = x;
				pinchCenterY = y;
				if(callback != null) callback.onRedraw();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if( annotIndex == 1 )
			{
				pinchCenterX = x;
				pinchCenterY = y;
				if(callback != null) callback.onRedraw();
			}
			break;
		case MotionEvent.ACTION_UP:
			if( annotIndex == 1 )
			{
				pinchCenterX = x;
				pinchCenterY = y;
				commitEdit();
			}
			break;
		default: break;
		}
		return true;
	}
	/**
	 * Reports true as soon as any visible PageView is still rendering.
	 */
	final boolean hasPendingPage()
	{
		int i;
		for(i = 0;i < visibleCount;i++)
		{
			if( pageViews[i].isRendering())
				return true;
		}
        return false;
	}
	private void recalcLayout()
	{
		if( document == null ) return;
        float maxW = document.b(0);
        float maxH = document.c(0);
        int count = document.b();
        // Finds the largest document.b and c values over all pages. The negated comparison also
        // keeps the running value when a page value is NaN.
        for(int i = 1;i < count; i++)
        {
        	float pageW = document.b(i);
        	float pageH = document.c(i);
        	if( !(maxW < pageW) ) pageW = maxW;
        	if( !(maxH < pageH) ) pageH = maxH;
            maxW = pageW;
            maxH = pageH;
        }
        // minZoom fits the largest document.b value plus one gap into the view width. For example,
        // view 1084, gap 4 and 540 give 2.0.
        minZoom = (viewWidth - pageGap) / maxW;
        // maxZoom is Global.g times minZoom, lowered by a quarter when the view is wider than
        // tall.
        if(viewWidth > viewHeight)
        	maxZoom = minZoom * Global.g * 0.75f;
        else
        	maxZoom = Global.g * minZoom;
        if(zoom < minZoom) zoom = minZoom;
        if(zoom > maxZoom) zoom = maxZoom;
        // All views are closed because their sizes depend on zoom. Callers must call scrollTo
        // afterwards to build a new window.
        if(pageViews != null)
        {
            int i;
            for(i = 0; i < visibleCount; i++)
            {
            	renderer.postClose(pageViews[i]);
                pageViews[i] = null;
            }
        }
        minPageWidth = maxPageWidth = (int)(document.b(0) * zoom);
        minPageHeight = maxPageHeight = (int)(document.c(0) * zoom);
        // contentWidth is each scaled page plus one gap per page. contentHeight is the tallest
        // page plus one gap. scrollTo clamps to both.
        contentWidth = minPageWidth + pageGap;
        for(int i = 1; i < count; i++)
        {
        	int width = (int)(document.b(i) * zoom);
        	int height = (int)(document.c(i) * zoom);
        	if( minPageWidth > width ) minPageWidth = width;
        	if( minPageHeight > height ) minPageHeight = height;
            if( maxPageWidth < width ) maxPageWidth = width;
            if( maxPageHeight < height ) maxPageHeight = height;
            contentWidth += pageGap + width;
        }
        contentHeight = maxPageHeight + pageGap;
        // Keeps the narrowest slot at least 4 pixels, so the division below is never by zero and
        // the array size stays bounded.
        if(minPageWidth + pageGap < 4)
        	minPageWidth = 4 - pageGap;
    	// Sizes the window for the view filled with the narrowest pages, plus 8, doubled. For
    	// example, view 1080 and a 104-pixel slot give (10 + 8) * 2 = 36 entries.
    	pageViews = new PageView[(viewWidth / (minPageWidth + pageGap) + 8) * 2];
        int sz = pageViews.length;
        for(int i = 0; i < sz; i++)
            pageViews[i] = null;
        visibleCount = 0;
	}
	@Override
	public void close()
	{
		int i;
	    // The pending edit is committed first, while pageViews and the renderer still exist.
	    commitEdit();
	    for(i = 0; i < visibleCount; i++)
	    	renderer.postClose(pageViews[i]);
	    // The renderer and ticker exist only after open set a document, so they are stopped only
	    // then.
	    if(document != null)
		{
			renderer.destroy();
	    	ticker.stopTicking();
		}
	    if(pageBitmap != null)
	    	pageBitmap.recycle();
	    viewWidth = viewHeight = 0; // the next resize makes a new bitmap
	    document = null;
	    annotListener = null;
	    callback = null;
	}
	@Override
	public void resize(int width, int height)
	{
		// An unchanged size does nothing, which keeps the bitmap and the layout.
		if(viewWidth == width && viewHeight == height) return;
		if(pageBitmap != null)
			pageBitmap.recycle();
		// The old bitmap is already recycled at this point, so a zero size leaves the view without
		// a bitmap and without a size until the next resize.
		viewWidth = viewHeight = 0;
		if(width <= 0 || height <= 0) return;
		// drawOn composes every page into this bitmap before drawing it to the canvas.
		pageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		viewWidth = width;
		viewHeight = height;
		if(document != null)
		{
			// Committed before the layout rebuild, because commitEdit looks up the page view by
			// hitTarget in the current window.
			commitEdit();
			// keep the same document position across the new layout
			PagePosition pos = findPosition(scrollX, scrollY);
			// Offsets are divided by zoom to get unscaled units. Resetting zoom to 0.2 lets
			// recalcLayout clamp it into the new range, and the offsets are then scaled back. For
			// example, offset 300 at zoom 1.5 gives 200, which becomes 240 at zoom 1.2.
			pos.offsetX = (int)(pos.offsetX / zoom);
			pos.offsetY = (int)(pos.offsetY / zoom);
			zoom = 0.2f;
			recalcLayout();
			pos.offsetX = (int)(pos.offsetX * zoom);
			pos.offsetY = (int)(pos.offsetY * zoom);
			scrollTo(pageOffset(pos.page) + pos.offsetX, pos.offsetY);
		}
	}
	@Override
	public void open(Context context, Document doc, int backColor, int pageGap)
	{
		this.backColor = backColor;
		this.pageGap = pageGap;
		// Releases any earlier document and its threads before the new one is set up; the listeners
		// the host has set stay.
		AnnotListener annot = annotListener;
		ReaderCallback event = callback;
		close();
		annotListener = annot;
		callback = event;
		document = doc;
		firstPage = 0;
		textSearch = new TextSearcher();
		uiHandler = new ScrollMessageHandler(this);
		renderer = new RenderThread(uiHandler);
		renderer.start();
		ticker = new TickTimer(uiHandler);
		ticker.startTicking();
		try
		{
			gestureDetector = new GestureDetector(context, new ScrollGestureListener(this));
		}
		catch(Exception e)
		{
			// fall back to the constructor without a context
			gestureDetector = new GestureDetector(new ScrollGestureListener(this));
		}
		scrollX = 0;
		scrollY = 0;
		// The starting zoom of 0.2 is clamped by recalcLayout. scrollTo(0, 0) then builds the
		// first window at the strip's start.
		zoom = 0.2f;
		recalcLayout();
		scrollTo(0, 0);
		if(callback != null) callback.onRedraw();
	}
	@Override
	public AnnotListener getAnnotListener()
	{
		return annotListener;
	}
	@Override
	public void setAnnotListener(AnnotListener listener) 
	{
		annotListener = listener;
	}
	@Override
	public ReaderCallback getEventListener()
	{
		return callback;
	}
	@Override
	public void setEventListener(ReaderCallback listener)
	{
		callback = listener;
	}
	@Override
	public void setPage(int pno)
	{
		// Page jumps are ignored while any mode other than sta_none is active.
		if(state != InteractionState.sta_none) return;
		// Without a layout only firstPage is recorded. Otherwise the view scrolls to the page's
		// slot and keeps the vertical position.
		if(zoom <= 0)
		{
			firstPage = pno;
			if(callback != null) callback.onPageChanged(pno);
		}
		else
		{
			scrollTo(pageOffset(pno), scrollY);
			if(callback != null) callback.onRedraw();
		}
	}
	@Override
	public void startInk() 
	{
		// Any pending edit is committed first, because commitEdit acts on whatever mode is
		// current.
		commitEdit();
		state = InteractionState.sta_ink;
		inkStroke = null;
		annotIndex = 0;
	}
	@Override
	public void performAnnot()
	{
		// Every action of the annotation at annotIndex is read from pv before commitEdit.
		// commitEdit must come before setPage, which does nothing unless the state is sta_none.
		if(hitTarget == null || state != InteractionState.sta_annot) return;
		PageView pv = pageViews[hitTarget.page - firstPage];
		int pno = pv.getAnnotDest(annotIndex);
		String uri = pv.getAnnotUri(annotIndex);
		String sound = pv.getAnnotSound(annotIndex);
		String movie = pv.getAnnotMovie(annotIndex);
		String rendition = pv.getAnnotRendition(annotIndex);
		String remoteLink = pv.getAnnotRemoteLink(annotIndex);
		String path;
		boolean resetAction = pv.isResetAction(annotIndex);
		String fieldName = pv.getFieldName(annotIndex);
		int idx = -1;
		if(resetAction)
		{
			pv.doResetAction(annotIndex);
			renderer.postCancelAndRender(pv);
			if(annotListener != null) annotListener.refreshAnnots();
		}
		if(fieldName != null && callback != null)
			callback.onFieldEdit(fieldName, pv.getFieldValue(annotIndex));
		commitEdit();
		if(pno >= 0) setPage(pno);
		if(uri != null && callback != null)
			callback.onUriOpen(uri);
		// each path keeps only its file name, placed under Global.n
		if(sound != null)
		{
			// The file name follows the last backslash, else the last slash, else the last colon.
			// If none is found idx is -1 and the whole string is used; for example "C:\a\b.mp3"
			// gives "b.mp3".
			idx = sound.lastIndexOf('\\');
			if(idx < 0)
				idx = sound.lastIndexOf('/');
			if(idx < 0)
				idx = sound.lastIndexOf(':');
			path = Global.n + "/" + sound.substring(idx + 1);
			pv.saveAnnotSound(annotIndex, path);
			if(callback != null)
				callback.onPlaySound(path );
		}
		if(movie != null)
		{
			// The zero-filled rect goes to saveAnnotMovie, and the same array is then passed to
			// onPlayMovie.
			int rect[] = new int[4];
			idx = movie.lastIndexOf('\\');
			if( idx < 0 ) idx = movie.lastIndexOf('/');
			if( idx < 0 ) idx = movie.lastIndexOf(':');
			path = Global.n + "/" + movie.substring(idx + 1);
			pv.saveAnnotMovie(annotIndex, rect, path);
			if(callback != null)
				callback.onPlayMovie(rect, path);
		}
		if(rendition != null)
		{
			idx = rendition.lastIndexOf('\\');
			if( idx < 0 ) idx = rendition.lastIndexOf('/');
			if( idx < 0 ) idx = rendition.lastIndexOf(':');
			path = Global.n + "/" + rendition.substring(idx + 1);
			pv.saveAnnotRendition(annotIndex, path );
			if(callback != null)
				callback.onOpenRendition(path );
		}
		if(remoteLink != null)
		{
			idx = remoteLink.lastIndexOf('\\');
			if( idx < 0 ) idx = remoteLink.lastIndexOf('/');
			if( idx < 0 ) idx = remoteLink.lastIndexOf(':');
			path = Global.n + "/" + remoteLink.substring(idx + 1);
			pv.saveAnnotRemoteLink(annotIndex, path );
			if(callback != null)
				callback.onOpenRemoteLink(path );
		}
	}
	@Override
	public String getAnnotText()
	{
		// Annotation text and subject are available only while an annotation is selected.
		if( state == InteractionState.sta_annot && hitTarget != null )
			return pageViews[hitTarget.page - firstPage].getAnnotText(annotIndex);
		return null;
	}
	@Override
	public String getAnnotSubject()
	{
		if( state == InteractionState.sta_annot && hitTarget != null )
			return pageViews[hitTarget.page - firstPage].getAnnotSubject(annotIndex);
		return null;
	}
	@Override
	public void startRect()
	{
		commitEdit();
		state = InteractionState.sta_rect;
		annotIndex = 0;
		annotRect = null;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Global.d);
        // The outline width scales with zoom, and commitEdit gives the added rectangle the same 2
        // * zoom value.
        paint.setStrokeWidth(2 * zoom);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Both corners start at -10, so the preview drawOn shows before the first touch is an
        // empty rectangle outside the view.
        touchX = -10;
        pinchCenterX = -10;
        touchY = -10;
        pinchCenterY = -10;
	}
	/**
	 * Cancels the active mode without committing anything: the selected annotation is removed, the
	 * rectangle and any pending ink are dropped.
	 */
	@Override
	public void cancelEdit()
	{
		PageView pv = null;
		if(state == InteractionState.sta_annot)
		{
			pv = pageViews[hitTarget.page - firstPage];
			pv.removeAnnot(annotIndex);
            state = InteractionState.sta_none;
			renderer.postCancelAndRender(pv);
			if(callback != null)
	            callback.onRedraw();
            if(annotListener != null)
            {
            	annotListener.refreshAnnots();
            	annotListener.invalidateView();
            }
		}
		if(state == InteractionState.sta_rect)
		{
			annotRect = null;
			state = InteractionState.sta_none;
			annotIndex = 0;
			if(callback != null)
				callback.onRedraw();
            if(annotListener != null)
            {
            	annotListener.invalidateView();
            }
		}
		if(state == InteractionState.sta_ink)
		{
			// The ink branch releases the stroke without adding it to any page, so the annotation
			// list is not refreshed.
			if(inkStroke != null)
			{
				inkStroke.a();
				inkStroke = null;
			}
			annotIndex = 0;
			state = InteractionState.sta_none;
			if(callback != null)
				callback.onRedraw();
            if(annotListener != null)
            {
            	annotListener.invalidateView();
            }
		}
	}
	@Override
	public void commitEdit()
	{
		PageView pv = null;
		if(state == InteractionState.sta_annot)
		{
			// The moved rectangle is written in the same page-relative coordinates that
			// onAnnotTouch updated, and the page is rendered again.
			pv = pageViews[hitTarget.page - firstPage];
			pv.setAnnotRect(annotIndex, annotRect);
            renderer.postCancelAndRender(pv);
            if(callback != null) callback.onRedraw();
            state = InteractionState.sta_none;
            if(annotListener != null)
            {
            	annotListener.refreshAnnots();
            	annotListener.invalidateView();
            }
		}
		if(state == InteractionState.sta_ink)
		{
			// Ink is added only when its page is still in the window. Either way the mode ends
			// below.
			if(inkStroke != null && hitTarget.page >= firstPage && hitTarget.page < firstPage + visibleCount)
			{
				pv = pageViews[hitTarget.page - firstPage];
				float offx = scrollX - pageOffset(hitTarget.page) - pageGap / 2;
				float offy = scrollY - pageGap / 2;
				pv.addInkAnnot(inkStroke, offx, offy);
				inkStroke.a();
				inkStroke = null;
				annotIndex = 0;
				renderer.postCancelAndRender(pv);
				if(callback != null) callback.onRedraw();
				if(annotListener != null)
					annotListener.refreshAnnots();
			}
            state = InteractionState.sta_none;
			if(annotListener != null)
				annotListener.invalidateView();
		}
		if(state == InteractionState.sta_rect)
		{
			if(hitTarget != null && hitTarget.page >= firstPage && hitTarget.page < firstPage + visibleCount)
			{
				pv = pageViews[hitTarget.page - firstPage];
				float rect[] = new float[4];
				float offx = scrollX - pageOffset(hitTarget.page) - pageGap / 2;
				float offy = scrollY - pageGap / 2;
				// The corners are ordered so that rect[0] is below rect[2] and rect[1] is below
				// rect[3], and are moved into page coordinates. For example, touchX 300,
				// pinchCenterX 100 and offx 50 give 150 and 350.
				if(touchX > pinchCenterX)
				{
					rect[0] = pinchCenterX + offx;
					rect[2] = touchX + offx;
				}
				else
				{
					rect[2] = pinchCenterX + offx;
					rect[0] = touchX + offx;
				}
				if(touchY > pinchCenterY)
				{
					rect[1] = pinchCenterY + offy;
					rect[3] = touchY + offy;
				}
				else
				{
					rect[3] = pinchCenterY + offy;
					rect[1] = touchY + offy;
				}
				pv.addAnnotAt(rect, 2 * zoom);
				annotIndex = 0;
				renderer.postCancelAndRender(pv);
				if(callback != null) callback.onRedraw();
				if(annotListener != null)
					annotListener.refreshAnnots();
			}
            state = InteractionState.sta_none;
    		if(annotListener != null)
    			annotListener.invalidateView();
		}
        // Whatever the mode was, including zoom or selection, the view always ends in sta_none.
        state = InteractionState.sta_none;
	}
	@Override
	public int getCurrentPage()
	{
		if(document == null) return -1;
        PagePosition  pos = findPosition(scrollX, scrollY);
        int page = firstPage;
        int ox = -pos.offsetX;
		// The page after firstPage counts as current when less than a quarter of the view width
		// still shows firstPage. For example, view 1000, width 800 and offset 650 leave 150, which
		// is below 250.
		if(visibleCount > 0)
			if(ox + pageViews[0].width < viewWidth / 4)
				page++;
		return page;
	}
	@Override
	public void drawOn(Canvas canvas)
	{
		if(document == null || viewWidth <= 0) return;
		// During a pinch the last composed bitmap is only scaled around the pinch center, by the
		// preview zoom divided by the current zoom. For example, zoom 1 with a span ratio of 1.5
		// scales by 1.5.
		if(state == InteractionState.sta_zoom)
		{
			float span = pinchSpan / pinchStartSpan * zoom;//view zoom
			if( span < minZoom)
				span = minZoom;
			if( span > maxZoom )
				span = maxZoom;
			span /= zoom;
			Matrix m = new Matrix();
			m.setScale(span, span, pinchCenterX, pinchCenterY);
			canvas.drawBitmap(pageBitmap, m, null);
			return;
		}
		PagePosition  pos = findPosition(scrollX, scrollY);
        float[] annotRect = null;
        DrawArea drawArea = null;
        int dstX = - pos.offsetX;
        int dstY = - pos.offsetY;
		// The bitmap's pixels are locked for the Global drawing calls. Canvas drawing of the
		// bitmap waits until it is unlocked.
		int destBmp = Global.lockBitmap(pageBitmap);
        int i;
        RenderParams _rp[] = new RenderParams[visibleCount];
        {
    		// Fills the gap strip above the pages, and the loop fills the gap left of each page
    		// and the space under it.
    		Global.drawRect(destBmp, backColor, 0, dstY - pageGap / 2, viewWidth, pageGap / 2, 1);
            for(i = 0;i < visibleCount; i++)
            {
        		Global.drawRect(destBmp, backColor, dstX - pageGap, 0, pageGap, viewHeight, 1);
                _rp[i] = new RenderParams();
                _rp[i].canvas = canvas;
                _rp[i].left = dstX;
                _rp[i].top = dstY;
                _rp[i].right = dstX + pageViews[i].width;
                _rp[i].bottom = dstY + pageViews[i].height;
                _rp[i].ready = !pageViews[i].isRendering();
                _rp[i].timestamp = pageViews[i].renderTime;
                _rp[i].scale = pageViews[i].zoom;
                _rp[i].pageIndex = firstPage + i;
                // Each page is drawn at its slot's screen x. Search highlights are added only on
                // the page that holds the current hit.
                pageViews[i].drawToBitmap(destBmp, dstX, dstY);
                int _bmy = dstY + pageViews[i].height;
               	Global.drawRect(destBmp, backColor, dstX, _bmy, pageViews[i].width, viewHeight - _bmy, 1);
                if( textSearch.getPageIndex() == pos.page + i )
                	textSearch.drawHighlights(destBmp, pageViews[i], dstX, dstY);
                DrawArea _da = pageViews[i].drawSelection(destBmp, dstX, dstY);
               	// Only the last non-null selection area is kept for onOverlayDraw.
               	if( _da != null ) drawArea = _da;
                if( state == InteractionState.sta_annot )
                	if( hitTarget.page == firstPage + i )
                		annotRect = new float[]{ this.annotRect[0] + dstX, this.annotRect[1] + dstY, this.annotRect[2] + dstX, this.annotRect[3] + dstY};
                dstX += pageGap + document.b(pos.page + i) * zoom;
            }
        	// Fills everything to the right of the last visible page.
        	Global.drawRect(destBmp, backColor, dstX - pageGap, 0, viewWidth - (dstX - pageGap), viewHeight, 1);
        	if( Global.m )
    			Global.invertBmp(destBmp);
    		Global.unlockBitmap(pageBitmap, destBmp);
    		canvas.drawBitmap(pageBitmap, 0, 0, null);
            // The selection outline, rectangle preview and ink preview are drawn on the canvas
            // after the bitmap, so they are never baked into the page images.
            if(annotRect != null) canvas.drawRect(annotRect[0], annotRect[1], annotRect[2], annotRect[3], paint);
            if( state == InteractionState.sta_rect )
            {
        		float rect[] = new float[4];
        		if(touchX > pinchCenterX)
        		{
        			rect[0] = pinchCenterX;
        			rect[2] = touchX;
        		}
        		else
        		{
        			rect[2] = pinchCenterX;
        			rect[0] = touchX;
        		}
        		if(touchY > pinchCenterY)
        		{
        			rect[1] = pinchCenterY;
        			rect[3] = touchY;
        		}
        		else
        		{
        			rect[3] = pinchCenterY;
        			rect[1] = touchY;
        		}
            	canvas.drawRect(rect[0], rect[1], rect[2], rect[3], paint);
            }
            if( state == InteractionState.sta_ink && inkStroke != null )
            {
            	inkStroke.a(canvas);
            }
            if(callback != null)
            {
            	if(drawArea != null)
            		drawArea.canvas = canvas;
            	// The overlay callback runs first, and then onRenderInfo is called once for each
            	// visible page.
            	callback.onOverlayDraw(drawArea);
            	for(i = 0;i < visibleCount; i++)
                    callback.onRenderInfo(_rp[i]);
            }
        }
	}
	@Override
	public void nextPage()
	{
		// Bounded by the page count, so the last page is never passed.
		if(firstPage < document.b() - 1)
	    	setPage(firstPage + 1);
	}
	@Override
	public void prevPage()
	{
	    if(firstPage > 0)
	    	setPage(firstPage - 1);
	}
	@Override
	public Document getDocument(){ return document; }
	@Override
	public void findStart(String text, boolean matchCase, boolean wholeWord)
	{
		// The search begins at the first page of the current window.
		textSearch.startSearch(document, firstPage, text, matchCase, wholeWord);
	}
	/**
	 * newZoom is a multiple of the fit-width zoom, so 1 means fit width. The point posX/posY in the
	 * view stays fixed.
	 */
	public boolean zoomAt(float newZoom, float posX, float posY, boolean drawNow)
	{
		if( state != InteractionState.sta_none ) return false;
		// The zoom is clamped only against maxZoom here. recalcLayout raises it to minZoom if
		// needed. For example, 2 times a minZoom of 0.5 gives 1.0.
		newZoom = newZoom * minZoom;
		if( newZoom > maxZoom ) newZoom = maxZoom;
		if( zoom == newZoom ) return true;
		// Keeps the document point at posX/posY fixed, the same way pinch zoom does.
		PagePosition  pos = findPosition(scrollX + (int)posX, scrollY + (int)posY);
		pos.offsetX = (int)(pos.offsetX * newZoom / zoom);
		pos.offsetY = (int)(pos.offsetY * newZoom / zoom);
		zoom = newZoom;
		recalcLayout();
		scrollX = pos.offsetX + pageOffset(pos.page) + pageGap / 2;
		scrollY = pos.offsetY + pageGap / 2;
		scrollTo(scrollX - (int)posX, scrollY - (int)posY);
		if(drawNow)
		{
			for(int v = 0;v < visibleCount; v++)
				pageViews[v].waitReady();
		}
		if(callback != null)
			callback.onRedraw();
		return true;
	}
	@Override
	public int find(int step)
	{
		int ret = 0;
		// moveCursor's result decides the action. 1 means a hit, so the view scrolls to it and 0
		// is returned. 0 means nothing was found and -1 is returned. Anything else posts the
		// search to the renderer and returns 1.
		step = textSearch.moveCursor(step);
		if(step == 1)
		{
			if(callback != null) callback.onFound(true);
			scrollToFound();		
		}
		else if(step == 0)
		{
	        if(callback != null)
	        {
	        	callback.onFound(false);
	        	callback.onRedraw();
	        }
	        ret = -1;
		}
		else
		{
			renderer.postSearch(textSearch);
			ret = 1;
		}
		return ret;
	}
	@Override
	public boolean onTouch(MotionEvent event)
	{
		boolean bRet = false;
		// Events are ignored until a document is open and the view has a size.
		if((document == null) || (viewWidth <= 0 || viewHeight <= 0)) return bRet;
		// The edit-mode handlers get the event first. A true result consumes it, while false,
		// which only the annotation handler returns, passes the event on to the gesture detector
		// and the state handlers.
		if( state == InteractionState.sta_annot )
		{
			bRet = onAnnotTouch(event);
			if(bRet) return bRet;
		}
		if( state == InteractionState.sta_ink )
		{
			bRet = onInkTouch(event);
			if(bRet) return bRet;
		}
		if( state == InteractionState.sta_rect )
		{
			bRet = onRectTouch(event);
			if(bRet) return bRet;
		}
		bRet = gestureDetector.onTouchEvent(event);
		if( bRet ) return bRet;
		if( state == InteractionState.sta_zoom ) // zooming
		{
			return onZoomTouch(event);
		}
		else if( state == InteractionState.sta_sel || state == InteractionState.sta_sel_prepare ) // selecting
		{
			return onSelectTouch(event);
		}
		else // free scrolling
		{
			return onScrollTouch(event);
		}
	}

	@Override
	public boolean setEditText(String text)
	{
		boolean ret = false;
		if(state != InteractionState.sta_annot || hitTarget == null) return ret;
        PageView pv = pageViews[hitTarget.page - firstPage];
        // Listeners are notified only when the page accepted the new text.
        if(pv.setEditText(annotIndex, text))
        {
			ret = true;
            if(annotListener != null)
            {
            	annotListener.refreshAnnots();
            	annotListener.invalidateView();
            }
        }
		return ret;
	}

	@Override
	public boolean setComboItem(String item)
	{
		boolean ret = false;
		if(state != InteractionState.sta_annot || hitTarget == null) return ret;
        PageView pv = pageViews[hitTarget.page - firstPage];
        // Listeners are notified only when the page accepted the chosen item.
        if(pv.setComboItem(annotIndex, item))
        {
			ret = true;
            if(annotListener != null)
            {
            	annotListener.refreshAnnots();
            	annotListener.invalidateView();
            }
        }
		return ret;
	}

	@Override
	public boolean addMarkup(int type)
	{
		boolean changed = false;
		// The markup is applied on each visible page that has a selection, and each changed page
		// is rendered again before returning.
		for(int i = 0; i < visibleCount; i++)
		{
			if(pageViews[i] != null && pageViews[i].highlightSelection(type))
			{
				renderer.postCancelAndRender(pageViews[i]);
				pageViews[i].waitReady();
				changed = true;
			}
		}
		if(changed && annotListener != null)
		{
			annotListener.refreshAnnots();
			annotListener.invalidateView();
		}
		return changed;
	}
	
	@Override
	public RenderThread getRenderThread()
	{
		return renderer;
	}
	public void scrollToFound()
	{
		int page = textSearch.getPageIndex();
		if(page < 0 || page >= document.b())
			return;
		float[] klist = textSearch.getHitRect();
		if(klist == null)
			return;
		int qw = viewWidth / 4;
		int qh = viewHeight / 4;
		// The hit's first value is scaled by zoom. Its second value is subtracted from
		// document.c(page) and then scaled.
		klist[0] *= zoom;
		klist[1] = (document.c(page) - klist[1]) * zoom;
		int half_x = pageOffset(page) + (int)klist[0] - qw;
		int half_y = (int)klist[1] - qh;
		// A hit already in the middle half of the view leaves that axis unchanged. Otherwise the
		// hit is placed a quarter or three quarters into the view. For example, view 800, scrollX
		// 0 and hit x 1000 give scrollX 400, so the hit lands at 600.
		if(half_x > scrollX)
		{
			if(half_x < scrollX + (viewWidth - qw * 2))
				half_x = scrollX;
			else
				half_x -= (viewWidth - qw * 2);
		}
		if(half_y > scrollY)
		{
			if(half_y < scrollY + (viewHeight - qh * 2))
				half_y = scrollY;
			else
				half_y -= (viewHeight - qh * 2);
		}
		scrollTo(half_x, half_y);
		if(callback != null)
			callback.onRedraw();
	}

	private int backColor = Color.LTGRAY; // color around the pages
	int pageGap = 4; // page gap in PIXEL
	Document document = null; // the document
	private int viewWidth = 0;	// width of the view
	private int viewHeight = 0; // height of the view
	/**
	 * Both zoom bounds are recomputed by recalcLayout from the view and page sizes.
	 */
	public float minZoom = 0.2f;
	public float maxZoom = 4.f;
	private TextSearcher textSearch = null;
	private Handler uiHandler = null;
	RenderThread renderer = null;
	private TickTimer ticker = null;
	private GestureDetector gestureDetector = null;

	/**
	 * firstPage, pageViews and visibleCount form the render window that scrollTo maintains.
	 */
	int firstPage = 0;
	PageView[] pageViews = null;
	int visibleCount = 0;
    private Bitmap pageBitmap = null;

	InteractionState state = InteractionState.sta_none; // interaction with the view
	/**
	 * Touch fields are reused across modes. pinchCenterX/Y also hold the rectangle's moving
	 * corner, and scrollStartX/Y also hold the selection's current finger position.
	 */
	float touchX, touchY;
	private float pinchCenterX, pinchCenterY;
	private float scrollStartX, scrollStartY;
	private float pinchSpan, pinchStartSpan;
	private boolean lockHorizontal = false;	// only horizontal scroll if true

	boolean longPressEnabled = true;
	

	private int minPageWidth = 0;
	private int minPageHeight = 0;
	private int maxPageWidth = 0;
	private int maxPageHeight = 0;
	/**
	 * Absolute scroll origin inside the strip, clamped by scrollTo to the content size.
	 */
	int scrollX = 0;
	int scrollY = 0;
	private int contentWidth = 0;
	private int contentHeight = 0;
	float zoom = 0.2f;
	/**
	 * Index of the selected annotation in annotation mode, and a stroke or drag flag in ink and
	 * rectangle modes.
	 */
	int annotIndex = 0;
	/**
	 * Rectangle of the selected annotation, relative to its page's drawn origin.
	 */
	float[] annotRect;
	
	/**
	 * Page and in-page position where the current selection, annotation or ink began.
	 */
	PagePosition  hitTarget;

	Paint paint = null;

    private Ink inkStroke = null;
	int flingX;
	int flingY;
	//annot listener
	AnnotListener annotListener = null;
	ReaderCallback  callback = null;
}
