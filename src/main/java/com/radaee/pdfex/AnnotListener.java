/*
 * Callbacks the gesture listeners fire when a tapped annotation needs an editor, combo list, menu,
 * redraw or refresh.
 */
package com.radaee.pdfex;

public interface AnnotListener
{
	public void invalidateView();
	public void onEditOpen(int type, String text, float fontSize, float left, float top, float right, float bottom);
	public void onComboOpen(int selected, String[] items, float left, float top, float right, float bottom);
	public void onAnnotMenu(boolean hasAction, boolean hasPopup);
	public void refreshAnnots();

}
