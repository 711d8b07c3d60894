/*
 * Gesture handling for PdfView2, which scrolls horizontally. A fling in sta_hold sets flingX for
 * ScrollMessageHandler to play out. A long press starts selection on the pressed page, and a
 * single tap hit-tests annotations there. Touch points plus scrollX/scrollY go to findPosition.
 * Only pages from firstPage to firstPage + visibleCount - 1 are acted on, through pageViews
 * indexed by page - firstPage.
 */
package com.radaee.pdfex;

import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.radaee.pdf.Global;

class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
	final PdfView2 owner;
	ScrollGestureListener(PdfView2 view) {
		this.owner = view;
	}

	public boolean onDoubleTap(MotionEvent e) {
		float cur = owner.zoom / owner.minZoom;
		owner.zoomAt(cur + Global.h, e.getX(), e.getY(), false);
		return true;
	}
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}
	public boolean onDown(MotionEvent e) {
		return false;
	}
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (owner.state == InteractionState.sta_hold) {
			owner.flingY = 0;
			// vx is the finger's horizontal travel, not a velocity.
			float vx = e2.getX() - e1.getX();
			// A fast, long swipe (|velocity| >= 2000 and travel over 300 px) goes four times as
			// far as others. velocityX 3000 gives -(Global.i * 1500) instead of -(Global.i * 375),
			// with the sign flipped.
			if ((velocityX >= 2000.0F || velocityX <= -2000.0F)
				&& (vx > 300.0F || vx < -300.0F)) {
				owner.flingX = -(int) (Global.i * velocityX / 2.0F);
				owner.state = InteractionState.sta_none;
			} else {
				owner.flingX = -(int) (Global.i * velocityX / 8.0F);
				owner.state = InteractionState.sta_none;
			}
			return true;
		}
		return false;
	}

	public void onLongPress(MotionEvent e) {
		// Ignored while a page is pending, since page offsets may be stale, or while long press is off.
		if (owner.state != InteractionState.sta_hold || owner.hasPendingPage() || !owner.longPressEnabled) return;

		owner.hitTarget = owner.findPosition(owner.scrollX + (int) e.getX(), owner.scrollY + (int) e.getY());


		if (owner.hitTarget.page >= owner.firstPage &&
				owner.hitTarget.page < owner.firstPage + owner.visibleCount) {
			// Clears earlier selections on every visible page before starting a new one.
			for (int i = 0; i < owner.visibleCount; i++) {
				owner.pageViews[i].clearSelection();
			}

			if (owner.pageViews[owner.hitTarget.page - owner.firstPage].isTextReady()) {
				owner.state = InteractionState.sta_sel;
			} else {
				owner.renderer.postLoadText(owner.pageViews[owner.hitTarget.page - owner.firstPage]);
				owner.state = InteractionState.sta_sel_prepare;
			}

			owner.touchX = e.getX();
			owner.touchY = e.getY();

			if (owner.callback != null) {
				owner.callback.onSelectStart();
				owner.callback.onRedraw();
			}
		} else {
			owner.state = InteractionState.sta_none;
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
		// While a page is pending, the tap clears hitTarget and the state and returns false.
		if (owner.state == InteractionState.sta_hold && !owner.hasPendingPage()) {
			owner.hitTarget = owner.findPosition(owner.scrollX + (int) e.getX(), owner.scrollY + (int) e.getY());
			if (owner.hitTarget.page >= owner.firstPage &&
				owner.hitTarget.page < owner.firstPage + owner.visibleCount) {
				owner.paint.setStyle(Paint.Style.STROKE);
				owner.paint.setColor(Global.d);

				// Page-local x is tap plus scrollX, minus the page offset and half the gap. With
				// scrollX 900, tap 100, offset 800 and gap 20, that gives 190.
				float x = owner.scrollX + e.getX() - owner.pageOffset(owner.hitTarget.page) - owner.pageGap / 2;

				PageView pv = owner.pageViews[owner.hitTarget.page - owner.firstPage];
				owner.annotIndex = pv.hitTest(x, e.getY() + owner.scrollY - owner.pageGap / 2);
				if (owner.annotIndex != 0) {
					owner.annotRect = new float[4];
					owner.pageViews[owner.hitTarget.page - owner.firstPage].getAnnotBounds(owner.annotIndex, owner.annotRect);
					if (owner.annotIndex != 0) {
						owner.state = InteractionState.sta_annot;
						if (owner.annotListener != null) {
							int edit_type = pv.getEditType(owner.annotIndex);
							int combo_count = pv.getComboItemCount(owner.annotIndex);
							int check_status = pv.getCheckStatus(owner.annotIndex);
							// Only when document.c() is true: status 0 checks the box, 1 unchecks
							// it, 2 or 3 selects the radio. The page is then re-rendered, the
							// listener refreshed, and the state returned to sta_none.
							if( owner.document.c() && check_status >= 0 )
							{
								switch (check_status) {
									case 0:
										pv.setCheckValue(owner.annotIndex, true);
										break;
									case 1:
										pv.setCheckValue(owner.annotIndex, false);
										break;
									case 2:
									case 3:
										pv.setRadio(owner.annotIndex);
										break;
								}
								owner.renderer.postCancelAndRender(pv);
								owner.annotListener.refreshAnnots();
								owner.annotListener.invalidateView();
								owner.state = InteractionState.sta_none;
							}
							else
							if( owner.document.c() && edit_type > 0 )
							{
								float[] rect = new float[4];
								pv.getAnnotRect(owner.annotIndex, rect);
								String text = pv.getEditText(owner.annotIndex);
								// Adding the page offset and half the gap, then subtracting the
								// scroll, maps the field rectangle back to view coordinates, the
								// inverse of the hit-test conversion.
								owner.annotListener.onEditOpen(edit_type, text, pv.getEditFontSize(owner.annotIndex),
									rect[0] + owner.pageOffset(owner.hitTarget.page) - owner.scrollX + owner.pageGap / 2,
									rect[1] - owner.scrollY + owner.pageGap / 2,
									rect[2] + owner.pageOffset(owner.hitTarget.page) - owner.scrollX + owner.pageGap / 2,
									rect[3] - owner.scrollY + owner.pageGap / 2);
							}
							else
							if( owner.document.c() && combo_count >= 0 )
							{
								float[] rect = new float[4];
								pv.getAnnotBounds(owner.annotIndex, rect);
								owner.annotListener.onComboOpen(pv.getComboSelection(owner.annotIndex), pv.getComboItems(owner.annotIndex),
									rect[0] + owner.pageOffset(owner.hitTarget.page) - owner.scrollX + owner.pageGap / 2,
									rect[1] - owner.scrollY + owner.pageGap / 2,
									rect[2] + owner.pageOffset(owner.hitTarget.page) - owner.scrollX + owner.pageGap / 2,
									rect[3] - owner.scrollY + owner.pageGap / 2);
							}
							else
							{
								// hasAction is true for a destination, any non-null target, a
								// reset action or a field name. If document.c() is false, the
								// action runs at once.
								int dest = pv.getAnnotDest(owner.annotIndex);
								String uri = pv.getAnnotUri(owner.annotIndex);
					
								String sound = pv.getAnnotSound(owner.annotIndex);
								String movie = pv.getAnnotMovie(owner.annotIndex);
								String rendition = pv.getAnnotRendition(owner.annotIndex);
								String remote_link = pv.getAnnotRemoteLink(owner.annotIndex);
								boolean reset_action = pv.isResetAction(owner.annotIndex);
								String field_name = pv.getFieldName(owner.annotIndex);
								if( owner.document.c() )
									owner.annotListener.onAnnotMenu(dest >= 0 || uri != null || 
											sound != null || movie != null || 
											rendition != null || remote_link != null ||
											reset_action || field_name != null, pv.getAnnotText(owner.annotIndex) != null);
								else
									owner.performAnnot();
							}
						}
						if (owner.callback != null) owner.callback.onRedraw();
						return true;
					}
				} else {
					// With no annotation under the tap, it is reported as a plain page tap.
					if (owner.callback != null) {
						owner.state = InteractionState.sta_none;
						owner.callback.onPageTap(e.getX(), e.getY());
						return true;
					}
				}
			} else {
				// A tap outside the visible pages clears hitTarget and is also reported as a page
				// tap.
				owner.hitTarget = null;
				if (owner.callback != null) {
					owner.state = InteractionState.sta_none;
					owner.callback.onPageTap(e.getX(), e.getY());
					return true;
				}
			}
		}
		else
		{
			owner.hitTarget = null;
			owner.state = InteractionState.sta_none;
		}
		return false;
	}
};
