/*
 * Shows a document as a horizontal strip of page slots, one slot per view in portrait and two side
 * by side in landscape, scrolled by an offset into that strip. At most three PageView objects are
 * loaded at once, in pageViews indexed from currentPage. scrollTo shifts, creates and closes them,
 * and posts their rendering and closing to a RenderThread. Touch events are routed by the
 * InteractionState field to handlers for scrolling, pinch zoom, selection, ink, rectangles and
 * annotation moves; commitEdit or cancelEdit end an editing mode. open must run first, and resize
 * must supply a size before layout, scrolling or drawing do anything.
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

public class PdfPageView2 implements PdfView {
	/**
	 * Position asked for by setPage or gotoPosition before the view had a size; resize applies it
	 * once and then clears it.
	 */
	private PagePosition pendingPosition = null;
	private int bgColor = Color.LTGRAY;
	/**
	 * Margin in pixels taken off the slot size when the largest page is fitted into it; open
	 * replaces it.
	 */
	private int pageGap = 4;
	/**
	 * Views for pages currentPage, currentPage + 1 and currentPage + 2. A slot is null when that
	 * page is off screen or past document.b(). Every handler indexes this array as page minus
	 * currentPage, so that difference must stay within 0..2.
	 */
	PageView[] pageViews = new PageView[3];
	TextSearcher search = null;
	private Handler handler = null;
	RenderThread renderer = null;
	private TickTimer ticker = null;
	/**
	 * Offscreen bitmap the size of the view, made in resize. drawOn renders pages into it and then
	 * draws it; during a pinch it is drawn scaled instead.
	 */
	private Bitmap buffer = null;
	Document document = null;
	private int viewWidth = 0;
	private int viewHeight = 0;
	/**
	 * Width of one slot in the strip, so page n starts at x = n * pageWidth. updateLayout widens
	 * it when the scaled pages are larger than the view allows.
	 */
	int pageWidth = 0;
	int pageHeight = 0;
	/**
	 * Last touch point. It is shared by scrolling, annotation moves, the rectangle anchor and the
	 * selection start, so its meaning depends on state.
	 */
	float downX;
	float downY;
	/**
	 * Finger distance when the pinch began, and the current distance. Their ratio drives both the
	 * preview scale in drawOn and the final zoomAt.
	 */
	private float initialPinchDistance;
	private float pinchDistance;

	InteractionState state = InteractionState.sta_none;
	/**
	 * Scroll offset at the start of a drag, the pinch centre while zooming, and the moving corner
	 * or current finger point in rectangle and selection modes.
	 */
	private float scrollStartX;
	private float scrollStartY;
	private GestureDetector gestureDetector = null;
	/**
	 * Rectangle of the annotation being moved, as left, top, right, bottom relative to its page's
	 * top-left corner. handleAnnotTouch shifts it and commitEdit writes it back.
	 */
	float[] annotBounds = null;
	int currentPage = 0;
	/**
	 * Zoom factor, starting at zero; updateLayout raises it to minScale and keeps it within
	 * minScale..maxScale.
	 */
	float scale = 0.0f;
	AnnotListener annotListener = null;
	ReaderCallback callback = null;
	/**
	 * Offset of the view's top-left corner into the strip, clamped by scrollTo to the strip's
	 * extent.
	 */
	int scrollX = 0;
	int scrollY = 0;
	/**
	 * Signed distance to the nearest page edge, computed when a drag is lifted and reset to zero
	 * at each new press.
	 */
	int flingDeltaX = 0;
	int flingDeltaY = 0;
	private int dirtyFlag = 0;
	private boolean suspended = false;
	 boolean longPressEnabled = true;
	Paint paint = new Paint();
	/**
	 * Index of the annotation being edited in sta_annot. In ink and rectangle modes it is 1 while
	 * a stroke or rectangle is under way and 0 otherwise.
	 */
	int annotIndex = 0;
	private Ink ink = null;
	/**
	 * Page and in-page offset where the current edit or selection began. The page must lie within
	 * the three loaded slots whenever it indexes pageViews.
	 */
	PagePosition hitPosition = null;
	/**
	 * Smallest zoom, which fits the largest page into a slot. zoomAt treats its argument as a
	 * multiple of this value.
	 */
	float minScale = 0.2f;

	/**
	 * Largest zoom, set by updateLayout to minScale times Global.g.
	 */
	private float maxScale = 0.2f;

	/**
	 * Clamps the offset to the strip, finds the page under the left edge and keeps the three-slot
	 * window in line with it. Example: with pageWidth 500 and viewWidth 1000, x 1000 gives
	 * cur_page 2 and fills the slots for pages 2 and 3. Moving to x 1200 also reaches page 4, so
	 * all three slots fill, as far as document.b() allows.
	 */
	final void scrollTo(int x, int y){
		if(document == null)return;
		if(viewWidth <= 0 || viewHeight <= 0)return;
		// The right bound is checked before the zero bound, so a strip narrower than the view pins
		// x to 0. The vertical bound uses pageHeight because the strip is one slot tall.
		if (x > pageWidth * document.b() - viewWidth) x = pageWidth * document.b() - viewWidth;
		if (x < 0) x = 0;
		if (y > pageHeight - viewHeight) y = pageHeight - viewHeight;
		if (y < 0) y = 0;
		// Integer division picks the slot under the left edge; with pageWidth 500, x 740 is page
		// 1.
		int cur_page = x / pageWidth;
		if (cur_page != currentPage){
			// Stepping back one page closes the old third view and shifts the other two right,
			// leaving slot 0 for the loop below to fill.
			if (cur_page == currentPage - 1){
				if (pageViews[2] != null)
					renderer.postClose(pageViews[2]);
				pageViews[2] = pageViews[1];
				pageViews[1] = pageViews[0];
				pageViews[0] = null;
			}
			else if (cur_page == currentPage + 1){
				// Stepping forward one page closes the first view and shifts the others left, so
				// views already rendered are kept.
				if (pageViews[0] != null)
					renderer.postClose(pageViews[0]);
				pageViews[0] = pageViews[1];
				pageViews[1] = pageViews[2];
				pageViews[2] = null;
			}
			else{
				if (pageViews[0] != null) renderer.postClose(pageViews[0]);
				if (pageViews[1] != null) renderer.postClose(pageViews[1]);
				if (pageViews[2] != null) renderer.postClose(pageViews[2]);
				pageViews[0] = null;
				pageViews[1] = null;
				pageViews[2] = null;
			}
		}
		// off is the left edge of the current page's slot, in strip coordinates.
		int off = cur_page * pageWidth;
		int i;
		// Only slots that reach into the visible width and hold a page of the document get a view.
		// In landscape, pageWidth is half the view width, so two slots are filled; in portrait,
		// normally one.
		for(i = 0; i < 3 && off < x + viewWidth && cur_page + i < document.b(); i++){
			// Only empty slots get a new view, sized to its page at the current scale, so views
			// shifted in keep their rendering.
			if (pageViews[i] == null){
				int pw = (int)(document.b(cur_page + i) * scale);
				int ph = (int)(document.c(cur_page + i) * scale);
				pageViews[i] = new PageView(document, cur_page + i, scale, pw, ph);
				renderer.postReleaseAndRender(pageViews[i]);
			}
			off += pageWidth;
		}
		// Slots beyond the visible width or past the document end are closed, so no view is kept
		// for a page that is off screen.
		for(; i < 3; i++){
			if (pageViews[i] != null){
				renderer.postClose(pageViews[i]);
				pageViews[i] = null;
			}
		}
		// The offset is stored after the window is updated, so onPageChanged and onRedraw see the
		// new scroll.
		scrollX = x;
		scrollY = y;
		if (currentPage != cur_page)
		{
			currentPage = cur_page;
			if( callback != null ) callback.onPageChanged(currentPage);
		}
		
		if( callback != null ) callback.onRedraw();
	}
	
	/**
	 * Moves the annotation rectangle with the finger in sta_annot. The rectangle is turned into
	 * screen coordinates before hit testing. A press outside it leaves annotation mode and returns
	 * false, so onTouch passes that same press on. Each move adds the finger's delta to
	 * annotBounds, and the lift adds the last delta and commits the result.
	 */
	private boolean handleAnnotTouch(MotionEvent e){
		float sx, sy, ex, ey;
		

		// Screen origin of the hit page: its strip x, minus scrollX, plus half the space left
		// around the page. Example: page 3, pageWidth 500, scrollX 1000 and a view 400 wide give
		// 1500 - 1000 + 50 = 550.
		sx = hitPosition.page * pageWidth - scrollX + (pageWidth - pageViews[hitPosition.page - currentPage].width) / 2;
		sy = -scrollY + (pageHeight - pageViews[hitPosition.page - currentPage].height) / 2;
		sx += annotBounds[0];
		sy += annotBounds[1];
		ex = hitPosition.page * pageWidth - scrollX + (pageWidth - pageViews[hitPosition.page - currentPage].width) / 2;
		ey = -scrollY + (pageHeight - pageViews[hitPosition.page - currentPage].height) / 2;
		ex += annotBounds[2];
		ey += annotBounds[3];
		float mx = e.getX();
		float my = e.getY();
		
		switch(e.getActionMasked()){
		case MotionEvent.ACTION_DOWN:
			if( mx < sx || mx > ex || my < sy || my > ey )
			{
				// State is set to sta_none before returning false, so the scroll path in onTouch
				// can start a drag with this press.
				state = InteractionState.sta_none;
				if(annotListener != null) annotListener.invalidateView();
				if( callback != null ) callback.onRedraw();
				return false;
			}
			else
			{
				downX = mx;
				downY = my;
				if( callback != null ) callback.onRedraw();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			{
				float offx, offy;
				// Deltas are measured from the previous event, not from the press, so downX/Y are
				// advanced on every move.
				offx = mx - downX;
				offy = my - downY;
				annotBounds[0] += offx;
				annotBounds[1] += offy;
				annotBounds[2] += offx;
				annotBounds[3] += offy;
				downX = mx;
				downY = my;
				if( callback != null ) callback.onRedraw();
			}
			break;
		case MotionEvent.ACTION_UP:
			{
				float offx, offy;
				offx = mx - downX;
				offy = my - downY;
				annotBounds[0] += offx;
				annotBounds[1] += offy;
				annotBounds[2] += offx;
				annotBounds[3] += offy;
				downX = mx;
				downY = my;
				// The final delta is applied before committing, so the saved rectangle includes
				// the last bit of motion.
				commitEdit();
			}
			break;
		default:
			return false;
		}
		return true;
	}
	
	/**
	 * While pinching, only the distance is tracked; the buffer is drawn scaled in drawOn(), and the
	 * real rescale and re-render happen on lift.
	 */
	private boolean handleZoomTouch(MotionEvent e){
		switch(e.getActionMasked()){
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			{
				if( e.getPointerCount() > 1 )
				{
					float dx = e.getX(0) - e.getX(1);
					float dy = e.getY(0) - e.getY(1);
					// Only the distance changes here; the pinch centre stays where the second
					// finger's press put it.
					pinchDistance = FloatMath.sqrt(dx * dx + dy * dy);
					if( callback != null ) callback.onRedraw();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			{
				// State is cleared first because zoomAt does nothing unless the state is sta_none.
				state = InteractionState.sta_none;
				float dx = e.getX(0) - e.getX(1);
				float dy = e.getY(0) - e.getY(1);
				pinchDistance = FloatMath.sqrt(dx * dx + dy * dy);
				// zoomAt multiplies its argument by minScale, so the target scale is divided by
				// minScale here. Example: scale 1.0, minScale 0.5 and fingers twice as far apart
				// give 2 * 1.0 / 0.5 = 4, which zoomAt turns back into 2.0 before clamping.
				zoomAt(pinchDistance * scale / (initialPinchDistance * minScale), scrollStartX, scrollStartY, true);
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			break;
		default:
			break;
		}
		return true;
	}
	/**
	 * A press enters sta_hold and records the scroll offset. A move scrolls by the finger's travel
	 * since the press. A lift stores the distance to the nearest page edge in flingDeltaX and
	 * enters sta_scroll. A second finger during a hold switches to sta_zoom. Events not handled
	 * return false.
	 */
	private boolean handleScrollTouch(MotionEvent e){
		switch(e.getActionMasked()){
		case MotionEvent.ACTION_DOWN:
			// Any editing, selection or zoom state blocks a new drag.
			if(state != InteractionState.sta_none && state != InteractionState.sta_scroll){
				return false;
			}
			flingDeltaX = flingDeltaY = 0;
			downX = e.getX();
			downY = e.getY();
			scrollStartX = scrollX;
			scrollStartY = scrollY;
			state = InteractionState.sta_hold;
			break;
		case MotionEvent.ACTION_MOVE:
			if(state == InteractionState.sta_hold){
				// The new offset is the start offset plus how far the finger moved back, so
				// dragging left scrolls to the right.
				scrollTo((int)(scrollStartX + downX - e.getX()), (int)(scrollStartY + downY - e.getY()));
			}
			else{
				return false;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (state == InteractionState.sta_hold){
				// The slot after the visible ones is empty when the view ends exactly on a page
				// edge or at the document's end. In that case the drag ends in sta_none with no
				// snap distance.
				if ((viewWidth >= viewHeight && pageViews[2] == null) ||
						(viewWidth < viewHeight && pageViews[1] == null)){
					scrollTo((int)(scrollStartX + downX - e.getX()), (int)(scrollStartY + downY - e.getY()));
					state = InteractionState.sta_none;
					break;
				}
				scrollTo((int)(scrollStartX + downX - e.getX()), (int)(scrollStartY + downY - e.getY()));
				// These are the four gaps from the left and right view edges back to and forward
				// to page edges. Example: pageWidth 500, viewWidth 1000 and scrollX 620 give 120,
				// 380, 120 and 380. The first 120 wins with flag 0, so flingDeltaX is -120.
				int deltaX1 = scrollX - currentPage * pageWidth;
				int deltaX2 = (currentPage + 1) * pageWidth - scrollX;
				int deltaX3 = scrollX + viewWidth - ((scrollX + viewWidth) /  pageWidth) * pageWidth;
				int deltaX4 = ((scrollX + viewWidth) / pageWidth + 1) * pageWidth - (scrollX + viewWidth);
				//finds the nearest page outlines, snap to that or flick towards it
				int savX = deltaX1; int flagX=0;
				// Strict comparisons mean ties keep the earlier choice: the gap behind over the
				// gap ahead, and the left edge over the right.
				if (deltaX1 > deltaX2) {savX = deltaX2; flagX=1;}
				int savX2 = deltaX3; int flagX2=2;
				if (deltaX3 > deltaX4) {savX2 = deltaX4;flagX2=3;}
				if (savX > savX2) {savX = savX2;flagX=flagX2;}
				// Flags 0 and 2 are gaps behind an edge and give a negative distance; flags 1 and
				// 3 are gaps ahead and give a positive one.
				switch (flagX) {
				case 0:
					flingDeltaX = -savX;
					break;
				case 1:
					flingDeltaX = savX;
					break;
				case 2:
					flingDeltaX = -savX;
					break;
				case 3:
					flingDeltaX = savX;
					break;
				}
				
				flingDeltaY = 0;
				// sta_scroll, like sta_none, lets the next press start a new drag.
				state = InteractionState.sta_scroll;
			}
			else{
				return false;
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger while holding starts a pinch centred between the two fingers. That
			// midpoint becomes both the press point and the zoom centre used by drawOn and zoomAt.
			if (state == InteractionState.sta_hold && e.getPointerCount() == 2){
				float dx = e.getX(0) - e.getX(1);
				float dy = e.getY(0) - e.getY(1);
				scrollStartX = downX = (int)((e.getX(0) + e.getX(1)) / 2.0f);
				scrollStartY = downY = (int)((e.getY(0) + e.getY(1)) / 2.0f);
				initialPinchDistance = pinchDistance = FloatMath.sqrt(dx * dx + dy * dy);
				state = InteractionState.sta_zoom;
				break;
			}
		// A second-finger press in any other case falls through to here and is declined.
		default:
			return false;
		}
		return true;
	}
	/**
	 * Records freehand strokes in sta_ink. A press picks the page under the finger and starts an
	 * Ink for it; moves and the lift extend the stroke. annotIndex is 1 between press and lift, so
	 * moves or lifts without a press are ignored.
	 */
	private boolean handleInkTouch(MotionEvent e){
		float x = e.getX();
		float y = e.getY();
		switch(e.getActionMasked()){
		case MotionEvent.ACTION_DOWN:
			if (annotIndex == 0){
				PagePosition pp = new PagePosition();
				// The slot under the touch comes from the strip x divided by pageWidth. The
				// offsets are then taken relative to the page's top-left, with the centring margin
				// removed.
				pp.page = (int)(scrollX + x) / pageWidth;
				if (pageViews[pp.page - currentPage] == null) break; // an empty slot beside the last page
				pp.offsetX = (int)(scrollX + x) - pp.page * pageWidth - (pageWidth - pageViews[pp.page - currentPage].width) / 2;
				pp.offsetY = (int)(scrollY + y) - (pageHeight - pageViews[pp.page - currentPage].height) / 2;
				if (ink != null){
					// One Ink object holds strokes for one page. A press on another page first
					// commits the ink gathered so far to its own page, using the same conversion
					// commitEdit uses.
					if (hitPosition.page != pp.page){
						PageView pv = pageViews[hitPosition.page - currentPage];
						float sx = scrollX - hitPosition.page * pageWidth - (pageWidth - pv.width) / 2;
						float sy = scrollY - (pageHeight - pv.height) / 2;
						pv.addInkAnnot(ink, sx, sy);
						ink.a();
						ink = null;
						annotIndex = 0;
						renderer.postCancelAndRender(pv);
						if( callback != null ) callback.onRedraw();
						ink = new Ink(Global.c * scale);
						hitPosition = pp;
					}
				}
				else{
					ink = new Ink(Global.c * scale);
					hitPosition = pp;
				}
				// Ink points are kept in view coordinates; commitEdit shifts them into page space
				// when the ink is committed.
				ink.a(x, y);
				annotIndex = 1;
				if( callback != null ) callback.onRedraw();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (annotIndex == 1){
				ink.b(x, y);
				if( callback != null ) callback.onRedraw();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (annotIndex == 1){
				ink.c(x, y);
				annotIndex = 0;
				if( callback != null ) callback.onRedraw();
			}
			break;
		default:
			break;
		}
		return true;
	}
	/**
	 * Drags out a rectangle in sta_rect. The press fixes the page under the finger and the anchor
	 * corner, moves update the opposite corner, and the lift commits through commitEdit. A press
	 * on an empty slot is ignored and annotIndex stays 0.
	 */
	private boolean handleRectTouch(MotionEvent e){
		float x = e.getX();
		float y = e.getY();
		switch(e.getActionMasked()){
		case MotionEvent.ACTION_DOWN:
			if (annotIndex == 0){
				PagePosition pp = new PagePosition();
				pp.page = (int)(scrollX + x) / pageWidth;
				if (pageViews[pp.page - currentPage] == null) break; // an empty slot beside the last page
				pp.offsetX = (int)(scrollX + x) - pp.page * pageWidth - (pageWidth - pageViews[pp.page - currentPage].width) / 2;
				// The rectangle corners stay in view coordinates, downX/Y as the anchor and
				// scrollStartX/Y as the moving corner; draw and commitEdit order them.
				pp.offsetY = (int)(scrollY + y) - (pageHeight - pageViews[pp.page - currentPage].height) / 2;
				hitPosition = pp;
				annotIndex = 1;
				downX = x;
				downY = y;
				scrollStartX = x;
				scrollStartY = y;
				if( callback != null ) callback.onRedraw();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (annotIndex == 1){
				scrollStartX = x;
				scrollStartY = y;
				if( callback != null ) callback.onRedraw();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (annotIndex == 1){
				scrollStartX = x;
				scrollStartY = y;
				commitEdit();
			}
			break;
		default:
			break;
		}
		return true;
	}
	
	/**
	 * Extends a text selection in sta_sel. A press is ignored here, so the starting point comes
	 * from hitPosition and downX/Y as they stand. The lift sends the selected text to onSelectEnd
	 * and returns to sta_none. In sta_sel_prepare, moves and lifts do nothing.
	 */
	private boolean handleSelectTouch(MotionEvent e){
		float x = e.getX();
		float y = e.getY();
		switch(e.getActionMasked()){
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			if (state == InteractionState.sta_sel && hitPosition != null)
			{
				scrollStartX = x;
				scrollStartY = y;
				float[] pt1 = new float[2];
				float[] pt2 = new float[2];
				pt1[0] = hitPosition.offsetX;
				pt1[1] = hitPosition.offsetY;
				// The end point is the start offset plus the finger's travel since downX/Y.
				// Example: start offset (100, 40), press at (200, 300) and the finger now at (260,
				// 320) give an end point of (160, 60) in page coordinates.
				pt2[0] = pt1[0] + scrollStartX - downX;
				pt2[1] = pt1[1] + scrollStartY - downY;
				
				pageViews[hitPosition.page - currentPage].setSelectionRange(pt1, pt2);
				if( callback != null ) callback.onRedraw();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (state == InteractionState.sta_sel)
			{
				if( hitPosition != null )
				{
					scrollStartX = x;
					scrollStartY = y;
					float[] pt1 = new float[2];
					float[] pt2 = new float[2];
					pt1[0] = hitPosition.offsetX;
					pt1[1] = hitPosition.offsetY;
					pt2[0] = pt1[0] + scrollStartX - downX;
					pt2[1] = pt1[1] + scrollStartY - downY;
					
					pageViews[hitPosition.page - currentPage].setSelectionRange(pt1, pt2);
					if( callback != null )
					{
						callback.onRedraw();
						callback.onSelectEnd(pageViews[hitPosition.page - currentPage].getSelectedText());
					}
				}
				state = InteractionState.sta_none;
			}
			break;
		default:
			break;
		}
		return true;		
	}
	
	/**
	 * Recomputes slot size and zoom limits after a resize or zoom, and closes every loaded view,
	 * so the caller must scroll afterwards to reload them. Example: portrait 600 x 1000, pageGap
	 * 4, largest values 600 and 800. The two fits are 596 / 600 ≈ 0.993 and 996 / 800 = 1.245, and
	 * minScale keeps the smaller one, 0.993.
	 */
	private void updateLayout(){
		if(document == null)return;
		if(viewWidth <= 0 || viewHeight <= 0)return;
		// Views are closed because their pixel size was fixed at the old scale; scrollTo makes new
		// ones.
		if (pageViews[0] != null) renderer.postClose(pageViews[0]);
		if (pageViews[1] != null) renderer.postClose(pageViews[1]);
		if (pageViews[2] != null) renderer.postClose(pageViews[2]);
		pageViews[0] = null;
		pageViews[1] = null;
		pageViews[2] = null;
		int page_count = document.b();
		float width = 0;
		float height = 0;
		for(int i = 0; i < page_count; i++){
			if (width < document.b(i)) width = document.b(i);
			if (height < document.c(i)) height = document.c(i);
		}
		if (viewWidth < viewHeight){
			pageWidth = viewWidth;
			pageHeight = viewHeight;
		}
		else{
			pageWidth = viewWidth / 2;			
			pageHeight = viewHeight;
		}
		minScale = (pageWidth - pageGap) / width;
		maxScale = (pageHeight - pageGap) / height;
		if (minScale > maxScale) minScale = maxScale;
		maxScale = minScale * Global.g;
		
		// A zero scale, as before the first layout, is raised to minScale here.
		if (scale < minScale) scale = minScale;
		if (scale > maxScale) scale = maxScale;
		
		// When the scaled pages exceed a slot, the slot grows to their size plus pageGap. This
		// widens the strip and makes vertical scrolling possible.
		if (scale * width > pageWidth - pageGap) pageWidth = (int)(width * scale) + pageGap;
		if (scale * height > pageHeight - pageGap) pageHeight = (int)(height * scale) + pageGap;
	}

	/**
	 * Commits any edit, closes the loaded views and recycles the buffer, then stops the render
	 * thread and ticker and drops the document and both listeners.
	 */
	@Override
	public void close() {
		commitEdit();
		if(pageViews[0] != null) renderer.postClose(pageViews[0]);
		if(pageViews[1] != null) renderer.postClose(pageViews[1]);
		if(pageViews[2] != null) renderer.postClose(pageViews[2]);
		pageViews[0] = null;
		pageViews[1] = null;
		pageViews[2] = null;
		if(buffer != null){
			buffer.recycle();
		}
		viewWidth = viewHeight = 0; // the next resize makes a new buffer
		// The renderer and the ticker exist only after open, which also sets document, so both are
		// stopped only when a document is set.
		if( document != null )
		{
			renderer.destroy();
			ticker.stopTicking();
		}
		document = null;
		annotListener = null;
		callback = null;
	}

	/**
	 * Ignores out-of-range pages and the current page. Before the first resize, the request is
	 * kept in pendingPosition. Otherwise the page's slot is scrolled to the left edge while
	 * keeping the vertical offset, and scrollTo may clamp this near the end.
	 */
	@Override
	public void setPage(int pageno) {
		if( document == null )return;
		if( pageno < 0 || pageno >= document.b() ) return;
		if( pageno == currentPage )return;
		if(viewWidth <= 0 || viewHeight <= 0)
		{
			this.pendingPosition = new PagePosition();
			pendingPosition.page = pageno;
			pendingPosition.offsetX = 0;
			pendingPosition.offsetY = 0;
			return;
		}
		scrollTo(pageno * pageWidth, scrollY);
	}

	/**
	 * Acts only when the size changes. A new ARGB_8888 buffer replaces the old one, the layout is
	 * recomputed, and then either the pending position is applied or the current offset is
	 * scrolled again. One of those scroll calls is needed because updateLayout has just closed
	 * every view.
	 */
	@Override
	public void resize(int width, int height) {
		if(document == null)return;
		if(width <= 0 || height <= 0)return;
		if(viewWidth != width || viewHeight != height){
			if(buffer != null){
				buffer.recycle();
			}
			buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			viewWidth = width;
			viewHeight = height;
			updateLayout();
			if( this.pendingPosition != null )
			{
				this.gotoPosition(pendingPosition);
				pendingPosition = null;
			}
			else
				scrollTo(scrollX, scrollY);
		}
	}

	/**
	 * Replaces any open document. After close, a new searcher, handler, render thread and ticker
	 * are made for this view and a gesture detector is created. The layout and first scroll then
	 * run, but they do nothing until resize gives a size.
	 */
	@Override
	public void open(Context context, Document doc, int backColor, int pageGap) {
		bgColor = backColor;
		this.pageGap = pageGap;
		// close() runs before the new document is set, so the old one's threads and views are
		// released first; the listeners the host has set stay.
		AnnotListener annot = annotListener;
		ReaderCallback event = callback;
		close();
		annotListener = annot;
		callback = event;
		document = doc;
		currentPage = 0;
		scrollX = 0;
		scrollY = 0;
		search = new TextSearcher();
		handler = new PdfPagedViewHandler(this);
		renderer = new RenderThread(handler);renderer.start();
		ticker = new TickTimer(handler);ticker.startTicking();
		
		// The GestureDetector constructor that takes a Context is tried first; if it throws, the
		// form without a Context is used.
		try{
			gestureDetector = new GestureDetector(context, new PdfPagedViewGestureListener(this));
		}
		catch(Exception e){
			gestureDetector = new GestureDetector(new PdfPagedViewGestureListener(this));
		}
		currentPage = 0;
		updateLayout();
		scrollTo(scrollX, scrollY);
		if( callback != null ) callback.onRedraw();
	}

	/**
	 * Outside zoom, each loaded page is drawn into the locked buffer at its slot origin plus
	 * centring margin, the margins around it are filled with bgColor, and empty slots are filled
	 * completely. The buffer then goes to the canvas, followed by any edit overlay and the
	 * callback reports. During a pinch, only the last buffer is drawn, scaled about the pinch
	 * centre.
	 */
	@Override
	public void drawOn(Canvas canvas) {
		if(buffer == null || document == null)return;
		if(viewWidth <= 0 || viewHeight <= 0)return;
		if (state != InteractionState.sta_zoom){
			// dx starts at the current page's slot left edge on screen, which is zero or negative,
			// and advances one slot per iteration.
			int dx = currentPage * pageWidth - scrollX;
			int dy = 0 - scrollY;
			
			DrawArea da = null;
			int bmp = Global.lockBitmap(buffer);
			RenderParams rp[] = new RenderParams[3];
			for(int i = 0; i < 3; i++){
				if (pageViews[i] != null) {
					// Centring margins: pageWidth 500 and a view 420 wide give dx_off 40.
					int dx_off = (pageWidth - pageViews[i].width) / 2;
					int dy_off = (pageHeight - pageViews[i].height) / 2;
					rp[i] = new RenderParams();
					
					rp[i].canvas = canvas;
					rp[i].left = dx + dx_off;
					rp[i].top = dy + dy_off;
					rp[i].right = rp[i].left + pageViews[i].width;
					rp[i].bottom = rp[i].top + pageViews[i].height;
					rp[i].ready = !pageViews[i].isRendering();
					rp[i].timestamp = pageViews[i].renderTime;
					rp[i].scale = scale;
					rp[i].pageIndex = currentPage+i;
					// Left, right, top and bottom margins, in that order. The right and bottom
					// fills are one pixel wider so an odd leftover is still covered: with width
					// 421, 39 on the left plus 40 on the right fill 500.
					Global.drawRect(bmp, bgColor, dx, dy, dx_off, pageHeight, 1);
					Global.drawRect(bmp, bgColor, dx + dx_off + pageViews[i].width, dy, dx_off + 1, pageHeight, 1);
					Global.drawRect(bmp, bgColor, dx + dx_off, dy, pageViews[i].width, dy_off, 1);
					Global.drawRect(bmp, bgColor, dx + dx_off, dy + dy_off + pageViews[i].height, pageViews[i].width, dy_off + 1, 1);
					pageViews[i].drawToBitmap(bmp, dx + dx_off, dy + dy_off);
					// Only the first slot that reports a selection supplies the area passed to
					// onOverlayDraw.
					if (da == null) da = pageViews[i].drawSelection(bmp, dx + dx_off, dy + dy_off);
					if (search.getPageIndex() == currentPage + i)
					{
						search.drawHighlights(bmp, pageViews[i], dx + dx_off, dy + dy_off);
					}
				}
				else Global.drawRect(bmp, bgColor, dx, dy, pageWidth, pageHeight, 1); // an empty slot
				dx += pageWidth;
			}
			if (Global.m) Global.invertBmp(bmp);
			Global.unlockBitmap(buffer, bmp);
			canvas.drawBitmap(buffer, 0, 0, null);
			// The page range check keeps the index into pageViews within the three slots.
			if (state == InteractionState.sta_annot && hitPosition.page >= currentPage && hitPosition.page < currentPage + 3)
			{
				int page_off = hitPosition.page * pageWidth - scrollX + (pageWidth - pageViews[hitPosition.page - currentPage].width) / 2;
				int y_off = -scrollY + (pageHeight - pageViews[hitPosition.page - currentPage].height) / 2;
				canvas.drawRect(page_off + annotBounds[0], y_off + annotBounds[1], page_off + annotBounds[2], y_off + annotBounds[3], paint);
			}
			if (state == InteractionState.sta_rect){
				float[] pts = new float[4];
				// Corners are ordered so the rectangle draws the same whichever direction it was
				// dragged.
				if (downX > scrollStartX){
					pts[0] = scrollStartX;
					pts[2] = downX;
				}
				else{
					pts[2] = scrollStartX;
					pts[0] = downX;
				}
				if (downY > scrollStartY){
					pts[1] = scrollStartY;
					pts[3] = downY;
				}
				else{
					pts[3] = scrollStartY;
					pts[1] = downY;
				}
				canvas.drawRect(pts[0], pts[1], pts[2], pts[3], paint);
			}
			if(state == InteractionState.sta_ink && ink != null)
				ink.a(canvas);
			if( callback != null )
			{
				for(int i = 0; i < 3; i++)
				{
					if( rp[i] != null )
						callback.onRenderInfo(rp[i]);
				}
				if( da != null )
				{
					da.canvas = canvas;
					callback.onOverlayDraw(da);				
				}
			}
		}
		else{
			// The preview scale is the pinch ratio times the current scale, clamped, then made
			// relative to the scale the buffer was drawn at. Example: scale 1.0, maxScale 3.0 and
			// a ratio of 4 clamp to 3.0, so the buffer is drawn at three times its size.
			float scl = pinchDistance / initialPinchDistance * scale;
			if (scl < minScale) scl = minScale;
			if (scl > maxScale) scl = maxScale;
			scl = scl / scale;
			Matrix mat = new Matrix();
			mat.setScale(scl, scl, scrollStartX, scrollStartY);
			canvas.drawBitmap(buffer, mat, null);
		}
	}

	@Override
	public void setAnnotListener(AnnotListener al) {
		annotListener = al;
	}
	/**
	 * Scrolls so that the given in-page offset of p.page sits at the view's top-left. It adds the
	 * page's slot origin and a centring margin computed from document.b(p.page) and
	 * document.c(p.page) at the current scale. It does nothing outside sta_none, and before the
	 * first resize it stores a copy for resize to apply.
	 */
	public void gotoPosition(PagePosition p)
	{
		if( document == null )return;
		if( state != InteractionState.sta_none )return;
		if(viewWidth <= 0 || viewHeight <= 0)
		{
			this.pendingPosition = new PagePosition();
			pendingPosition.page = p.page;
			pendingPosition.offsetX = p.offsetX;
			pendingPosition.offsetY = p.offsetY;
			return;
		}
		this.scrollTo((int)(p.page * pageWidth + p.offsetX + (pageWidth - document.b(p.page) * scale) / 2.0f), (int)(p.offsetY + (pageHeight - document.c(p.page) * scale) / 2.0f));
	}
	@Override
	public void setEventListener(ReaderCallback pl) {
		callback = pl;
	}
	/**
	 * Starts a search from the current page; find then steps through the results.
	 */
	@Override
	public void findStart(String text, boolean matchCase, boolean wholeWord) {
		if(document == null)return;
		if(viewWidth <= 0 || viewHeight <= 0)return;
		search.startSearch(document, currentPage, text, matchCase, wholeWord);
	}
	/**
	 * Sets the scale to minScale times newScale, clamped, while keeping the page point under
	 * (centerX, centerY) at the same spot on screen. Returns false only with no document, outside
	 * sta_none, or with slot 0 empty; otherwise it returns true, even when the scale is unchanged.
	 */
	public boolean zoomAt(float newScale, float centerX, float centerY, boolean drawNow) {
		if (document == null)
			return false;
		if (state != InteractionState.sta_none)
			return false;
		if (pageViews == null || pageViews[0] == null)
			return false;

		float s = minScale * newScale;
		if (s < minScale)
			s = minScale;
		if (s > maxScale)
			s = maxScale;
		if (scale != s) {
			PagePosition pp = new PagePosition();
			pp.page = currentPage;
			pp.offsetX = (int) centerX + scrollX - currentPage * pageWidth
					- (pageWidth - pageViews[0].width) / 2;
			pp.offsetY = (int) centerY + scrollY - (pageHeight - pageViews[0].height) / 2;
			// Only one step to the next page is taken, which covers the second slot of a landscape
			// view.
			if (pp.offsetX > pageWidth) {
				pp.offsetX -= pageWidth;
				pp.page++;
			}
			// Example: offset 200 at scale 1.0 going to 2.0 becomes 400. Subtracting centerX 150
			// gives 250, so gotoPosition places page x 400 at screen x 150.
			float xx = pp.offsetX * s / scale;
			float yy = pp.offsetY * s / scale;
			pp.offsetX = (int) (xx - centerX);
			pp.offsetY = (int) (yy - centerY);

			scale = s;
			// updateLayout must run before gotoPosition, because the slot size and margins depend
			// on the new scale.
			updateLayout();
			
			this.gotoPosition(pp);
			
			if (callback != null)
				callback.onRedraw();
		}
		return true;
	}
	/**
	 * The handler for the current state sees the event first, then selection, then the gesture
	 * detector; the scroll handler runs only when the detector does not consume the event. Returns
	 * false until a document and a size exist.
	 */
	@Override
	public boolean onTouch(MotionEvent e) {
		if (document == null)
			return false;
		if (viewWidth <= 0 || viewHeight <= 0)
			return false;
		boolean ret = true;
		// a mode handler that declines the event passes it on to selection or scrolling
		if ((state != InteractionState.sta_ink || !handleInkTouch(e))
				&& (state != InteractionState.sta_rect || !handleRectTouch(e))
				&& (state != InteractionState.sta_zoom || !handleZoomTouch(e))
				&& (state != InteractionState.sta_annot || !handleAnnotTouch(e))) {
			if (state == InteractionState.sta_sel
					|| state == InteractionState.sta_sel_prepare)
				ret = handleSelectTouch(e);
			else {
				if (gestureDetector == null
						|| !gestureDetector.onTouchEvent(e)) {
					ret = handleScrollTouch(e);
				}
			}
		}
		return ret;
	}

	/**
	 * Applies text to the annotation being edited on hitPosition's page, and refreshes the
	 * listener when the page view accepts it.
	 */
	@Override
	public boolean setEditText(String text) {
		if( state != InteractionState.sta_annot || hitPosition == null) return false;
		if (pageViews[hitPosition.page - currentPage].setEditText(this.annotIndex, text)){
			if (annotListener != null)
			{
				annotListener.refreshAnnots();
				annotListener.invalidateView();
			}
			return true;
		}
		return false;
	}
	/**
	 * moveCursor's result chooses the path. A result of 1 reports a hit, scrolls to it and returns
	 * 0. A result of 0 reports no match and returns -1. Any other value posts the search to the
	 * render thread and returns 1.
	 */
	@Override
	public int find(int dir) {
		if(document == null)return -1;
		if(viewWidth <= 0 || viewHeight <= 0)return -1;
		int search_loaded = search.moveCursor(dir);
		if (search_loaded == 1){
			if( callback != null ) callback.onFound(true);
			scrollToSearchResult();
		}
		else if (search_loaded == 0){
			if( callback != null )
			{
				callback.onFound(false);
				callback.onRedraw();
			}
			return -1;
		}
		else{
			renderer.postSearch(search);
			return 1;
		}
		return 0;
	}
	@Override
	public Document getDocument() {
		return document;
	}
	/**
	 * Sets the chosen item on the annotation being edited, refreshing the listener only when the
	 * page view accepts it.
	 */
	@Override
	public boolean setComboItem(String item) {
		if(state != InteractionState.sta_annot || hitPosition == null) return false;
		if (pageViews[hitPosition.page - currentPage].setComboItem(annotIndex, item)){
			if (annotListener != null)
			{
				annotListener.refreshAnnots();
				annotListener.invalidateView();
			}
			return true;
		}
		return false;

	}

	@Override
	public void prevPage() {
		setPage(currentPage - 1);
	}

	/**
	 * Applies markup of the given type to the selection in every loaded view that accepts it. Each
	 * such view is re-rendered and waited on until ready, so this call blocks on rendering.
	 * Returns false when no view applied it.
	 */
	@Override
	public boolean addMarkup(int type) {
		boolean marked = false;
		for(int i = 0; i < 3; i++){
			if (pageViews[i] != null && pageViews[i].highlightSelection(type)){
				renderer.postCancelAndRender(pageViews[i]);
				pageViews[i].waitReady();
				marked = true;
			}
		}
		if (marked){
			if (annotListener != null)
			{
				annotListener.refreshAnnots();
				annotListener.invalidateView();
			}
		}
		else
			return false;
		return true;
	}

	@Override
	public void nextPage() {
		setPage(currentPage + 1);
	}

	@Override
	public int getCurrentPage() {
		return currentPage;
	}

	@Override
	public AnnotListener getAnnotListener() {
		return annotListener;
	}

	@Override
	public ReaderCallback getEventListener() {
		return callback;
	}

	/**
	 * Inverse of gotoPosition for slot 0: the scroll offset minus the current page's slot origin
	 * and centring margin. Returns null before there is a document, a size and a loaded first
	 * slot.
	 */
	@Override
	public PagePosition getPosition() {
		PagePosition ret;
		if(document == null || viewWidth <= 0 || viewHeight <= 0 || pageViews[0] == null)return null;
		ret = new PagePosition();
		ret.page = currentPage;
		ret.offsetX = scrollX - currentPage * pageWidth - (pageWidth - pageViews[0].width) / 2;
		ret.offsetY = scrollY - (pageHeight - pageViews[0].height) / 2;
		return ret;
	}

	/**
	 * Commits any edit in progress, then enters ink mode with no stroke under way.
	 */
	@Override
	public void startInk() {
		commitEdit();
		state = InteractionState.sta_ink;
		ink = null;
		annotIndex = 0;
	}

	/**
	 * Runs the actions of the annotation being edited. It resets the form if asked, reports a
	 * field edit, commits the edit, jumps to a destination page, and hands off a URI and media.
	 * Each media name is cut to its base name, joined under Global.n, passed to the page view's
	 * save call, and then given to the callback.
	 */
	@Override
	public void performAnnot() {
		if (hitPosition == null) return;
		if (state == InteractionState.sta_annot){
			PageView pv = pageViews[hitPosition.page - currentPage];
			int dest_pageno = pv.getAnnotDest(annotIndex);
			String url = pv.getAnnotUri(annotIndex);
			String sndName = pv.getAnnotSound(annotIndex);
			String movName = pv.getAnnotMovie(annotIndex);
			String rendName = pv.getAnnotRendition(annotIndex);
			String rlnkName = pv.getAnnotRemoteLink(annotIndex);
			boolean reset_action = pv.isResetAction(annotIndex);
			// All values are read before commitEdit, which leaves sta_annot, and before setPage,
			// which can move the window and close this view.
			String fld_name = pv.getFieldName(annotIndex);
			
			if( reset_action )
			{
				pv.doResetAction(annotIndex);
				renderer.postCancelAndRender(pv);
				if (annotListener != null) annotListener.refreshAnnots();
			}
			if( fld_name != null )
			{
				if( callback != null ) callback.onFieldEdit(fld_name, pv.getFieldValue(annotIndex));
			}
				
			commitEdit();
			if (dest_pageno >= 0) setPage(dest_pageno);
			
			if( url != null && callback != null )
			{
				callback.onUriOpen(url);
			}
			if(sndName != null ){
				sndName = Global.n+ "/" + baseName(sndName);
				pv.saveAnnotSound(annotIndex, sndName);
				if( callback != null ) callback.onPlaySound(sndName);
			}
			if( movName != null){
				int[] rect = new int[4];
				movName = Global.n + "/" + baseName(movName);
				pv.saveAnnotMovie(annotIndex, rect, movName);
				if( callback != null ) callback.onPlayMovie(rect, movName);
			}
			if( rendName != null){
				rendName = Global.n + "/" + baseName(rendName);
				pv.saveAnnotRendition(annotIndex, rendName);
				if( callback != null ) callback.onOpenRendition(rendName);
			}
			if( rlnkName != null){
				rlnkName = Global.n + "/" + baseName(rlnkName);
				pv.saveAnnotRemoteLink(annotIndex, rlnkName);
				if( callback != null ) callback.onOpenRemoteLink(rlnkName);
			}
		}
	}

	/**
	 * Keeps the text after the last backslash, slash or colon. When there is none, lastIndexOf
	 * gives -1 and the whole name is kept. Example: "C:\media\clip.mp4" gives "clip.mp4".
	 */
	private static String baseName(String name) {
		int index = Math.max(name.lastIndexOf('\\'), Math.max(name.lastIndexOf('/'), name.lastIndexOf(':')));
		return name.substring(index + 1);
	}

	@Override
	public String getAnnotText() {
		if (state == InteractionState.sta_annot && hitPosition != null){
			return pageViews[hitPosition.page - currentPage].getAnnotText(annotIndex);
		}
		return null;
	}

	@Override
	public String getAnnotSubject() {
		if (state == InteractionState.sta_annot && hitPosition != null){
			return pageViews[hitPosition.page - currentPage].getAnnotSubject(annotIndex);
		}
		return null;
	}

	/**
	 * Commits any edit, then sets up rectangle mode and the stroke paint drawOn uses, with a width
	 * that follows the zoom. Both corners start at -10, off screen, so nothing shows before the
	 * first press.
	 */
	@Override
	public void startRect() {
		commitEdit();
		state = InteractionState.sta_rect;
		annotIndex = 0;
		annotBounds = null;
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Global.d);
		paint.setStrokeWidth(2 * scale);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		downX = scrollStartX = -10;
		downY = scrollStartY = -10;
	}

	/**
	 * Leaves the current editing mode without keeping its result. In sta_annot the annotation is
	 * removed from its page and the page re-rendered; in sta_rect the rectangle is dropped; in
	 * sta_ink unsaved ink is released. Any other state is left as it is.
	 */
	@Override
	public void cancelEdit() {
		if (state == InteractionState.sta_annot){
			// as in commitEdit, the page's part is dropped if it is no longer among the three loaded views
			int pg = hitPosition.page - currentPage;
			boolean loaded = pg >= 0 && pg < 3;
			if (loaded) pageViews[pg].removeAnnot(annotIndex);
			state = InteractionState.sta_none;
			if (loaded) renderer.postCancelAndRender(pageViews[pg]);
			if( callback != null ) callback.onRedraw();
			if (annotListener != null)
			{
				annotListener.refreshAnnots();
				annotListener.invalidateView();
			}
		}
		if (state == InteractionState.sta_rect){
			annotBounds = null;
			state = InteractionState.sta_none;
			annotIndex = 0;
			if( callback != null )callback.onRedraw();
			if (annotListener != null)
				annotListener.invalidateView();
		}
		if (state == InteractionState.sta_ink){
			if (ink != null){
				ink.a();
				ink = null;
			}
			annotIndex = 0;
			state = InteractionState.sta_none;
			if( callback != null ) callback.onRedraw();
			if (annotListener != null)
				annotListener.invalidateView();
		}
	}

	/**
	 * Saves the result of the current mode: the moved annotation rectangle, the ink, or the
	 * dragged rectangle with stroke width 2 * scale. Each result is written only while its page is
	 * still in the loaded window.
	 */
	@Override
	public void commitEdit() {
		if (state == InteractionState.sta_annot){
			PageView pv;
			if (hitPosition.page >= currentPage && hitPosition.page < currentPage + 3){
				pv = pageViews[hitPosition.page - currentPage];
				pv.setAnnotRect(annotIndex, annotBounds);
				renderer.postCancelAndRender(pv);
			}
			if( callback != null ) callback.onRedraw();
			state = InteractionState.sta_none;
			if (annotListener != null)
			{
				annotListener.refreshAnnots();
				annotListener.invalidateView();
			}
		}
		if (state == InteractionState.sta_ink){
			PageView pv;
			if (ink != null && hitPosition.page >= currentPage && hitPosition.page < currentPage + 3){
				pv = pageViews[hitPosition.page - currentPage];
				// sx and sy turn view coordinates into page coordinates by taking the scroll
				// offset minus the page's slot origin and centring margin. Example: page 1,
				// pageWidth 500, a view 420 wide and scrollX 600 give sx = 600 - 500 - 40 = 60.
				float sx = scrollX - hitPosition.page * pageWidth - (pageWidth - pv.width) / 2;
				float sy = scrollY - (pageHeight - pv.height) / 2;
				pv.addInkAnnot(ink, sx, sy);
				ink.a();
				ink = null;
				annotIndex = 0;
				renderer.postCancelAndRender(pv);
				if( callback != null ) callback.onRedraw();
				if (annotListener != null)
				{
					annotListener.refreshAnnots();
				}
			}
			state = InteractionState.sta_none;
			if (annotListener != null)
				annotListener.invalidateView();
		}
		if (state == InteractionState.sta_rect){
			PageView pv;
			if (hitPosition != null && hitPosition.page >= currentPage && hitPosition.page < currentPage + 3){
				pv = pageViews[hitPosition.page - currentPage];
				float[] pts = new float[4];
				float sx = scrollX - hitPosition.page * pageWidth - (pageWidth - pv.width) / 2;
				float sy = scrollY - (pageHeight - pv.height) / 2;
				// Corners are ordered as in drawOn, so pts holds left, top, right, bottom.
				if (downX > scrollStartX){
					pts[0] = sx + scrollStartX;
					pts[2] = sx + downX;
				}
				else{
					pts[2] = sx + scrollStartX;
					pts[0] = sx + downX;
				}
				if (downY > scrollStartY){
					pts[1] = sy + scrollStartY;
					pts[3] = sy + downY;
				}
				else{
					pts[3] = sy + scrollStartY;
					pts[1] = sy + downY;
				}
				pv.addAnnotAt(pts, 2 * scale);
				annotIndex = 0;
				renderer.postCancelAndRender(pv);
				if( callback != null )callback.onRedraw();
				if (annotListener != null)
				{
					annotListener.refreshAnnots();
				}
			}
			state = InteractionState.sta_none;
			if (annotListener != null)
				annotListener.invalidateView();
		}
		// Reached for every state, so selection, scroll and zoom also end here and callers can use
		// this to leave any mode.
		state = InteractionState.sta_none;
	}
	@Override
	public RenderThread getRenderThread(){
		return renderer;
	}
	/**
	 * Scrolls only as far as needed to bring a search hit into the middle half of the view. The
	 * hit's first point is scaled, with y taken against document.c(pgno), moved back a quarter
	 * view and shifted into the page's slot. Example: viewWidth 800, scrollX 0 and a hit at 900
	 * give x 700, which is past 400, so x becomes 300 and the hit lands at 600, three quarters
	 * across. A hit already inside the middle half leaves that axis unmoved.
	 */
	public void scrollToSearchResult(){
		int pgno = search.getPageIndex();
		if (pgno < 0 || pgno >= document.b()){
			return;
		}
		
		float[] pts = search.getHitRect();
		if (pts == null)
		{
		}
		else
		{
			pts[0] *= scale;
			pts[1] = (document.c(pgno) - pts[1]) * scale;
			int hx = viewWidth / 4;
			int hy = viewHeight / 4;
			int x = (int)pts[0] - hx;
			int y = (int)pts[1] - hy;
			x += pgno * pageWidth;
			if (x <= scrollX)
			{
			}
			else if (x < scrollX + (viewWidth - hx *2)){
				x = scrollX;
			}
			else{
				x -= (viewWidth - hx *2);
			}
			if (y <= scrollY)
			{
			}
			else if (y < scrollY + (viewHeight - hy *2))
			{
				y = scrollY;
			}
			else {
				y -= (viewHeight - hy *2);
			}
			scrollTo(x, y);
			if( callback != null ) callback.onRedraw();
		}
	}


}
