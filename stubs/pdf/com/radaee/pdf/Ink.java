package com.radaee.pdf;

import java.util.ArrayList;
import java.util.Arrays;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Stand-in for the native PDF library's ink: strokes of points in view pixels, drawn as a preview
 * path; Page turns them into a PDFBox ink annotation. Its colour is Global.d.
 */
public class Ink
{
	final float width;
	final ArrayList<float[]> strokes = new ArrayList<float[]>();

	public Ink(float width)
	{
		this.width = width;
	}

	/** Starts a stroke. */
	public void a(float x, float y)
	{
		strokes.add(new float[] { x, y });
	}

	/** Extends the current stroke. */
	public void b(float x, float y)
	{
		int n = strokes.size() - 1;
		if (n < 0) return;
		float[] s = Arrays.copyOf(strokes.get(n), strokes.get(n).length + 2);
		s[s.length - 2] = x;
		s[s.length - 1] = y;
		strokes.set(n, s);
	}

	/** Ends the current stroke at x, y. */
	public void c(float x, float y)
	{
		b(x, y);
	}

	public void a(Canvas canvas)
	{
		Path path = new Path();
		for (float[] s : strokes)
		{
			path.moveTo(s[0], s[1]);
			for (int i = 2; i < s.length; i += 2)
				path.lineTo(s[i], s[i + 1]);
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(width);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setColor(Global.d);
		canvas.drawPath(path, paint);
	}

	/** Frees the strokes. */
	public void a()
	{
		strokes.clear();
	}
}
