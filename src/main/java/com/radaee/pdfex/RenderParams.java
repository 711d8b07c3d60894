package com.radaee.pdfex;

import android.graphics.Canvas;

public class RenderParams
{
	/**
	 * Canvas and view-space bounds of one drawn page, handed to onRenderInfo; canvas is filled in
	 * by the caller before use.
	 */
	public Canvas canvas;
	public float left;
	public float top;
	/**
	 * Copied fields only; the receiver may read them but nothing here writes them back.
	 */
	public float right;
	public float bottom;
	public float scale;
	public int pageIndex;
	public long timestamp;
	public boolean ready;
}
