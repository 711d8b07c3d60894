package com.radaee.pdfex;

public interface AnnotListener
{
	/**
	 * Called after an annotation action so the host repaints.
	 */
	public void invalidateView();
	/**
	 * Gives screen coordinates already shifted by the hit or page offset.
	 */
	public void addTextAnnot(int count, String text, float width, float left, float top, float right, float bottom);
	public void addQuadAnnot(int count, String[] lines, float left, float top, float right, float bottom);
	public void onAnnotMenu(boolean has_layers, boolean has_comments);
	public void refreshAnnots();

}
