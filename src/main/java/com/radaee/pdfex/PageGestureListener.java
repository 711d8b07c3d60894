/*
 * Turns gesture-detector events into state changes on a PdfPageView4. A double tap zooms around
 * the tap point. A fast, mostly horizontal fling sets snapDX and switches to sta_scroll. A long
 * press starts text selection, and a single tap hit-tests annotations. Every handler except
 * onDoubleTap acts only in sta_hold. PageMessageHandler then plays out snapDX on each message 100,
 * and turns a selection waiting in sta_sel_prepare into sta_sel on message 2.
 */
package com.radaee.pdfex;

import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.radaee.pdf.Global;

class PageGestureListener extends GestureDetector.SimpleOnGestureListener {
	final PdfPageView4 view;
	PageGestureListener(PdfPageView4 view) {
		this.view = view;
	}

	public boolean onDoubleTap(MotionEvent e) {
		// Zoom is taken as a multiple of minZoom, so the target is the current multiple plus
		// Global.h, centred on the tap.
		float cur = view.zoom / view.minZoom;
		view.zoomTo(cur + Global.h, e.getX(), e.getY(), false);
		return true;
	}
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}
	public boolean onDown(MotionEvent e) {
		return false;
	}
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean rt = false;
		{
			float vx = (velocityX < 0) ? (-velocityX) : velocityX;
			float vy = (velocityY < 0) ? (-velocityY) : velocityY;
			// Horizontal only when horizontal speed beats 1.5 times the vertical: vx 900 against
			// vy 500 gives 1800 > 1500, which passes. Travel of 50 px or less returns false.
			if (view.mode == InteractionState.sta_hold && vx * 2 > vy * 3) {
				float dx = e1.getX() - e2.getX();
				if (dx < 0) dx = -dx;
				if (dx > 50) {//left/right fling
					// snapDX is the distance still to scroll. With offX 120 and spreadWidth 800, a
					// rightward fling (positive velocity) gives -120 and a leftward one gives 680.
					if (velocityX > 0) view.snapDX = -view.offX;
					else view.snapDX = view.pageSlots[view.curSlot].spreadWidth - view.offX;
					view.mode = InteractionState.sta_scroll;
					rt = true;
				}
			}
		}
		return rt;
	}
	public void onLongPress(MotionEvent e) {
		if (view.mode == InteractionState.sta_hold && view.longPressEnabled) {
			// Both the current slot and the following one must be ready before hitTest runs on
			// them.
			view.pageSlots[view.curSlot].waitReady();
			if (view.curSlot < view.pageSlots.length - 1)
				view.pageSlots[view.curSlot + 1].waitReady();
			view.selectionHit = view.hitTest(e.getX(), e.getY());
			if (view.selectionHit != null) {
				// With page text loaded, selection starts at once. Otherwise loading is queued and
				// the mode waits in sta_sel_prepare.
				if (view.selectionHit.pageView.isTextReady()) {
					view.mode = InteractionState.sta_sel;
				} else {
					view.renderThread.postLoadText(view.selectionHit.pageView);
					view.mode = InteractionState.sta_sel_prepare;
				}
				if( view.listener != null )
				{
					view.listener.onSelectStart();
					view.listener.onRedraw();
				}
			}
		}
	}
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
		return false;
	}
	public void onShowPress(MotionEvent e) {
	}
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}
	public boolean onSingleTapUp(MotionEvent e) {
		if( view.mode != InteractionState.sta_hold ) return false;

		float x = e.getX();
		float y = e.getY();

		view.annotHit = view.hitTest(x, y);
		// While the page is still rendering, annotations are not hit-tested, and the tap goes
		// straight to onPageTap.
		if( view.annotHit.pageView.isRendering() )
		{
			if( view.listener != null )
			{
				view.mode = InteractionState.sta_none;
				view.listener.onPageTap(e.getX(), e.getY());
				return true;
			}
			return false;
		}
		view.annotIndex = view.annotHit.pageView.hitTest(view.annotHit.hitX, view.annotHit.hitY);
		// An annotIndex of 0 means nothing was hit, and the tap falls through to the plain page
		// tap below.
		if( view.annotIndex != 0 )
		{
			view.rectPaint = new Paint();
			view.rectPaint.setStyle(Paint.Style.STROKE);
			view.rectPaint.setARGB(255, 0, 0, 0);
			view.rectBounds = new float[4];
			view.annotHit.pageView.getAnnotBounds(view.annotIndex, view.rectBounds);
			view.mode = InteractionState.sta_annot;

			if( view.annotListener != null )
			{
				PageView pv = view.annotHit.pageView;
				// These three results choose the branch below, in order: check box or radio, then
				// text edit (edit_type > 0), then combo (count >= 0), otherwise the menu.
				int edit_type = pv.getEditType(view.annotIndex);
				int combo_count = pv.getComboItemCount(view.annotIndex);
				int check_status = pv.getCheckStatus(view.annotIndex);
				// A check box toggles (status 0 checks it, 1 unchecks it) and a radio button (2, 3) is
				// selected; all then re-render and drop back to sta_none.
				if( view.doc.c() && check_status >= 0 )
				{
					switch (check_status) {
						case 0:
							pv.setCheckValue(view.annotIndex, true);
							break;
						case 1:
							pv.setCheckValue(view.annotIndex, false);
							break;
						case 2:
						case 3:
							pv.setRadio(view.annotIndex);
							break;
					}
					view.renderThread.postCancelAndRender(pv);
					view.annotListener.refreshAnnots();
					view.annotListener.invalidateView();
					view.mode = InteractionState.sta_none;
				}
				else
				if( view.doc.c() && edit_type > 0 )
				{
					float[] rect = new float[4];
					pv.getAnnotRect(view.annotIndex, rect);
					String text = pv.getEditText(view.annotIndex);
					view.annotListener.onEditOpen(edit_type, text, pv.getEditFontSize(view.annotIndex),
							rect[0] + view.annotHit.hitX, rect[1] + view.annotHit.hitY,
							rect[2] + view.annotHit.hitX, rect[3] + view.annotHit.hitY);
				}
				else
				if( view.doc.c() && combo_count >= 0 )
				{
					float[] rect = new float[4];
					pv.getAnnotBounds(view.annotIndex, rect);
					view.annotListener.onComboOpen(pv.getComboSelection(view.annotIndex), pv.getComboItems(view.annotIndex),
							rect[0] + view.annotHit.hitX, rect[1] + view.annotHit.hitY,
							rect[2] + view.annotHit.hitX, rect[3] + view.annotHit.hitY);
				}
				else//others, just show menu
				{
					// Any destination (dest >= 0), non-null target, reset action or field name
					// makes hasAction true. hasPopup means the annotation has text. When doc.c()
					// is false, the action runs directly.
					int dest = pv.getAnnotDest(view.annotIndex);
					String uri = pv.getAnnotUri(view.annotIndex);
					
					String sound = pv.getAnnotSound(view.annotIndex);
					String movie = pv.getAnnotMovie(view.annotIndex);
					String rendition = pv.getAnnotRendition(view.annotIndex);
					String remote_link = pv.getAnnotRemoteLink(view.annotIndex);
					boolean reset_action = pv.isResetAction(view.annotIndex);
					String field_name = pv.getFieldName(view.annotIndex);
					if( view.doc.c() )
						view.annotListener.onAnnotMenu(dest >= 0 || uri != null || 
							sound != null || movie != null || 
							rendition != null || remote_link != null ||
							reset_action || field_name != null, pv.getAnnotText(view.annotIndex) != null);
					else
						view.performAnnot();
				}
			}

			if( view.listener != null ) view.listener.onRedraw();
			return true;
		}
		if( view.listener != null )
		{
			view.mode = InteractionState.sta_none;
			view.listener.onPageTap(e.getX(), e.getY());
			return true;
		}
		return false;
	}
};
