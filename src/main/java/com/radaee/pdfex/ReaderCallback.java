package com.radaee.pdfex;

/**
 * Host callbacks fired from the viewer and its handlers; every caller checks for null before use.
 */
public interface ReaderCallback
{

	public void onRedraw();
	public void onPageTap(float x, float y);
	public void onPageChanged(int page);
	public void onRenderInfo(RenderParams param);
	public void onOverlayDraw(DrawArea area);
	public void onStatusText(String text);
	public void onFieldEdit(String name, String value);
	public void onSelectionState(boolean text_selected);
	public void onMarkupAdded(int[] rects, String value);
	public void onEditStart();
	public void onUriOpen(String uri);
	public void onGotoNamed(String name);
	public void onFormChange(String page);
	public void onNoteSelected(String text);
}
