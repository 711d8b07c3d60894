package com.radaee.pdf;

/**
 * Stand-in for the native PDF library's page-to-device matrix (PDFBox has no such object):
 * device x = sx * x + x0, device y = sy * y + y0, with page y growing upward.
 */
public class Matrix
{
	final float sx, sy, x0, y0;

	public Matrix(float sx, float sy, float x0, float y0)
	{
		this.sx = sx;
		this.sy = sy;
		this.x0 = x0;
		this.y0 = y0;
	}

	/** Frees the matrix; it holds no native memory here. */
	public void a()
	{
	}
}
