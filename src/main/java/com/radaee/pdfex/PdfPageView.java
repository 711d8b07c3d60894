/*
 * Shows a PDF as a horizontal strip of pages. It keeps a PageView for the current page and one for
 * the page after it, and lets the user drag between pages, pinch to zoom, select text, draw ink,
 * draw rectangles and move annotations. open creates the render thread, tick timer and gesture
 * detector, and resize sets the size of the offscreen bitmap. Once both a document and a size
 * exist, layoutPages works out the zoom range and builds the two page views, and drawOn paints
 * their pixels into the bitmap and then onto the canvas. The mode field is the shared state
 * machine: onTouch dispatches on it, drawOn chooses what to draw from it, and edits set it back to
 * sta_none. scrollX and scrollY are pixel offsets of the view from the current page's top-left
 * corner, so crossing a page boundary rewrites them together with the page pair.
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
 * Several fields are package-private rather than private, so classes in the same package, such as
 * the gesture listener and handler that open gives this instance, can read and change them.
 */
public class PdfPageView implements PdfView
{
	/**
	 * Use this when you want to destroy/release the View with all its resources; the Document
	 * itself stays open.
	 */
	@Override public void close()
	{
		// commitEdit runs first, while curPage still exists, so a pending ink, rectangle or
		// annotation move is written to the page before the page is closed.
		commitEdit();
		// Pages are handed to the render thread to close rather than being released on this
		// thread.
		if( curPage != null )
			renderer.postClose(curPage);
		if( neighborPage != null )
			renderer.postClose(neighborPage);
		if( pageBitmap != null )
			pageBitmap.recycle();
		// With pageBitmap null, drawOn returns at once until resize builds a new bitmap.
		pageBitmap = null;
		// The renderer and ticker are created only in open, the same call that sets document, so a
		// non-null document here means both exist.
		if( document != null )
		{
			renderer.destroy();
			ticker.stopTicking();
		}
		// Dropping the listeners here is why open saves them before it calls close and restores
		// them afterwards.
		document = null;
		annotListener = null;
		viewListener = null;
	}
	
	/**
	 * Resets the horizontal scroll to the left of the page and moves to the given page.
	 */
	@Override public void setPage(int page)
	{
		// Only the horizontal offset is reset; scrollY is kept and clamped again inside
		// jumpToPage.
		scrollX = 0;
		// jumpToPage ignores the request unless mode is sta_none, so this call does nothing during
		// a drag, pinch or edit.
		jumpToPage(page);
	}
	
	/**
	 * Use this when you want to set/change height/width of a view/screen dynamically. 
	 */
	@Override public void resize(int width, int height) 
	{
		// The existing page views were sized for the old view, so they are closed and layoutPages
		// builds new ones at the zoom range that fits the new size.
		if( curPage != null )
			renderer.postClose(curPage);
		if( neighborPage != null )
			renderer.postClose(neighborPage);
		if( pageBitmap != null )
			pageBitmap.recycle();
		pageBitmap = null;

		// A zero or negative size leaves pageBitmap null, and drawOn then draws nothing.
		if( width > 0 && height > 0 )
		{
			// The bitmap is exactly the view's size; each frame the page pixels are drawn into it
			// at the scroll offsets.
			pageBitmap = Bitmap.createBitmap(
					width, height, Bitmap.Config.ARGB_8888);
			viewWidth = width;
			viewHeight = height;
			layoutPages();
		}
	}//resize()
	
	/**
	 * Opens the document and sets the page color and the gap between two pages. 
	 */
	@Override public void open(Context context, Document pdf, int bgColor, int pageGap)
	{
		// Background colour and gap are set before close is called, and close does not touch them.
		this.bgColor = bgColor;
		this.pageGap = pageGap;
		// the listeners the host has set stay across the release of an earlier document
		AnnotListener annot = annotListener;
		ReaderCallback event = viewListener;
		// On the first call every resource is still null, and close only touches the renderer when
		// document was set, so it is harmless then.
		close();
		annotListener = annot;
		viewListener = event;
		
		document = pdf;
		pageIndex = 0;
		scrollX = 0;
		scrollY = 0;
		// The handler is built before the render thread and the ticker because both of them are
		// given it.
		searchHelper = new TextSearcher();
		uiHandler = new PdfContinuousViewHandler(this);
		renderer = new RenderThread(uiHandler);
		renderer.start();
		ticker = new TickTimer(uiHandler);
		ticker.startTicking();
		// The GestureDetector constructor that takes a context is tried first; if it throws, the
		// constructor without a context is used.
		try{
			gestureDetector = new GestureDetector(context, new PdfContinuousViewGestureListener(this));
		}catch( Exception exc )
		{
			gestureDetector = new GestureDetector(
					new PdfContinuousViewGestureListener(this));
		}

		// layoutPages builds pages only if resize has already given a positive size; otherwise the
		// view stays empty until resize is called.
		pageIndex = 0;
		layoutPages();
		if( viewListener != null ) viewListener.onRedraw();
	}
	
	/**
	 * Composes one frame. Page pixels go into pageBitmap with the background colour filling the
	 * space around the pages, the bitmap is drawn to the canvas, overlays for the current mode are
	 * drawn on the canvas directly, and last the listener gets the selection area and one
	 * RenderParams per page shown.
	 */
	@Override public void drawOn(Canvas canvas)
	{
		if( pageBitmap == null || document == null 
				|| viewWidth <= 0 || viewHeight <= 0 )
			return;
		DrawArea selArea = null;
		RenderParams rdParams1 = new RenderParams();
		RenderParams rdParams2 = null;
		// During a pinch nothing is re-rendered: the last frame's bitmap is scaled about the pinch
		// centre held in scrollStartX and scrollStartY. The scale is the would-be zoom, clamped to
		// [minScale, maxScale], divided by the current zoom. Example: zoom 1 with the finger
		// distance grown from 200 to 300 gives a scale of 1.5, provided maxScale is at least 1.5.
		if( mode == InteractionState.sta_zoom )
		{
			float ratio = pinchDist/pinchStartDist*zoom;
			if (ratio < minScale) ratio = minScale;
			if (ratio > maxScale)ratio = maxScale;
			ratio /= zoom;
			Matrix matrix = new Matrix();
			matrix.setScale(ratio, ratio, scrollStartX, scrollStartY);
			canvas.drawBitmap(pageBitmap, matrix, null);
		}
		else
		{
			// scroll_y1 becomes the current page's vertical centre on screen, and the neighbour
			// page is centred on it.
			int scroll_y1 = 0;
			// While dragging or settling, both pages are drawn side by side. At rest only the
			// current page is drawn, but with its text selection and search highlights.
			if( mode == InteractionState.sta_scroll 
					|| mode == InteractionState.sta_hold )
			{
				int pix = Global.lockBitmap(pageBitmap);
				// gap1 is the space kept right of the current page: half the page gap, or half the
				// spare width when the page is narrower than the view less the gap. Example: view
				// 1080, page 800, gap 4 gives 1080 > 804, so gap1 = 140.
				int gap1 = pageGap / 2;
			if( curPage != null )
			{
				// These two fills cover the areas above and below the current page; the page's top
				// sits at -scrollY in the view.
				Global.drawRect(pix, bgColor, 0, 0, viewWidth, -scrollY, 1);
				Global.drawRect(pix, bgColor, 0, -scrollY + curPage.height, viewWidth, viewHeight + scrollY - curPage.height, 1);
				if( viewWidth > curPage.width + pageGap )
					gap1 = (viewWidth - curPage.width) / 2;
				// This fills the strip left of the page, which has width only when scrollX is
				// negative.
				Global.drawRect(pix, bgColor, 0, 0, -scrollX, viewHeight, 1);
				rdParams1.left = -scrollX;
				rdParams1.top = -scrollY;
				rdParams1.right = -scrollX + curPage.width;
				rdParams1.bottom = -scrollY + curPage.height;
				rdParams1.scale = curPage.zoom;
				rdParams1.canvas = canvas;
				rdParams1.pageIndex = pageIndex;
				rdParams1.ready = !curPage.isRendering();
				rdParams1.timestamp = curPage.renderTime;
				// Shifting right by one halves the height, which gives the page's vertical middle.
				scroll_y1 = -scrollY + (curPage.height >> 1);
				curPage.drawToBitmap(pix, -scrollX, -scrollY);
				Global.drawRect(pix, bgColor, -scrollX + curPage.width, 0, gap1, viewHeight, 1);
			}
			if( neighborPage != null )
			{
				int gap2 = pageGap / 2;
				if( viewWidth > neighborPage.width + pageGap )
					gap2 = (viewWidth - neighborPage.width) / 2;
				// The neighbour starts at the current page's right edge plus gap1 plus its own
				// gap2, so each page carries its own share of the space between them.
				Global.drawRect(pix, bgColor, -scrollX + curPage.width + gap1, 0, gap2, viewHeight, 1);
				// Example: current page top at 0 and height 1000 gives scroll_y1 = 500; a
				// neighbour 600 high then has its top at 500 - 300 = 200.
				int scroll_y2 = scroll_y1 - (neighborPage.height >> 1);
				rdParams2 = new RenderParams();
				rdParams2.left = -scrollX + curPage.width + gap1 + gap2;
				rdParams2.top = scroll_y2;
				rdParams2.right = -scrollX + curPage.width + gap1 + gap2 + neighborPage.width;
				rdParams2.bottom = scroll_y2 + neighborPage.height;
				rdParams2.scale = neighborPage.zoom;
				rdParams2.canvas = canvas;
				rdParams2.pageIndex = pageIndex + 1;
				rdParams2.ready = !neighborPage.isRendering();
				rdParams2.timestamp = neighborPage.renderTime;
				// These fills cover the areas above and below the neighbour, including its gap2
				// margin on each side.
				Global.drawRect(pix, bgColor, (int)rdParams2.left - gap2, 0, neighborPage.width + gap2
								* 2, scroll_y2, 1);
				neighborPage.drawToBitmap(pix, -scrollX + curPage.width + gap1 + gap2, scroll_y2);
				Global.drawRect(pix, bgColor, (int)rdParams2.left - gap2, scroll_y2 + neighborPage.height, neighborPage.width
										+ gap2 * 2, viewHeight - scroll_y2 - neighborPage.height, 1);

				Global.drawRect(pix, bgColor, -scrollX + curPage.width + gap1 + gap2 + neighborPage.width, 0,
					gap2, viewHeight, 1);
			}
			if( Global.m )
				Global.invertBmp(pix);
			// Each lockBitmap is paired with unlockBitmap before pageBitmap is drawn to the
			// canvas.
			Global.unlockBitmap(pageBitmap, pix);
		}
		else
		if( curPage != null )
		{
			// Static view: only the current page is painted, and both side gaps use the same
			// value.
			int pix = Global.lockBitmap(pageBitmap);
			Global.drawRect(pix, bgColor, 0, 0, viewWidth, -scrollY, 1);
			Global.drawRect(pix, bgColor, 0, -scrollY + curPage.height, viewWidth, viewHeight + scrollY - curPage.height, 1);
			int gap1 = pageGap / 2;
			int gap2 = gap1;
			if( viewWidth > curPage.width + pageGap )
				gap2 = gap1 = (viewWidth-curPage.width) / 2;
			Global.drawRect(pix, bgColor, 0, 0, -scrollX, viewHeight, 1);

			rdParams1.left = -scrollX;
			rdParams1.top = -scrollY;
			rdParams1.right = -scrollX + curPage.width;
			rdParams1.bottom = -scrollY + curPage.height;
			rdParams1.scale = curPage.zoom;
			rdParams1.canvas = canvas;
			rdParams1.pageIndex = pageIndex;
			rdParams1.ready = !curPage.isRendering();
			rdParams1.timestamp = curPage.renderTime;
			curPage.drawToBitmap(pix, -scrollX, -scrollY);
			// The area returned for the selection is kept in selArea and handed to onOverlayDraw
			// at the end of the frame.
			selArea = curPage.drawSelection(pix, -scrollX, -scrollY);

			Global.drawRect(pix, bgColor, -scrollX + curPage.width, 0, gap2, viewHeight, 1);

			// Search highlights are drawn only when the searcher's current page is the page on
			// screen.
			if( pageIndex == searchHelper.getPageIndex() )
				searchHelper.drawHighlights(pix, curPage, -scrollX, -scrollY);

			if( Global.m )
				Global.invertBmp(pix);
			Global.unlockBitmap(pageBitmap, pix);
		}
		}

		canvas.drawBitmap(pageBitmap, 0, 0, null);
		// annotRect is in page pixel coordinates, so the scroll offsets are subtracted to place
		// its outline in the view.
		if (mode == InteractionState.sta_annot)
		{
			canvas.drawRect(annotRect[0] - scrollX, annotRect[1] - scrollY,
					annotRect[2] - scrollX, annotRect[3] - scrollY,
					strokePaint);
		}
		// The corners are sorted so left < right and top < bottom whatever direction the finger
		// moved. Example: downX 300 and scrollStartX 100 give x from 100 to 300.
		if (mode == InteractionState.sta_rect)
		{
			float[] rect = new float[4];
			if( downX > scrollStartX  )
			{
				rect[0] = scrollStartX;
				rect[2] = downX;
			}
			else
			{
				rect[2] = scrollStartX;
				rect[0] = downX;
			}
			if( downY > scrollStartY  )
			{
				rect[1] = scrollStartY;
				rect[3] = downY;
			}
			else
			{
				rect[3] = scrollStartY;
				rect[1] = downY;
			}
			canvas.drawRect(rect[0],rect[1],rect[2],rect[3], strokePaint);
		}
		if( mode == InteractionState.sta_ink )
			if( ink != null )
				ink.a(canvas);
		if( viewListener != null )
		{
			// The canvas is attached to the selection area so the listener can draw over the
			// frame.
			if( selArea != null )
				selArea.canvas = canvas;
			viewListener.onOverlayDraw(selArea);
			// rdParams1 is sent on every frame that gets this far, even if no page filled it in.
			viewListener.onRenderInfo(rdParams1);
			if( rdParams2 != null )
				viewListener.onRenderInfo(rdParams2);
		}
	}
	
	@Override public void setAnnotListener(AnnotListener listener) 
	{
		this.annotListener = listener;
	}
	
	@Override public void setEventListener(ReaderCallback viewListener)
	{
		this.viewListener = viewListener;
	}
	
	@Override public void findStart(String text, boolean matchCase, boolean wholeWord)
	{
		// The search starts from the current page; find then steps through the results.
		searchHelper.startSearch(document, pageIndex, text, matchCase, wholeWord);
	}
	
	/**
	 * Use this when you want to scale the View. 
	 */
	public boolean zoomTo(float ratio, float cx, float cy, boolean drawNow)
	{
		// ratio is relative to minScale, so 1 means the fit-to-view zoom; the result is clamped to
		// [minScale, maxScale].
		float zoom1 = minScale * ratio;
		if (zoom1 < minScale)
			zoom1 = minScale;
		if (zoom1 > maxScale)
			zoom1 = maxScale;
		if( zoom != zoom1 )
		{
			// The content under (cx, cy) stays in place: its offset scroll + c is scaled by zoom1
			// / zoom, and c is subtracted back. Example: scrollX 0, cx 100, zoom 1 to 2 gives x =
			// 200 and scrollX = 100.
			float x = (scrollX +cx) * zoom1 / zoom;
			float y = (scrollY +cy) * zoom1 / zoom;
			scrollX = (int)(x - cx);
			scrollY = (int)(y - cy);
			
			zoom = zoom1;
			// The old page views were rendered at the old zoom, so they are closed and layoutPages
			// builds new ones at zoom1.
			if( curPage != null )
				renderer.postClose(curPage);
			if( neighborPage != null )
				renderer.postClose(neighborPage);
			layoutPages();
			if( viewListener != null )
				viewListener.onRedraw();
		}
		// true is returned even when clamping leaves the zoom unchanged.
		return true;
	}
	
	/**
	 * The gesture detector sees each event first and ends handling if it consumes it. Otherwise
	 * the handler for the current mode runs. Only handleAnnotTouch can return false, for actions
	 * other than down, move and up, and those events then fall through to scroll handling.
	 */
	@Override public boolean onTouch(MotionEvent event) 
	{
		if ((document == null) || (viewWidth <= 0) || (viewHeight <= 0))
			return false;
		if (gestureDetector.onTouchEvent(event))
			return true;
		if ((mode == InteractionState.sta_zoom) && handleZoomTouch(event))
			return true;
		if ((mode == InteractionState.sta_ink) && handleInkTouch(event))
			return true;
		if ((mode == InteractionState.sta_rect) && handleRectTouch(event))
			return true;
		if ((mode == InteractionState.sta_annot) && handleAnnotTouch(event))
			return true;
		if ((mode != InteractionState.sta_sel)
				&& (mode != InteractionState.sta_sel_prepare)) {
			return handleScrollTouch(event);
		}
		return handleSelectTouch(event);
	}
	
	@Override public boolean setEditText(String text) 
	{
		// An annotation counts as selected only in sta_annot with a non-zero handle; otherwise
		// nothing is changed.
		if( mode != InteractionState.sta_annot || annotHandle == 0 )
			return false;
		if( curPage.setEditText(annotHandle, text) )
		{
			if( annotListener != null )
			{
				annotListener.refreshAnnots();
				annotListener.invalidateView();
			}
			return true;
		}
		else
			return false;
	}
	
	@Override public int find(int dir)
	{
		// moveCursor's result is mapped as follows: 1 returns 0 after reporting a match, 0 returns
		// -1 after reporting none, and any other value hands the searcher to the render thread and
		// returns 1.
		int val = searchHelper.moveCursor(dir);
		if( val == 1)
		{
			if( viewListener != null )
			{
				viewListener.onFound(true);
				viewListener.onRedraw();
			}
		}
		else
		if( val == 0)
		{
			if( viewListener != null )
			{
				viewListener.onFound(false);
				viewListener.onRedraw();
			}
			return -1;
		}
		else
		{
			renderer.postSearch(searchHelper);
			return 1;
		}
		return 0;
	}
	
	@Override public Document getDocument() 
	{
		return document;
	}
	
	@Override public boolean setComboItem(String item)
	{
		if( mode != InteractionState.sta_annot || annotHandle == 0 )
			return false;
		if( curPage.setComboItem(annotHandle, item) )
		{
			if( annotListener != null )
			{
				annotListener.refreshAnnots();
				annotListener.invalidateView();
			}
			return true;
		}
		else
			return false;
	}
	
	@Override public void prevPage() 
	{
		// On the first page this asks for page -1, which jumpToPage clamps to 0.
		setPage(pageIndex - 1);
	}
	
	@Override public boolean addMarkup(int type)
	{
		// The markup is added to the current page's selection. The page is re-rendered, and
		// waitReady is called before the listeners are told to refresh.
		if( curPage.highlightSelection(type) )
		{
			renderer.postCancelAndRender(curPage);
			curPage.waitReady();
			if( annotListener != null )
			{
				annotListener.refreshAnnots();
				annotListener.invalidateView();
			}
			return true;
		}
		else
			return false;
	}
	
	@Override public void nextPage() 
	{
		setPage(pageIndex + 1);
	}
	
	@Override public int getCurrentPage()
	{
		if( document == null || curPage == null )
			return -1;
		// The neighbour is reported as current once less than a quarter of the view width still
		// shows the current page. Example: view 1000, page 800, scrollX 560 leaves 240 < 250, so
		// pageIndex + 1 is returned.
		if( curPage.width - scrollX < viewWidth / 4 )
			return pageIndex + 1;
		return pageIndex;
	}
	
	@Override public AnnotListener getAnnotListener()
	{ 
		return annotListener;
	}
	
	@Override public ReaderCallback getEventListener() 
	{
		return viewListener;
	}
	
	@Override public PagePosition getPosition()
	{
		PagePosition pos = new PagePosition();
		pos.page = pageIndex;
		// Negative offsets, which occur when the page is centred or over-scrolled, are reported as
		// 0.
		if( scrollX >= 0 )
			pos.offsetX = scrollX;
		else
			pos.offsetX = 0;
		if( scrollY >= 0 )
			pos.offsetY = scrollY;
		else
			pos.offsetY = 0;
		return pos;
	}
	
	@Override public void startInk() 
	{
		// Any pending edit is committed first. ink is cleared so the first press creates a new
		// Ink, and annotHandle 0 means no stroke is in progress.
		commitEdit();
		mode = InteractionState.sta_ink;
		ink = null;
		annotHandle = 0;
	}
	
	/**
	 * Applies the actions of the selected annotation. Each string below is cut at its own last
	 * separator.
	 */
	@Override public void performAnnot() 
	{
		// Every action found on the annotation runs in turn; they do not exclude each other.
		if( mode == InteractionState.sta_annot )
		{
			String path = null;
			int dest = curPage.getAnnotDest(annotHandle);
			String uri = curPage.getAnnotUri(annotHandle);
			String sound = curPage.getAnnotSound(annotHandle);
			String movie = curPage.getAnnotMovie(annotHandle);
			String rendition = curPage.getAnnotRendition(annotHandle);
			String remoteLink = curPage.getAnnotRemoteLink(annotHandle);
			// A reset action is applied and the page re-rendered before anything else, so the
			// field value read below is the value after the reset.
			boolean resetAction = curPage.isResetAction(annotHandle);
			String fieldName = curPage.getFieldName(annotHandle);
			int pos = -1;
			if( resetAction )
			{
				curPage.doResetAction(annotHandle);
				renderer.postCancelAndRender(curPage);
				if( annotListener != null )
					annotListener.refreshAnnots();
			}
			if( fieldName != null && viewListener != null )
				viewListener.onFieldEdit(fieldName, curPage.getFieldValue(annotHandle));
			// commitEdit writes annotRect back and sets mode to sta_none. It has to come before
			// setPage, because jumpToPage ignores requests unless mode is sta_none.
			commitEdit();
			// A negative destination means the annotation has no page target.
			if( dest >= 0 )
				setPage(dest);
			if( uri != null && viewListener != null )
				viewListener.onUriOpen(uri);
			if( sound != null )
			{
				// The name is taken after the last backslash, else after the last '/', else after
				// the last ':'. With none of them pos stays -1 and the whole string is used.
				// Example: "a/b/c.wav" gives "c.wav", appended to Global.n and "/".
				pos = sound.lastIndexOf('\\');
				if( pos < 0 )
					pos = sound.lastIndexOf('/');
				if( pos < 0 )
					pos = sound.lastIndexOf(':');
				path = Global.n;
				path += "/";
				path += sound.substring(pos+1); 
				curPage.saveAnnotSound(annotHandle, path);
				if( viewListener != null )
					viewListener.onPlaySound(path);
			}
			if( movie != null )
			{
				// The same rect array passed to saveAnnotMovie is then passed on to onPlayMovie.
				int[] rect = new int[4];
				pos = movie.lastIndexOf('\\');
				if( pos < 0 )
					pos = movie.lastIndexOf('/');
				if( pos < 0 )
					pos = movie.lastIndexOf(':');
				path = Global.n;
				path += "/";
				path += movie.substring(pos+1); 
				curPage.saveAnnotMovie(annotHandle, rect, path);
				if( viewListener != null )
					viewListener.onPlayMovie(rect, path);
			}
			if( rendition != null )
			{
				pos = rendition.lastIndexOf('\\');
				if( pos < 0 )
					pos = rendition.lastIndexOf('/');
				if( pos < 0 )
					pos = rendition.lastIndexOf(':');
				path = Global.n;
				path += "/";
				path += rendition.substring(pos+1);
				curPage.saveAnnotRendition(annotHandle, path);
				if( viewListener != null )
					viewListener.onOpenRendition(path);
			}
			if( remoteLink != null )
			{
				pos = remoteLink.lastIndexOf('\\');
				if( pos < 0 )
					pos = remoteLink.lastIndexOf('/');
				if( pos < 0 )
					pos = remoteLink.lastIndexOf(':');
				path = Global.n;
				path += "/";
				path += remoteLink.substring(pos+1);
				curPage.saveAnnotRemoteLink(annotHandle, path);
				if( viewListener != null )
					viewListener.onOpenRemoteLink(path);
			}
			
		}
	}
	
	@Override public String getAnnotText() 
	{
		// null is returned when no annotation is selected.
		if( mode != InteractionState.sta_annot || annotHandle == 0 )
			return null;
		return curPage.getAnnotText(annotHandle);
	}
	
	@Override public String getAnnotSubject() 
	{
		if( mode != InteractionState.sta_annot || annotHandle == 0 )
			return null;
		return curPage.getAnnotSubject(annotHandle);
	}
	
	@Override public void startRect()
	{
		// Any other edit is committed before rectangle mode starts.
		commitEdit();
		mode = InteractionState.sta_rect;
		annotHandle = 0;
		annotRect = null;
		// strokePaint is shared by the rubber-band rectangle and the selected-annotation outline
		// in drawOn; its width is twice the page zoom.
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(Global.d);
		strokePaint.setStrokeWidth(curPage.zoom * 2);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		// All four corners start at -10, so before the first press drawOn draws a zero-size
		// rectangle outside the view.
		downX = -10;
		scrollStartX = -10;
		downY = -10;
		scrollStartY = -10;
	}
	
	@Override public void cancelEdit()
	{
		// Each branch sets mode to sta_none, so at most one of the three branches runs.
		if( mode == InteractionState.sta_annot )
		{
			// Cancelling in sta_annot removes the selected annotation from the page and re-renders
			// it.
			curPage.removeAnnot(annotHandle);
			mode = InteractionState.sta_none;
			renderer.postCancelAndRender(curPage);
			if( viewListener != null )
				viewListener.onRedraw();
			if( annotListener != null )
			{
				annotListener.refreshAnnots();
				annotListener.invalidateView();
			}
		}
		if( mode == InteractionState.sta_rect )
		{
			annotRect = null;
			mode = InteractionState.sta_none;
			annotHandle = 0;
			if( viewListener != null )
				viewListener.onRedraw();
			if( annotListener != null )
				annotListener.invalidateView();
		}
		if( mode == InteractionState.sta_ink )
		{
			if( ink != null )
			{
				// The strokes collected so far are released through ink.a() and dropped; nothing
				// is added to the page.
				ink.a();
				ink = null;
			}
			annotHandle = 0;
			mode = InteractionState.sta_none;
			if( viewListener != null )
				viewListener.onRedraw();
			if( annotListener != null )
				annotListener.invalidateView();
		}
	}
	
	@Override public void commitEdit()
	{
		// The moved rectangle is written back to the page in page pixel coordinates, and the page
		// is re-rendered.
		if( mode == InteractionState.sta_annot )
		{
			curPage.setAnnotRect(annotHandle, annotRect);
			renderer.postCancelAndRender(curPage);
			if( viewListener != null )
				viewListener.onRedraw();
			mode = InteractionState.sta_none;
			if( annotListener != null )
			{
				annotListener.refreshAnnots();
				annotListener.invalidateView();
			}
		}
		if( mode == InteractionState.sta_ink )
		{
			if( ink != null )
			{
				// The strokes were recorded in view coordinates, so the scroll offsets are passed
				// to convert them to page coordinates.
				curPage.addInkAnnot(ink, scrollX, scrollY);
				ink.a();
				ink = null;
				annotHandle = 0;
				renderer.postCancelAndRender(curPage);
				if( viewListener != null )
					viewListener.onRedraw();
				if( annotListener != null )
					annotListener.refreshAnnots();
			}
			mode = InteractionState.sta_none;
			if( annotListener != null )
				annotListener.invalidateView();
		}
		if( mode == InteractionState.sta_rect )
		{
			// The sorted drag corners get the scroll offsets added to move them into page
			// coordinates. Example: corners (100, 50) and (300, 200) with scrollX 20 and scrollY 0
			// give x 120 to 320 and y 50 to 200.
			float[] rect = new float[4];
			if( downX > scrollStartX  )
			{
				rect[0] = scrollStartX + scrollX;
				rect[2] = downX + scrollX;
			}
			else
			{
				rect[2] = scrollStartX + scrollX;
				rect[0] = downX + scrollX;
			}
			if( downY > scrollStartY  )
			{
				rect[1] = scrollStartY + scrollY;
				rect[3] = downY + scrollY;
			}
			else
			{
				rect[3] = scrollStartY + scrollY;
				rect[1] = downY + scrollY;
			}
			// The line width passed is twice the page zoom, the same width strokePaint used while
			// dragging.
			curPage.addAnnotAt(rect, curPage.zoom * 2);
			annotHandle = 0;
			renderer.postCancelAndRender(curPage);
			if( viewListener != null )
				viewListener.onRedraw();
			if( annotListener != null )
				annotListener.refreshAnnots();
			mode = InteractionState.sta_none;
			if( annotListener != null )
				annotListener.invalidateView();
		}
		// Every path ends in sta_none, including the modes that have no branch here, such as
		// selection or a drag.
		mode = InteractionState.sta_none;
	}
	
	@Override public RenderThread getRenderThread()
	{
		return renderer;
	}
	/**
	 * Records the press point and the scroll at that moment; dragScroll measures every later move
	 * from these four values.
	 */
	private void beginScroll(float tx, float ty) 
	{
		downX = tx;
		downY = ty;
		scrollStartX = scrollX;
		scrollStartY = scrollY;
	}
	/**
	 * Moves the view by the finger's offset since beginScroll and swaps the page pair when a
	 * boundary is crossed. Going back, the previous page becomes current and the old current
	 * becomes the neighbour; going forward, the neighbour becomes current and a new neighbour is
	 * built. scrollX and scrollStartX are shifted by the same page width plus gaps, so the rest of
	 * the same drag stays continuous.
	 */
	final void dragScroll(float tx, float ty) 
	{
		int pageOld = getCurrentPage();
		// Example: scrollStartX 0, downX 500 and a finger at 300 give newScrollX = 200.
		float newScrollX = scrollStartX + downX - tx;
		float newScrollY;
		
		if( verticalLocked )
			newScrollY = scrollY;
		else
			newScrollY = scrollStartY + downY - ty;
		
		int gap1 = pageGap / 2;
		if( viewWidth > curPage.width + pageGap )
			gap1 = (viewWidth - curPage.width) / 2;
		
		int pageCount = document.b();
		int lastPageIndex = pageCount - 1;
		// On the last page the view cannot go past the page's right edge plus gap1.
		if( viewWidth + newScrollX > curPage.width + gap1  
			&& pageIndex >= lastPageIndex)
			newScrollX = curPage.width + gap1 - viewWidth;
		// Going back needs one pixel of travel past the left gap; the first page instead stops at
		// -gap1.
		if( newScrollX < -gap1 - 1 )
		{
            if (pageIndex <= 0) {
                newScrollX = -gap1;
            }
            else {
                // The old neighbour is closed, and the current page shifts into the neighbour
                // slot.
                if(neighborPage != null) renderer.postClose(neighborPage);
                neighborPage = curPage;
                pageIndex--;
                float pageWidth = document.b(pageIndex);
                float pageHeight = document.c(pageIndex);
                pageWidth *= zoom;
                pageHeight *= zoom;
                curPage = new PageView(document, pageIndex, zoom,
                        (int) pageWidth, (int) pageHeight);
                renderer.postReleaseAndRender(curPage);
                int gap2 = pageGap / 2;
                if (viewWidth > curPage.width + pageGap)
                    gap2 = (viewWidth - curPage.width) / 2;
                // The new scrollX is measured from the previous page's left edge. Example:
                // newScrollX -10, gap1 2, previous page width 800, gap2 2 give -10 + 2 + 800 + 2 =
                // 794.
                scrollX = (int) newScrollX + gap1 + curPage.width + gap2;
                scrollStartX += gap2 + (curPage.width + gap1);
                scrollY = (int) newScrollY;
            }
		}
		else
		if( pageIndex < lastPageIndex 
			&& newScrollX >= curPage.width + gap1 )
		{
			int gap2 = pageGap / 2;
			if( viewWidth > neighborPage.width + pageGap )
				gap2 = (viewWidth - neighborPage.width) / 2;
			// Example: newScrollX 805, page width 800, gap1 2, gap2 2 give 805 - 802 - 2 = 1 on
			// the new current page.
			scrollX = (int)newScrollX - (curPage.width + gap1) - gap2;
			scrollStartX -= gap2 + (curPage.width + gap1);
			scrollY = (int)newScrollY;
			renderer.postClose(curPage);
			curPage = neighborPage;
			neighborPage = null;
			pageIndex++;
			// The values for pageIndex + 1 are read before the range check; they are used only
			// when a neighbour is built.
			float pageWidth = document.b(pageIndex+1);
			float pageHeight = document.c(pageIndex+1);
			pageWidth *= zoom;
			pageHeight *= zoom;
			// the last page has no neighbour
			if( pageIndex < lastPageIndex )
			{
				neighborPage = new PageView(document, pageIndex+1, zoom, (int)pageWidth, (int)pageHeight);
				renderer.postReleaseAndRender(neighborPage);
			}
		}
		else
		{
			scrollX = (int)newScrollX;
			scrollY = (int)newScrollY;
		}
		// Only the vertical offset is clamped here; the horizontal limits are handled by the
		// branches above.
		clampScrollY();
		int pageNew = getCurrentPage();
		// onPageChanged fires whenever getCurrentPage's answer changes, including the quarter-view
		// rule, not only when the page pair is swapped.
		if( pageNew != pageOld && viewListener != null )
			viewListener.onPageChanged(pageNew);
	}
	/**
	 * annotHandle works as a stroke-in-progress flag here: 1 between down and up. One Ink object
	 * collects every stroke until commitEdit commits it.
	 */
	private boolean handleInkTouch(MotionEvent event)
	{
		float tx = event.getX();
		float ty = event.getY();
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				if( annotHandle == 0 )
				{
					if( ink == null )
						ink = new Ink(Global.c * curPage.zoom);
					ink.a(tx, ty);
					annotHandle = 1;
					if( viewListener != null ) viewListener.onRedraw();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if( annotHandle == 1 )
				{
					ink.b(tx, ty);
					if( viewListener != null ) viewListener.onRedraw();
				}
				break;
			case MotionEvent.ACTION_UP:
				if( annotHandle == 1 )
				{
					ink.c(tx, ty);
					annotHandle = 0;
					if( viewListener != null ) viewListener.onRedraw();
				}
				break;
		}
		return true;
	}

	/**
	 * After the last drag step, if space past the current page's right edge plus gap1 is showing,
	 * dragOffsetX is set to a finger offset that snaps to the nearer page. With more than half the
	 * view still on the current page it snaps back so that page's right end meets the view's right
	 * edge; otherwise it snaps forward to the neighbour's left edge. Example: view 1000 with
	 * rest_x 600 gives 400; rest_x 300 gives -300.
	 */
	final void finishScroll(float tx, float ty)
	{
		dragScroll(tx, ty);
		int gap1 = pageGap / 2;
		if( viewWidth > curPage.width + pageGap )
			gap1 = (viewWidth - curPage.width) / 2;
		if( scrollX + viewWidth > curPage.width + gap1 )
		{
			int rest_x = curPage.width + gap1 - scrollX;
			if( rest_x > viewWidth / 2 )
			{
				dragOffsetX = viewWidth - rest_x;
			}
			else
			{
				dragOffsetX = -rest_x;
			}
			// The drag origin is reset to this point, so dragOffsetX is measured from the position
			// just reached.
			downX = tx;
			downY = ty;
			scrollStartX = scrollX;
			scrollStartY = scrollY;
			pageTurnOffset = 0;
		}
		else
		{
			// Zero offsets tell handleScrollTouch that no snap is needed, and mode goes back to
			// sta_none.
			dragOffsetX = 0;
			dragOffsetY = 0;
		}
	}
	/**
	 * annotHandle is 1 while the rectangle is being dragged. downX/downY hold the fixed corner and
	 * scrollStartX/scrollStartY the moving one. On release, commitEdit adds the annotation.
	 */
	private boolean handleRectTouch(MotionEvent event)
	{
		float tx = event.getX();
		float ty = event.getY();
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				if( annotHandle == 0 )
				{
					annotHandle = 1;
					downX = tx;
					downY = ty;
					scrollStartX = tx;
					scrollStartY = ty;
					if( viewListener != null )
						viewListener.onRedraw();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if( annotHandle == 1 )
				{
					scrollStartX = tx;
					scrollStartY = ty;
					if( viewListener != null )
						viewListener.onRedraw();
				}
				break;
			case MotionEvent.ACTION_UP:
				if( annotHandle == 1 )
				{
					scrollStartX = tx;
					scrollStartY = ty;
					// commitEdit adds the annotation and ends rectangle mode, so the next press
					// starts a new rectangle only after startRect.
					commitEdit();
				}
				break;
		}
		return true;
	}
	/**
	 * Between the stored press point (downX, downY) and the finger, the selection range is set in
	 * page coordinates by adding the scroll offsets. Move updates the range; release also reports
	 * the selected text and ends the mode. Events in sta_sel_prepare are consumed without effect.
	 */
	private boolean handleSelectTouch(MotionEvent event)
	{
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_UP:
				if( mode == InteractionState.sta_sel )
				{
					float[] s_pt = new float[2];
					float[] e_pt = new float[2];
					s_pt[0] = downX + scrollX;
					s_pt[1] = downY + scrollY;
					e_pt[0] = event.getX() + scrollX;
					e_pt[1] = event.getY() + scrollY;
					curPage.setSelectionRange(s_pt, e_pt);
					if( viewListener != null )
					{
						viewListener.onRedraw();
						viewListener.onSelectEnd(curPage.getSelectedText());
					}
					mode = InteractionState.sta_none;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if( mode == InteractionState.sta_sel )
				{
					float[] s_pt = new float[2];
					float[] e_pt = new float[2];
					s_pt[0] = downX + scrollX;
					s_pt[1] = downY + scrollY;
					e_pt[0] = event.getX() + scrollX;
					e_pt[1] = event.getY() + scrollY;
					curPage.setSelectionRange(s_pt, e_pt);
					if( viewListener != null )
						viewListener.onRedraw();
				}
				break;
		}
		return true;
	}

	/**
	 * Moves only update pinchDist, and drawOn scales the old bitmap from it. On release the zoom
	 * becomes pinchDist / pinchStartDist * zoom, clamped, with the pinch centre kept fixed as in
	 * zoomTo. Example: zoom 1 with a distance of 200 at the start and 300 at release gives 1.5.
	 */
	private boolean handleZoomTouch(MotionEvent event)
	{
		switch(event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    float ox = event.getX(0) - event.getX(1);
                    float oy = event.getY(0) - event.getY(1);
                    pinchDist = FloatMath.sqrt(ox * ox + oy * oy);
                    if (viewListener != null)
                        viewListener.onRedraw();
                }
                break;
            case MotionEvent.ACTION_UP:
            // Lifting either finger ends the pinch.
            case MotionEvent.ACTION_POINTER_UP: {
                float ratio = pinchDist / pinchStartDist * zoom;
                if (ratio < minScale)
                    ratio = minScale;
                if (ratio > maxScale)
                    ratio = maxScale;
                if (zoom != ratio) {
                    float xx = (scrollX + scrollStartX) * ratio / zoom;
                    float yy = (scrollY + scrollStartY) * ratio / zoom;
                    scrollX = (int) (xx - scrollStartX);
                    scrollY = (int) (yy - scrollStartY);
                    zoom = ratio;
                    if (curPage != null)
                        renderer.postClose(curPage);
                    if (neighborPage != null)
                        renderer.postClose(neighborPage);
                    layoutPages();
                    if (viewListener != null)
                        viewListener.onRedraw();
                }
                // The mode ends even when the clamped zoom equals the old one.
                mode = InteractionState.sta_none;
            }
            break;
        }
		return true;
	}
	/**
	 * A press from sta_none, or during a snap in sta_scroll, starts a drag in sta_hold; moves
	 * drag, and release snaps or stops. A second finger during a drag switches to pinch zoom.
	 */
	private boolean handleScrollTouch(MotionEvent event) {
        float tx, ty;
        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (mode == InteractionState.sta_hold) {
                    dragScroll(event.getX(), event.getY());
                    if (viewListener != null) viewListener.onRedraw();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mode == InteractionState.sta_hold) {
                    finishScroll(event.getX(), event.getY());
                    // A remaining snap offset leaves mode at sta_scroll; zero offsets end the
                    // gesture.
                    if (dragOffsetX == 0 && dragOffsetY == 0)
                        mode = InteractionState.sta_none;
                    else
                        mode = InteractionState.sta_scroll;
                    if (viewListener != null) viewListener.onRedraw();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if ((mode == InteractionState.sta_hold) && (event.getPointerCount() == 2)) {
                    tx = event.getX();
                    ty = event.getY();
                    finishScroll(tx, ty);
                    // When less than half the view still shows the current page, the snap is
                    // applied at once, as a fake finger move from beginScroll, before the pinch
                    // starts. Example: view 1000, page 800, scrollX 400 leaves 400 < 500.
                    if (curPage.width - scrollX < viewWidth / 2) {
                        beginScroll(tx, ty);
                        finishScroll(tx + dragOffsetX, ty + dragOffsetY);
                    }
                    float ox = event.getX(0) - event.getX(1);
                    float oy = event.getY(0) - event.getY(1);
                    // The midpoint of the two fingers becomes both the pinch centre and the drag
                    // origin; drawOn and handleZoomTouch scale about scrollStartX and
                    // scrollStartY.
                    downX = (int) ((event.getX(0) + event.getX(1)) / 2);
                    downY = (int) ((event.getY(0) + event.getY(1)) / 2);
                    scrollStartX = downX;
                    scrollStartY = downY;
                    pinchStartDist = pinchDist = FloatMath.sqrt(ox * ox + oy
                            * oy);
                    mode = InteractionState.sta_zoom;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                if (mode == InteractionState.sta_none || mode == InteractionState.sta_scroll) {
                    mode = InteractionState.sta_hold;
                    dragOffsetX = 0;
                    dragOffsetY = 0;
                    beginScroll(event.getX(), event.getY());
                    if (viewListener != null)
                        viewListener.onRedraw();
                }
                break;
        }
        return true;
	}
	/**
	 * A press outside the annotation rectangle cancels the move. Drag deltas are applied step by
	 * step, so downX/downY always hold the last touch position. On release, the moved rectangle is
	 * committed through commitEdit.
	 */
	private boolean handleAnnotTouch(MotionEvent event)
	{
		boolean bRedraw = true;
		// The annotation rectangle is converted from page coordinates to view coordinates for the
		// hit test.
		float ox = annotRect[0] - scrollX;
		float oy = annotRect[1] - scrollY;
		float nx = annotRect[2] - scrollX;
		float ny = annotRect[3] - scrollY;
	    float tx = event.getX(); 
	    float ty = event.getY(); 
		switch (event.getActionMasked()) 
	    {
	        case MotionEvent.ACTION_DOWN:
	        	if( tx >= ox && tx <= nx && ty >= oy && ty <= ny )
	        	{
	    			downX = tx; 
	    			downY = ty; 
	    			if( viewListener != null )
	    				viewListener.onRedraw();
	        	}
	        	else
	        	{
	    			// The mode ends without commitEdit, so the page keeps the rectangle it stored
	    			// before the press.
	    			mode = InteractionState.sta_none;
	    			if( annotListener != null ) annotListener.invalidateView();
					if( viewListener != null ) viewListener.onRedraw();
	        	}
	            break; 
	        case MotionEvent.ACTION_UP:
                // Each event moves the rectangle by the finger's offset from the previous event.
                tx -= downX;
                ty -= downY;
                annotRect[0] += tx;
                annotRect[1] += ty;
                annotRect[2] += tx;
                annotRect[3] += ty;
                downX = event.getX();
                downY = event.getY();
                commitEdit();
	            break; 
	        case MotionEvent.ACTION_MOVE:
                tx -= downX;
                ty -= downY;
                annotRect[0] += tx;
                annotRect[1] += ty;
                annotRect[2] += tx;
                annotRect[3] += ty;
                downX = event.getX();
                downY = event.getY();
				if( viewListener != null ) viewListener.onRedraw();
	    	    break;
	        default:
	        	bRedraw = false;
	    }
	    return bRedraw; 
	}
	/**
	 * A page that fits with its gap is centred, which makes scrollX negative. Example: view 1080,
	 * page 800, gap 4 gives (800 - 1080) / 2 = -140. Otherwise scrollX stays at least -pageGap /
	 * 2, and once the view's right edge passes width + pageGap it is pulled back to width +
	 * pageGap / 2.
	 */
	private void clampScrollX(){
		if( curPage != null ) {
			if (curPage.width + pageGap <= viewWidth)
				scrollX = (curPage.width - viewWidth) / 2;
			else {
				if (scrollX < -pageGap / 2)
					scrollX = -pageGap / 2;
				else
					if (curPage.width + pageGap < scrollX + viewWidth)
						scrollX = curPage.width + pageGap / 2 - viewWidth;
			}
		}
	}
	/**
	 * The same rule as clampScrollX applied to heights: a page that fits is centred, otherwise the
	 * top is held at -pageGap / 2 and the bottom at height + pageGap / 2.
	 */
	private void clampScrollY() {
		if( curPage != null ) {
			if (curPage.height + pageGap <= viewHeight)
				scrollY = (curPage.height - viewHeight) / 2;
			else {
				if (scrollY < -pageGap / 2)
					scrollY = -pageGap / 2;
				else
					if (curPage.height + pageGap < scrollY + viewHeight)
						scrollY = curPage.height + pageGap / 2 - viewHeight;
			}
		}
	}
	
	/**
	 * Takes the largest width and height values over all pages and sets minScale so that the
	 * largest fits in the view less one gap, with maxScale a fixed multiple of it. It then clamps
	 * zoom and builds new page views for pageIndex and pageIndex + 1, queued for rendering.
	 */
	private void layoutPages() {
        if (document == null || viewWidth <= 0 || viewHeight <= 0)
            return;
        int pageCount = document.b();
        float maxWidth = document.b(0);
        float maxHeight = document.c(0);
        int pageNumber = 1;
        while(pageNumber < pageCount) {
            float width = document.b(pageNumber);
            float height = document.c(pageNumber);
            if (width > maxWidth)
                maxWidth = width;
            if (height > maxHeight)
                maxHeight = height;
            ++pageNumber;
        }
        // Example: view 1080 x 1920, gap 4, largest page 612 x 792 gives ratioX 1076 / 612 ≈ 1.758
        // and ratioY 1916 / 792 ≈ 2.419, so minScale ≈ 1.758.
        float ratioX = (viewWidth - pageGap) / maxWidth;
        float ratioY = (viewHeight - pageGap) / maxHeight;
        // the smaller ratio fits the largest page into the view
        minScale = ratioX > ratioY ? ratioY : ratioX;
        maxScale = minScale * Global.g;
        // The scroll offsets are scaled by the same factor as the zoom, so the same content stays
        // at the view's top-left corner.
        if (zoom < minScale) {
            scrollY = (int) (scrollY * minScale / zoom);
            scrollX = (int) (scrollX * minScale / zoom);
            zoom = minScale;
        }
        if (zoom > maxScale) {
            scrollY = (int) (scrollY * maxScale / zoom);
            scrollX = (int) (scrollX * maxScale / zoom);
            zoom = maxScale;
        }
        // The old page views are dropped here without postClose; the callers that replace existing
        // pages (resize, zoomTo, handleZoomTouch, and open through close) post them for closing
        // first.
        curPage = null;
        if (pageIndex < pageCount) {
            float width = document.b(pageIndex);
            float height = document.c(pageIndex);
            width *= zoom;
            height *= zoom;
            curPage = new PageView(document, pageIndex, zoom,
                    (int) width, (int) height);
            renderer.postReleaseAndRender(curPage);
        }
        neighborPage = null;
        if (pageIndex + 1 < pageCount) {
            float width = document.b(pageIndex + 1);
            float height = document.c(pageIndex + 1);
            width *= zoom;
            height *= zoom;
            neighborPage = new PageView(document, pageIndex + 1, zoom,
                    (int) width, (int) height);
            renderer.postReleaseAndRender(neighborPage);
        }
        // Only the current page is waited for before the scroll is clamped; the neighbour finishes
        // rendering later.
        if (curPage != null)
            curPage.waitReady();
        clampScrollX();
        clampScrollY();
    }

	private void jumpToPage(int dest) {
		// No jump happens during any interaction or edit, and onPageChanged is not fired then.
		if (mode != InteractionState.sta_none)
			return;
		if (dest < 0)
			dest = 0;
		int pageCount = document.b();
		if (dest >= pageCount)
			dest = pageCount - 1;
		// Staying on the same page only re-clamps the scroll and does not report a page change.
		if (dest == pageIndex) {
			clampScrollX();
			clampScrollY();
			return;
		}
		// An adjacent jump reuses a page view that is already built: forward promotes the
		// neighbour, and back moves the current page into the neighbour slot. Any other jump
		// closes both and builds two new ones.
		if (dest == pageIndex + 1) {
			if (curPage != null)
				renderer.postClose(curPage);
			curPage = neighborPage;
			neighborPage = null;
			float width = document.b(dest + 1);
			float height = document.c(dest + 1);
			width *= zoom;
			height *= zoom;
			// A page is built only when both scaled values are positive; otherwise its slot stays
			// null.
			if ((width > 0) && (height > 0)) {
				neighborPage = new PageView(document, dest + 1, zoom,
						(int) width, (int) height);
				renderer.postReleaseAndRender(neighborPage);
			}
			if (viewListener != null)
				viewListener.onRedraw();
		} else if (dest == pageIndex - 1) {
			if (neighborPage != null)
				renderer.postClose(neighborPage);
			neighborPage = curPage;
			curPage = null;
			float width = document.b(dest);
			float height = document.c(dest);
			width *= zoom;
			height *= zoom;
			if ((width > 0) && (height > 0)) {
				curPage = new PageView(document, dest, zoom, (int) width,
						(int) height);
				renderer.postReleaseAndRender(curPage);
			}
			if (viewListener != null)
				viewListener.onRedraw();
		} else {
			if (curPage != null)
				renderer.postClose(curPage);
			if (neighborPage != null)
				renderer.postClose(neighborPage);
			curPage = null;
			neighborPage = null;
			float width = document.b(dest);
			float height = document.c(dest);
			width *= zoom;
			height *= zoom;
			if ((width > 0) && (height > 0)) {
				curPage = new PageView(document, dest, zoom, (int) width,
						(int) height);
				renderer.postReleaseAndRender(curPage);
			}
			width = document.b(dest + 1);
			height = document.c(dest + 1);
			width *= zoom;
			height *= zoom;
			if ((width > 0) && (height > 0)) {
				neighborPage = new PageView(document, dest + 1, zoom,
						(int) width, (int) height);
				renderer.postReleaseAndRender(neighborPage);
			}
			if (viewListener != null) {
				viewListener.onRedraw();
			}
		}
		// pageIndex is set after the page views, so the clamps below measure the new current page.
		pageIndex = dest;
		clampScrollX();
		clampScrollY();
		if (viewListener != null)
			viewListener.onPageChanged(pageIndex);
	}

	/**
	 * Offscreen bitmap the size of the view that pages are painted into; null until resize gets a
	 * positive size.
	 */
	private Bitmap pageBitmap = null;
	private int bgColor = Color.LTGRAY;
	
	private GestureDetector gestureDetector = null;
	private Handler uiHandler = null;
	/**
	 * Created in open and also handed out through getRenderThread.
	 */
	RenderThread renderer = null;
	private TickTimer ticker = null;

	Document document = null;
	TextSearcher searchHelper = null;

	int viewWidth = 0;
	private int viewHeight = 0;
	/**
	 * Page values multiplied by zoom give PageView pixel sizes; layoutPages pulls the starting 0.2
	 * into [minScale, maxScale].
	 */
	float zoom = 0.2f; // current zoom
	/**
	 * Set by layoutPages to the zoom at which the largest page fits in the view less one gap.
	 */
	float minScale; // MIN zoom
	private float maxScale; // MAX zoom
	
	/**
	 * Chooses the touch handler in onTouch and the drawing path in drawOn.
	 */
	InteractionState mode = InteractionState.sta_none;
	/**
	 * Page pageIndex + 1, drawn to the right of curPage; null when there is no later page.
	 */
	private PageView neighborPage = null; 
	private int pageIndex = 0;

	/**
	 * Offset of the view from the current page's top-left corner in pixels; negative when the page
	 * is centred or scrolled into the left or top gap.
	 */
	int scrollX = 0;
	int scrollY = 0;
	/**
	 * Meaning depends on mode: the scroll at the moment of the press while dragging, the pinch
	 * centre while zooming, and the moving corner while drawing a rectangle.
	 */
	private float scrollStartX;
	private float scrollStartY;

	/**
	 * Handle of the selected annotation in sta_annot. In ink and rectangle modes it is only a 0/1
	 * flag for a touch in progress.
	 */
	int annotHandle = 0;
	Ink ink = null;
	/**
	 * Snap distance left by finishScroll; both zero means no snap is pending.
	 */
	int dragOffsetX;
	int dragOffsetY;
	/**
	 * The last press or touch point in view coordinates; in rectangle mode it is the fixed corner.
	 */
	float downX;
	float downY;
	/**
	 * Selected annotation's left, top, right and bottom in page pixel coordinates.
	 */
	float[] annotRect;

	/**
	 * Finger distance when the pinch began and the latest distance; their ratio scales the zoom.
	 */
	private float pinchStartDist;
	private float pinchDist;
	
	Paint strokePaint = new Paint();
	
	AnnotListener annotListener = null;
	ReaderCallback viewListener = null;

	/**
	 * When true, dragScroll keeps scrollY and only moves horizontally.
	 */
	private boolean verticalLocked = false;

	boolean longPressEnabled = true;

	/**
	 * Reset to 0 by finishScroll when a snap is set up.
	 */
	float pageTurnOffset = 0;
	/**
	 * Pixels between pages; open replaces this default of 4.
	 */
	int pageGap = 4;
	/**
	 * Page at pageIndex; null until layoutPages runs with a document and a positive view size.
	 */
	PageView curPage = null;
}
