/*
 * Canvas and view bounds of the selection overlay passed to onOverlayDraw.
 */
package com.radaee.pdfex;

import android.graphics.Canvas;

public class DrawArea
{
	public Canvas canvas;
	public float left;
	public float top;
	public float right;
	public float bottom;
}
