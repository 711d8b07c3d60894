/*
 * Events a reader view reports to its host: redraws, taps, page changes, selection, search
 * results, overlay drawing, and requests to open links, media or fields.
 */
package com.radaee.pdfex;

public interface ReaderCallback
{

	public void onRedraw();
	public void onPageTap(float x, float y);
	public void onPageChanged(int page);
	public void onRenderInfo(RenderParams param);
	public void onOverlayDraw(DrawArea area);
	public void onSelectEnd(String text);
	public void onFieldEdit(String name, String value);
	public void onFound(boolean found);
	public void onPlayMovie(int[] rect, String path);
	public void onSelectStart();
	public void onUriOpen(String uri);
	public void onOpenRemoteLink(String path);
	public void onPlaySound(String path);
	public void onOpenRendition(String path);
}
