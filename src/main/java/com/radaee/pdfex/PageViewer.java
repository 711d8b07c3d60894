/*
 * A single-page PdfView that keeps one PageView for the current page and draws it into a
 * view-sized bitmap at a vertical scroll offset. Pages are built only after resize has supplied a
 * non-zero size. open starts the render thread and gesture detector and requests page 0, and
 * resize replays the current page. Touches go first to a TapGestureListener, then to selection
 * handling in sta_sel, then to vertical drag scrolling. Search, annotation-editing and markup
 * methods do nothing and return false, 0 or null.
 */
package com.radaee.pdfex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;

public class PageViewer implements PdfView
{
	PageView pageView = null;
	private RenderThread renderThread = null;
	private Document document = null;
	private Handler messageHandler = null;

	int viewWidth = 0;
	int viewHeight = 0;
	int pageIndex = 0;
	/**
	 * Vertical page offset in pixels, clamped by onTouch to 0..pageView.height - viewHeight.
	 */
	private int scrollY = 0;

	private AnnotListener annotListener = null;
	ReaderCallback callback = null;

	float zoom = 1.5f;

	private Bitmap pageBitmap = null;

	/**
	 * scrollY captured at ACTION_DOWN; drags add the finger's travel to it.
	 */
	private float scrollAtDown;
	float downX;
	float downY;

	private Paint arrowPaint = new Paint();

	InteractionState interactionState = InteractionState.sta_none;
	private GestureDetector gestureDetector = null;
	boolean longPressEnabled = true;
	
	private float[] tmpPoints = new float[4];
	
	/**
	 * Selects from the down point to the finger, both shifted into page space by scrollY.
	 * ACTION_UP also reports the text and leaves sta_sel. It returns true for every event, so
	 * onTouch consumes all of them in sta_sel.
	 */
	private boolean handleSelectionTouch(MotionEvent event)
	{
		switch(event.getActionMasked())
		{
		case MotionEvent.ACTION_MOVE:
			if( interactionState == InteractionState.sta_sel )//selecting
			{
				float[] xy1 = new float[2];  
				float[] xy2 = new float[2];  
				xy1[0] = downX;
				xy1[1] = downY + scrollY;
				xy2[0] = event.getX();
				xy2[1] = event.getY() + scrollY;

				pageView.selectRange(xy1, xy2);

				if( callback != null )
					callback.onRedraw();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if( interactionState == InteractionState.sta_sel )//finish selection
			{
				float[] xy1 = new float[2];  
				float[] xy2 = new float[2];  
				xy1[0] = downX;
				xy1[1] = downY + scrollY;
				xy2[0] = event.getX();
				xy2[1] = event.getY() + scrollY;
				pageView.selectRange(xy1, xy2);
				if( callback != null ) {
					callback.onRedraw();
					callback.onSelectEnd(pageView.getSelectedTextRange());
				}
				interactionState = InteractionState.sta_none;
			}
			return true;
		}
		return true;
	}
	@Override
	public void close()
	{
		// Zeroing the size afterwards turns drawOn, setPage and onTouch into no-ops until the next
		// resize.
		renderThread.destroy();
		renderThread = null;
		if( pageView != null ) pageView.close();
		if( pageBitmap != null ) pageBitmap.recycle();
		pageBitmap = null;
		viewWidth = 0;
		viewHeight = 0;
	}
	@Override
	public void setPage(int pageno)
	{
		// Does nothing until a size is known, so an earlier request is lost unless resize
		// replays it.
		if( viewWidth != 0 && viewHeight != 0 )
		{
			if( pageIndex != pageno )
			{
				pageIndex = pageno;
				if( pageView != null ) pageView.close();
				pageView = new PageView(document, pageIndex, zoom, viewWidth);
				pageView.drawPage();
				if( callback != null )
				{
					callback.onRedraw();
					callback.onPageChanged(pageno);
				}
			}
		}
	}
	@Override
	public void resize(int width, int height)
	{
		if( viewWidth != width || viewHeight != height )
		{
			viewWidth = width;
			viewHeight = height;
			if( viewWidth != 0 && viewHeight != 0 )
			{
				if( pageBitmap != null ) pageBitmap.recycle();
				pageBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
				
				// Forcing pageIndex to -1 makes setPage rebuild the page at the new width, and the
				// -1 left by open falls back to page 0. For example, resize on page 3 rebuilds
				// page 3 with scrollY reset to 0.
				int pg = pageIndex;
				if( pg < 0 ) pg = 0;
				if( pageView != null ) pageView.close();
				pageView = null;
				pageIndex = -1;
				scrollY = 0;

				setPage(pg);
			}
		}
	}
	@Override
	public void open(Context context, Document doc, int backColor, int pageGap)
	{
		arrowPaint.setARGB(96, 128, 128, 128);
		messageHandler = new RefreshHandler(this);
		renderThread = new RenderThread(messageHandler);
		renderThread.start();
		
		try
		{
			// The context-taking constructor is tried first; on any exception the constructor
			// without a context is used.
			gestureDetector = new GestureDetector(context, new TapGestureListener(this));
		}
		catch(Exception e)
		{
			gestureDetector = new GestureDetector(new TapGestureListener(this));
		}

		document = doc;
		zoom = 1.5f;
		// -1 keeps setPage(0) from being skipped as unchanged. Without a size it still does
		// nothing, and a later resize builds page 0.
		pageIndex = -1;
		setPage(0);
		
		if( callback != null ) callback.onRedraw();
	}
	@Override
	public void drawOn(Canvas canvas)
	{
		if( viewWidth != 0 && viewHeight != 0 )
		{
			if( pageView != null )
			{
				// Each frame erases the bitmap to white and draws the page shifted up by scrollY,
				// then the selection. It inverts the result when Global.m is set, then blits it to
				// the canvas.
				pageBitmap.eraseColor(Color.WHITE);
				int bmpPtr = Global.lockBitmap(pageBitmap);
				pageView.drawToBitmap(bmpPtr, 0, -scrollY);
				DrawArea area = pageView.drawSelectionRange(bmpPtr, -scrollY);
				if( Global.m )
					Global.invertBmp(bmpPtr);
				Global.unlockBitmap(pageBitmap, bmpPtr);
	
				canvas.drawBitmap(pageBitmap, 0, 0, null);
	
				// Translucent grey triangles at the left and right edges, each 40 px wide and 80
				// px tall, centred vertically.
				Path path = new Path();
				path.moveTo(4, viewHeight / 2);
				path.lineTo(44, viewHeight / 2 - 40);
				path.lineTo(44, viewHeight / 2 + 40);
				path.close();
				canvas.drawPath(path, arrowPaint);
	
				path.reset();
				path.moveTo(viewWidth - 4, viewHeight / 2);
				path.lineTo(viewWidth - 44, viewHeight / 2 - 40);
				path.lineTo(viewWidth - 44, viewHeight / 2 + 40);
				path.close();
				canvas.drawPath(path, arrowPaint);
	
				if( callback != null && area != null )
				{
					area.canvas = canvas;
					callback.onOverlayDraw(area);
				}
			}
		}
	}
	@Override
	public void setAnnotListener(AnnotListener listener)
	{
		annotListener = listener;
	}
	@Override
	public void setEventListener(ReaderCallback listener)
	{
		callback = listener;
	}
	@Override
	public boolean onTouch(MotionEvent event) 
	{
		boolean rt = true;
		do
		{
			if( document != null && viewWidth > 0 && viewHeight > 0 )
			{
			}
			else
			{
				rt = false;
				break;
			}
			if( gestureDetector.onTouchEvent(event) ) break;
	
			if( interactionState == InteractionState.sta_sel )
			{
				if( handleSelectionTouch(event) ) break;
			}
	
			switch(event.getActionMasked())
			{
			case MotionEvent.ACTION_DOWN:
				// Move and up set scrollY to scrollAtDown plus finger travel: start 100, downY
				// 500, finger at 300 gives 300, capped at pageView.height - viewHeight.
				downY = event.getY();
				scrollAtDown = scrollY;
				interactionState = InteractionState.sta_hold;
				break;
			case MotionEvent.ACTION_MOVE:
				if( interactionState == InteractionState.sta_hold )
				{
					scrollY = (int)(downY - event.getY() + scrollAtDown);
					if( scrollY > pageView.height - viewHeight ) scrollY = pageView.height - viewHeight;
					// This clamp runs last, so a page shorter than the view pins scrollY at 0.
					if( scrollY < 0 ) scrollY = 0;
					if( callback != null ) callback.onRedraw();
				}
				else
					rt = false;
				break;
			case MotionEvent.ACTION_UP:
				if( interactionState == InteractionState.sta_hold )
				{
					scrollY = (int)(downY - event.getY() + scrollAtDown);
					if( scrollY > pageView.height - viewHeight ) scrollY = pageView.height - viewHeight;
					if( scrollY < 0 ) scrollY = 0;
					interactionState = InteractionState.sta_none;
					if( callback != null ) callback.onRedraw();
				}
				else
					rt = false;
				break;
			default:
				rt = false;
				break;
			}
		}while(false);
		return rt;
	}
	@Override
	public boolean setEditText(String text) {
		return false;
	}
	@Override
	public int find(int dir) {
		return 0;
	}
	@Override
	public Document getDocument() { 
		return document;
	}
	@Override
	public boolean setComboItem(String item) {
		return false;
	}
	@Override
	public void prevPage() {
		// Does nothing on page 0.
		if( pageIndex > 0 )
			setPage(pageIndex - 1);
	}
	@Override
	public boolean addMarkup(int type) {
		return false;
	}
	@Override
	public void nextPage() {
		// Stops at the last page; document.b() is taken as the page count.
		if( pageIndex < document.b() - 1 )
			setPage(pageIndex + 1);
	}
	@Override
	public int getCurrentPage() {
		return pageIndex;
	}
	@Override
	public void startInk() {		
	}
	@Override
	public void performAnnot() {		
	}
	@Override
	public void findStart(String text, boolean matchCase, boolean wholeWord)
	{
	}
	@Override
	public String getAnnotText() {
		return null;
	}
	@Override
	public AnnotListener getAnnotListener() {
		return annotListener;
	}
	@Override
	public ReaderCallback getEventListener() {
		return callback;
	}
	@Override
	public PagePosition getPosition() {
		PagePosition rt = new PagePosition();
		rt.page = pageIndex;
		rt.offsetX = 0;
		rt.offsetY = 0;
		return rt;
	}
	@Override
	public String getAnnotSubject() {
		return null;
	}
	@Override
	public void startRect() {
	}
	@Override
	public void cancelEdit() {
	}
	@Override
	public void commitEdit() {
	}
	@Override
	public RenderThread getRenderThread() {
		return renderThread;
	}
}
