package com.radaee.pdf;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import android.graphics.Bitmap;

/**
 * Stand-in for the native PDF library's global settings and pixel helpers (PDFBox has none).
 * Pixel buffers ("dibs" and locked bitmaps) are ARGB int arrays behind int handles; find
 * results use the same handle registry. Handles are never 0.
 */
public class Global
{
	/** Base ink width, px at zoom 1. */
	public static float c = 2f;
	/** Rectangle and ink annotation colour, ARGB. */
	public static int d = 0x800000FF;
	/** Selection and search highlight colour, translucent ARGB. */
	public static int e = 0x400000FF;
	/** Max zoom as a multiple of the fit zoom. */
	public static float g = 3f;
	/** Double-tap zoom step. */
	public static float h = 1f;
	/** Fling distance factor. */
	public static float i = 1f;
	/** Share of the remaining scroll per tick. */
	public static float j = 0.2f;
	/** Night mode: the views invert their composed bitmap. */
	public static boolean m = false;
	/** Cache folder, existing and writable, no trailing '/'. */
	public static String n = new File(System.getProperty("java.io.tmpdir")).getPath();
	/** Time renders. */
	public static boolean o = false;

	static final class Dib
	{
		int w, h;
		int[] px;
	}

	private static final HashMap<Integer, Object> handles = new HashMap<Integer, Object>();
	private static int last = 0;

	static synchronized int put(Object o)
	{
		do last++; while (last == 0 || handles.containsKey(last));
		handles.put(last, o);
		return last;
	}

	static synchronized Object get(int h)
	{
		return handles.get(h);
	}

	static synchronized void free(int h)
	{
		handles.remove(h);
	}

	static Dib dib(int h)
	{
		Object o = get(h);
		return o instanceof Dib ? (Dib)o : null;
	}

	/** A w x h buffer, white; dib 0 makes a new one, else that one is resized. */
	public static int dibGet(int dib, int w, int h)
	{
		Dib d = dib(dib);
		if (d == null) dib = put(d = new Dib());
		if (d.px == null || d.w != w || d.h != h)
		{
			d.px = new int[Math.max(w, 0) * Math.max(h, 0)];
			Arrays.fill(d.px, 0xFFFFFFFF);
			d.w = Math.max(w, 0);
			d.h = Math.max(h, 0);
		}
		return dib;
	}

	public static void dibFree(int dib)
	{
		free(dib);
	}

	/** A buffer holding a copy of the bitmap's pixels, until unlockBitmap. */
	public static int lockBitmap(Bitmap bmp)
	{
		Dib d = new Dib();
		d.w = bmp.getWidth();
		d.h = bmp.getHeight();
		d.px = new int[d.w * d.h];
		bmp.getPixels(d.px, 0, d.w, 0, 0, d.w, d.h);
		return put(d);
	}

	/** Writes the buffer back into the bitmap and frees the handle. */
	public static void unlockBitmap(Bitmap bmp, int h)
	{
		Dib d = dib(h);
		free(h);
		if (d != null) bmp.setPixels(d.px, 0, d.w, 0, 0, d.w, d.h);
	}

	/** Inverts RGB, keeps alpha. */
	public static void invertBmp(int h)
	{
		Dib d = dib(h);
		if (d == null) return;
		for (int k = 0; k < d.px.length; k++)
			d.px[k] ^= 0x00FFFFFF;
	}

	/** Mode 1 fills with color, mode 0 blends it by its alpha; clipped to the buffer. */
	public static void drawRect(int h, int color, int x, int y, int w, int hgt, int mode)
	{
		Dib d = dib(h);
		if (d == null) return;
		int x1 = Math.max(x, 0), y1 = Math.max(y, 0), x2 = Math.min(x + w, d.w), y2 = Math.min(y + hgt, d.h);
		int a = color >>> 24;
		for (int yy = y1; yy < y2; yy++)
			for (int k = yy * d.w + x1, end = yy * d.w + x2; k < end; k++)
			{
				if (mode == 1)
				{
					d.px[k] = color;
					continue;
				}
				int p = d.px[k], r = 0xFF000000 & p;
				for (int s = 0; s < 24; s += 8)
					r |= ((((color >> s) & 0xFF) * a + ((p >> s) & 0xFF) * (255 - a)) / 255) << s;
				d.px[k] = r;
			}
	}

	/** Copies a dib into a locked buffer at x, y, clipped. */
	public static void drawToBmp(int h, int dib, int x, int y)
	{
		Dib dst = dib(h), src = dib(dib);
		if (dst == null || src == null) return;
		int x1 = Math.max(x, 0), x2 = Math.min(x + src.w, dst.w);
		if (x1 >= x2) return;
		for (int yy = Math.max(y, 0); yy < Math.min(y + src.h, dst.h); yy++)
			System.arraycopy(src.px, (yy - y) * src.w + x1 - x, dst.px, yy * dst.w + x1, x2 - x1);
	}

	/**
	 * Plain page-curl picture: left of x from dib1, right of x from dib2 (swapped when dir < 0),
	 * written into dst.
	 */
	public static void drawScroll(Bitmap dst, int dib1, int dib2, int x, int y, int dir)
	{
		int h = lockBitmap(dst);
		Dib d = dib(h), right = dib(dir < 0 ? dib1 : dib2);
		drawToBmp(h, dir < 0 ? dib2 : dib1, 0, 0);
		if (right != null)
			for (int yy = 0; yy < Math.min(d.h, right.h); yy++)
				for (int xx = Math.max(x, 0); xx < Math.min(d.w, right.w); xx++)
					d.px[yy * d.w + xx] = right.px[yy * right.w + xx];
		unlockBitmap(dst, h);
	}

	/** Device point to PDF point. */
	public static void a(Matrix m, float[] dev, float[] pdf)
	{
		pdf[0] = (dev[0] - m.x0) / m.sx;
		pdf[1] = (dev[1] - m.y0) / m.sy;
	}

	/** PDF rect [left, bottom, right, top] to device rect [left, top, right, bottom]. */
	public static void b(Matrix m, float[] pdf, float[] dev)
	{
		sort(m.sx * pdf[0] + m.x0, m.sy * pdf[1] + m.y0, m.sx * pdf[2] + m.x0, m.sy * pdf[3] + m.y0, dev);
	}

	/** Device rect [left, top, right, bottom] to PDF rect [left, bottom, right, top]. */
	public static void c(Matrix m, float[] dev, float[] pdf)
	{
		sort((dev[0] - m.x0) / m.sx, (dev[1] - m.y0) / m.sy, (dev[2] - m.x0) / m.sx, (dev[3] - m.y0) / m.sy, pdf);
	}

	private static void sort(float x1, float y1, float x2, float y2, float[] r)
	{
		r[0] = Math.min(x1, x2);
		r[1] = Math.min(y1, y2);
		r[2] = Math.max(x1, x2);
		r[3] = Math.max(y1, y2);
	}
}
