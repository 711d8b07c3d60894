package com.radaee.pdfex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;

/**
 * Horizontal strip of page thumbnails. Each page has a slot thumbWidth + 4 pixels wide; slot i
 * starts at i * (thumbWidth + 4) in strip pixels, and scrollPos = i * (thumbWidth + 4) puts page i
 * in the middle of the view. A tap picks a page and reports it through ThumbViewListener.
 */
public class ThumbView extends View
{
	/**
	 * Null until open() and again after close(); most methods do nothing while it is null.
	 */
	Document doc = null;
	ThumbViewListener listener = null;
	int touchState = 0;
	int scrollRemain = 0;
	int scrollPos = 0;
	int thumbWidth = 0;
	int viewWidth = 0;
	int selectedPage = 0;
	private int viewHeight = 0;
	private int backColor = Color.LTGRAY;
	private PageView[] thumbs = null;
	private RenderThread renderThread = null;
	private TickTimer ticker = null;
	private GestureDetector gestureDetector = null;
	private Bitmap bitmap = null;
	private Paint framePaint = new Paint();
	private boolean pending = false;
	private boolean scrolling = false;
	private int downX = 0;
	private int downPos = 0;

	public ThumbView(Context context)
	{
		super(context);
		init();
	}

	public ThumbView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	private void init()
	{
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(2);
		framePaint.setColor(0xFF0060FF);
	}

	/**
	 * Shows the pages of doc, starting with page 0 selected. Call on the UI thread; a document
	 * shown before is closed first.
	 */
	public void open(Document doc, ThumbViewListener listener)
	{
		close();
		this.doc = doc;
		this.listener = listener;
		ThumbViewHandler handler = new ThumbViewHandler(this);
		renderThread = new RenderThread(handler);
		renderThread.start();
		ticker = new TickTimer(handler);
		ticker.startTicking();
		gestureDetector = new GestureDetector(getContext(), new ThumbViewGestureListener(this));
		// One entry per slot, all null at first; onDraw creates each thumbnail the first time its
		// slot is on screen.
		thumbs = new PageView[doc.b()];
		selectedPage = 0;
		scrollRemain = 0;
		touchState = 0;
		layoutThumbs();
		invalidate();
	}

	/**
	 * Closes the thumbnails and stops the threads; the Document itself stays open.
	 */
	public void close()
	{
		// With nothing open this returns at once, which is why open() can always call it first.
		if (renderThread == null) return;
		for (int i = 0; i < thumbs.length; i++)
		{
			// Thumbnails go to the render thread to be closed, so this loop must run before
			// destroy().
			if (thumbs[i] != null) renderThread.postClose(thumbs[i]);
			thumbs[i] = null;
		}
		renderThread.destroy();
		renderThread = null;
		ticker.stopTicking();
		ticker = null;
		doc = null;
		listener = null;
		thumbs = null;
	}

	/**
	 * Selects page and scrolls so that its thumbnail is in the middle, without calling the
	 * listener.
	 */
	public void setSelectedPage(int page)
	{
		selectedPage = page;
		scrollRemain = 0;
		// For example, with thumbWidth 60 the slot is 64, so page 3 asks for 192; setScrollPos
		// still clamps it.
		setScrollPos(page * (thumbWidth + 4));
		invalidate();
	}

	void setScrollPos(int pos)
	{
		if (doc == null) return;
		// The largest position centres the last page. With 10 pages and a 64-pixel slot, that is
		// 576.
		int max = (doc.b() - 1) * (thumbWidth + 4);
		if (pos > max) pos = max;
		if (pos < 0) pos = 0;
		scrollPos = pos;
	}

	/**
	 * True while a thumbnail drawn in the last frame was still rendering.
	 */
	boolean needsRedraw()
	{
		return pending;
	}

	/**
	 * The thumbnail box is the view height less 4 pixels, and as wide as page 0 is at that height;
	 * every page is fitted into the box. A new size drops the thumbnails rendered so far.
	 */
	private void layoutThumbs()
	{
		if (doc == null || viewHeight <= 4) return;
		// A new height changes every page's zoom, so all thumbnails rendered so far are released
		// below.
		thumbWidth = (int)((viewHeight - 4) * doc.b(0) / doc.c(0));
		for (int i = 0; i < thumbs.length; i++)
		{
			if (thumbs[i] != null) renderThread.postClose(thumbs[i]);
			thumbs[i] = null;
		}
		setScrollPos(selectedPage * (thumbWidth + 4));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
		// Stays null while the view has no area, and onDraw then draws nothing.
		bitmap = (w > 0 && h > 0) ? Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888) : null;
		layoutThumbs();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (doc == null || bitmap == null || viewHeight <= 4) return;
		int slot = thumbWidth + 4;
		int boxHeight = viewHeight - 4;
		// x0 is the left edge of slot 0 in view pixels.
		int x0 = (viewWidth - slot) / 2 - scrollPos;
		// With viewWidth 320, slot 64 and scrollPos 192, x0 is -64, first is 1 and last is 383 /
		// 64 = 5.
		int first = x0 >= 0 ? 0 : -x0 / slot;
		int last = (viewWidth - x0 - 1) / slot;
		if (last > thumbs.length - 1) last = thumbs.length - 1;
		// Thumbnails more than a view's worth of pages off screen are released.
		int keep = last - first + 1;
		for (int i = 0; i < thumbs.length; i++)
		{
			if (thumbs[i] != null && (i < first - keep || i > last + keep))
			{
				renderThread.postClose(thumbs[i]);
				thumbs[i] = null;
			}
		}
		// Reset every frame; it is set again only if a visible thumbnail is still rendering.
		pending = false;
		// Everything drawn into bmp must come between the lock and the unlock; the canvas only
		// gets the bitmap after the unlock.
		int bmp = Global.lockBitmap(bitmap);
		Global.drawRect(bmp, backColor, 0, 0, viewWidth, viewHeight, 1);
		for (int i = first; i <= last; i++)
		{
			PageView pv = thumbs[i];
			if (pv == null)
			{
				// The smaller of the two ratios is used, so page i fits inside both thumbWidth and
				// boxHeight.
				float z = thumbWidth / doc.b(i);
				if (z > boxHeight / doc.c(i)) z = boxHeight / doc.c(i);
				pv = thumbs[i] = new PageView(doc, i, z, (int)(doc.b(i) * z), (int)(doc.c(i) * z));
				renderThread.postReleaseAndRender(pv);
			}
			if (pv.isRendering())
				pending = true;
			else
				pv.drawToBitmap(bmp, x0 + i * slot + 2 + (thumbWidth - pv.width) / 2, 2 + (boxHeight - pv.height) / 2);
		}
		if (Global.m)
			Global.invertBmp(bmp);
		Global.unlockBitmap(bitmap, bmp);
		canvas.drawBitmap(bitmap, 0, 0, null);
		// The frame is drawn on the canvas after the bitmap, so invertBmp never reaches it.
		if (selectedPage >= first && selectedPage <= last)
			canvas.drawRect(x0 + selectedPage * slot + 1, 1, x0 + (selectedPage + 1) * slot - 1, viewHeight - 1, framePaint);
		// Fires once per drag, on the first frame after the finger is up and scrollRemain has
		// reached 0.
		if (scrolling && touchState == 0 && scrollRemain == 0)
		{
			scrolling = false;
			if (listener != null) listener.onScrollStop();
		}
	}

	/**
	 * A drag moves the strip with the finger; the gesture listener turns a fling or a tap into a
	 * target that the handler eases to, and a plain release settles on the nearest thumbnail.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Before open() no events are consumed.
		if (doc == null || gestureDetector == null) return false;
		int x = (int)event.getX();
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			touchState = 1;
			scrollRemain = 0;
			scrolling = true;
			downX = x;
			downPos = scrollPos;
			if (listener != null) listener.onScrollStart();
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchState == 1)
			{
				// The strip moves against the finger: a finger that moves 30 pixels left raises
				// scrollPos by 30.
				setScrollPos(downPos + downX - x);
				invalidate();
			}
			break;
		}
		// Runs after the drag step, so a fling or a tap is seen after the position for this event
		// is set.
		gestureDetector.onTouchEvent(event);
		// The snap applies only if touchState is still 1 after the gesture detector has run.
		if (event.getActionMasked() == MotionEvent.ACTION_UP && touchState == 1)
		{
			int slot = thumbWidth + 4;
			// Rounds to the nearest slot. With slot 64 and scrollPos 200, (232 / 64) * 64 is 192,
			// so scrollRemain is -8.
			scrollRemain = (scrollPos + slot / 2) / slot * slot - scrollPos;
			touchState = 0;
			if (listener != null) listener.onScrollSettled();
			invalidate();
		}
		return true;
	}
}
