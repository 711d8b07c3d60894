/*
 * Wraps one document page for display. It holds the page, a Matrix built from the zoom, and a
 * bitmap handle from Global.dibGet, and it forwards annotation and form calls to the page behind a
 * null check, so a view whose construction stopped early answers -1, null or false. RenderHandler
 * calls renderPage, loadText, flushBitmap, close and release on the render thread, while
 * cancelRender and waitReady poll page.c() every 10 ms under this object's lock. A selection is
 * kept as start and end indexes, which the drawing and text methods read.
 */
package com.radaee.pdfex;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Ink;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;

import java.util.Date;

public class PageView
{
	protected Page page = null;
	protected float zoom = 1.0f;
	protected Matrix matrix = null;
	/**
	 * Volatile so that waitBitmapFree, polling on another thread, sees close or release set it to
	 * 0.
	 */
	protected volatile int bitmap = 0;
	protected int width = 0;
	protected int height = 0;
	
	/**
	 * Only loadText sets this, and close or release reset it; setSelectionRange, drawSelection and
	 * getSelectedText do nothing until it is true.
	 */
	private boolean textReady = false;
	/**
	 * -1 means no selection. selectRange stores values packed as (i << 20) | j from findCharAt,
	 * which getSelectedTextRange and drawSelectionRange unpack.
	 */
	private int selStart = -1;
	private int selEnd = -1;
	
	/**
	 * cancelRender sets this while it waits, and renderPage or cancelRender clears it, so a
	 * cancelled render skips its page.a() call.
	 */
	private volatile boolean cancelRequested = false;
	public long renderTime = 0;
	
	/**
	 * Returns early, leaving page null and bitmap 0, when doc.c times z is not positive or doc.a
	 * yields null.
	 */
	protected PageView(Document doc, int pg, float z, int w, int h)
	{
		float ph = doc.c(pg) * z;
		if ( ph <= 0 ) return;
		zoom = z;
		page = doc.a(pg);
		if ( page == null ) return;
		matrix = new Matrix(z, -z, 0, ph);
		bitmap = Global.dibGet(0, w, h);
		width = w;
		height = h;
	}
	
	protected PageView(Document doc, int pg, float z, int w)
	{
		float ph = doc.c(pg) * z;
		if ( ph <= 0 ) return;
		zoom = z;
		page = doc.a(pg);
		if ( page == null ) return;
		matrix = new Matrix(z, -z, 0, ph);
		// the bitmap height follows the page content laid out in the width less a 10 pixel margin on each side
		int h = (int)page.b(w - 20, z) + 20;
		bitmap = Global.dibGet(0, w, h);
		width = w;
		height = h;
	}
	
	private int findCharAt(float x, float y)
	{
		int max_word = page.e();
		if ( max_word <= 0 ) return -1;
		// Removes the 10 pixel margin that drawPage and drawSelectionRange also use, then scans
		// every character box for the nearest one. The result is -1 with no groups, or 0 when
		// every group is empty.
		x -= 10;
		y -= 10;
		int first_index = 0;
		float first_dist = 100000000;
		float[] rc = new float[4];
		for(int i = 0; i < max_word; i++)
		{
			int max_char = page.x(i);
			for(int j = 0; j < max_char; j++)
			{
				page.a(i, j, rc);
				float centx = 0;
				float centy = 0;
				if ( x < rc[0] ) centx = rc[0] - x;
				else if ( x > rc[2] ) centx = x - rc[2];
				if ( y < rc[1] ) centy += rc[1] - y;
				else if ( y > rc[3] ) centy += y - rc[3];
				// The distance is the mean of the horizontal and vertical gaps outside the box,
				// and it is 0 inside the box. For box [20, 30, 40, 50] and a point at 15, 65
				// before the margin, the gaps are 15 and 5, so dist is 10.
				float dist = (centx + centy) / 2;
				if ( first_dist > dist )
				{
					first_dist = dist;
					// i = 2 and j = 3 pack to 2097155; j must stay below 2^20 to keep clear of i's
					// bits. A zero distance returns at once, and ties keep the earlier character.
					first_index = (i << 20) | j;
					if ( dist == 0 ) return first_index;
				}
			}
		}
		return first_index;
	}

	protected int hitTest(float x, float y)
	{
		int ret = 0;
		if ( page != null )
		{
			float[] xy = new float[2];
			float[] _xy = new float[2];
			xy[0] = x;
			xy[1] = y;
			Global.a(matrix, xy, _xy);
			ret = page.a(_xy[0], _xy[1]);
		}
		return ret;
	}
	
	protected int getAnnotDest(int annot_id) {
		if(page == null)
			return -1;
		return page.d(annot_id);
	}

	protected void drawPage() {
		page.a(bitmap, 10.0f, 10.0f);
	}

	protected void drawToBitmap(int dst, int x, int y) {
		Global.drawToBmp(dst, bitmap, x, y);
	}

	protected void getAnnotBounds(int annot_id, float[] bbx) {
		if(page != null) {
			float[] rcpdf = new float[4];
			page.b(annot_id, rcpdf);
			Global.b(matrix, rcpdf, bbx);
		}
	}

	protected void setSelectionRange(float[] start_xy, float[] end_xy) {
		if (!textReady)
			return;
		float[] xypdfstm = new float[2];
		float[] xypdfetm = new float[2];
		Global.a(matrix, start_xy, xypdfstm);
		Global.a(matrix, end_xy, xypdfetm);
		selStart = page.a(xypdfstm);
		selEnd = page.a(xypdfetm);
		// Ordered so that selStart never exceeds selEnd, whichever way the drag went.
		if (selStart > selEnd)
		{
		    int temp = selStart;
		    selStart = selEnd;
		    selEnd = temp;
		}
		selStart = page.b(selStart, -1);
		selEnd = page.b(selEnd, 1);
	}

	protected boolean addAnnotAt(float[] rect, float lineWidth) {
		if(page == null)
			return false;
		return page.a(matrix, rect, lineWidth, Global.d);
	}

	protected boolean setEditText(int annot_id, String text) {
		if(page == null)
			return false;
		return page.a(annot_id, text);
	}

	protected boolean setCheckValue(int annot_id, boolean check) {
		if(page == null)
			return false;
		return page.a(annot_id, check);
	}

	protected boolean saveAnnotMovie(int annot_id, int[] rect, String path) {
		if(page == null)
			return false;
		return page.a(annot_id, rect, path);
	}

	protected boolean addInkAnnot(Ink ink, float dx, float dy) {
		if(page == null)
			return false;
		return page.a(matrix, ink, dx, dy);
	}

	protected DrawArea drawSelection(int dstBmp, int ofsx, int ofsy) {
		// Returns null when either end is unset or text is not loaded, which lets
		// PageSpread.drawSelection fall through to the second page.
		if(selStart >= 0 && selEnd >= 0 && textReady) {
			float[] crc = new float[4];
			float[] nrc = new float[4];
			float[] rc = new float[4];
			page.a(selStart, crc);
			nrc[0] = crc[0]; nrc[1] = crc[1]; nrc[2] = crc[2]; nrc[3] = crc[3];
			for(int i = selStart + 1; i <= selEnd; i++) {
				page.a(i, crc);
				// Boxes merge into one run when they share top and bottom and overlap once each
				// side is widened by half the box height. With height 12, a run ending at 100
				// takes in a box that starts before 106. Any other box draws the run so far and
				// starts a new one, and the last run is drawn after the loop.
				float w = (crc[3] - crc[1]) / 2;
				if(nrc[1] == crc[1] && nrc[3] == crc[3] && nrc[2] + w > crc[0] && nrc[0] - w < crc[2]) {
					if(nrc[0] > crc[0]) nrc[0] = crc[0];
					if(nrc[2] < crc[2]) nrc[2] = crc[2];
				} else  {
					Global.b(matrix, nrc, rc);
					Global.drawRect(dstBmp, Global.e, (int)(ofsx + rc[0]), (int)(ofsy +rc[1]), (int)(rc[2] - rc[0]), (int)(rc[3] - rc[1]), 0);
					nrc[0] = crc[0]; nrc[1] = crc[1]; nrc[2] = crc[2]; nrc[3] = crc[3];
				}
			}
			Global.b(matrix, nrc, rc);
			Global.drawRect(dstBmp, Global.e, (int)(ofsx + rc[0]), (int)(ofsy +rc[1]), (int)(rc[2] - rc[0]), (int)(rc[3] - rc[1]), 0);
			
			// The returned area runs from the top-left of the first character's box to the
			// bottom-right of the last, with both passed through Global.b and shifted by the
			// offsets.
			DrawArea da = new DrawArea();
			page.a(selStart, crc);
			Global.b(matrix, crc, rc);
			da.left = ofsx + rc[0];
			da.top = ofsy + rc[1];
			page.a(selEnd, crc);
			Global.b(matrix, crc, rc);
			da.right = ofsx + rc[2];
			da.bottom = ofsy + rc[3];
			return da;
		}
		else
			return null;
	}

	protected String getAnnotUri(int annot_id) {
		if(page == null)
			return null;
		return page.g(annot_id);
	}

	protected void releaseBitmap() {
		if (page != null)
			page.a(bitmap);
	}

	protected void setAnnotRect(int annot_id, float[] bbx) {
		if(page != null) {
			float[] rcpdf = new float[4];
			Global.c(matrix, bbx, rcpdf);
			page.c(annot_id, rcpdf);
		}
	}

	protected void selectRange(float[] start_xy, float[] end_xy) {
        selStart = findCharAt(start_xy[0], start_xy[1]);
        selEnd = findCharAt(end_xy[0], end_xy[1]);
        if (selStart > selEnd)
        {
            int temp = selStart;
            selStart = selEnd;
            selEnd = temp;
        }
	}

	protected boolean setComboItem(int annot_id, String text) {
		if(page == null)
			return false;
		return page.b(annot_id, text);
	}

	protected void renderPage() {
		if (page != null)
		{
			// Both branches do the same work; this one also stores the elapsed milliseconds in
			// renderTime, which layoutInto copies into RenderParams.timestamp.
			if (Global.o)
			{
				long start = new Date(System.currentTimeMillis()).getTime();
				page.a(bitmap, matrix);
				if (!page.c())
				{
					// A pending cancel is consumed here instead of calling page.a(), which also
					// ends the wait loop in cancelRender.
					if (!cancelRequested)
						page.a();
					else
						cancelRequested = false;
				}
				long end = new Date(System.currentTimeMillis()).getTime();
				renderTime = end - start;
			}
			else
			{
				page.a(bitmap, matrix);
				if (!page.c())
				{
					if (!cancelRequested)
						page.a();
					else
						cancelRequested = false;
				}
			}
		}
	}

	protected String getAnnotRemoteLink(int annot_id) {
		if(page == null)
			return null;
		return page.h(annot_id);
	}

	protected boolean saveAnnotRemoteLink(int annot_id, String path) {
		if(page == null)
			return false;
		return page.c(annot_id, path);
	}

	protected boolean getAnnotRect(int annot_id, float[] bbx) {
		if(page == null)
			return false;
		boolean ret = false;
		float[] rcpdf = new float[4];
		ret = page.d(annot_id, rcpdf);
		if(ret)
			Global.b(matrix, rcpdf, bbx);
		return ret;
	}

	/**
	 * Polls every 10 ms while page.c() is false; any exception ends the wait without a report.
	 */
	protected synchronized void waitReady() {
		if (page != null)
		{
			try
			{
				while (!page.c()) wait(10);
			}
			catch (Exception e)
			{
				
			}
		}
	}

	protected String getAnnotSound(int annot_id) 
	{
		if(page == null)
			return null;
		return page.i(annot_id);
	}

	protected boolean saveAnnotSound(int annot_id, String path) 
	{
		if(page == null)
			return false;
		return page.d(annot_id, path);
	}

	protected synchronized void cancelRender() 
	{
		if (page != null)
		{
			if (!page.c())
			{
				try
				{
					page.b();
					cancelRequested = true;
					while (!page.c() && cancelRequested) wait(10);
					cancelRequested = false;
				}
				catch (Exception e)
				{
					
				}
			}
			page.a(bitmap);
		}
	}

	protected String getAnnotMovie(int annot_id) 
	{
		if(page == null)
			return null;
		return page.j(annot_id);
	}

	protected boolean saveAnnotRendition(int annot_id, String path) 
	{
		if(page == null)
			return false;
		return page.e(annot_id, path);
	}

	protected void requestStop() 
	{
		if (page != null) page.b();
	}

	protected String getAnnotRendition(int annot_id) 
	{
		if(page == null)
			return null;
		return page.k(annot_id);
	}

	protected boolean isRendering() 
	{
		return page != null && !page.c();
	}

	protected String getAnnotText(int annot_id) 
	{
		if(page == null)
			return null;
		return page.e(annot_id);
	}

	protected String getAnnotSubject(int annot_id) 
	{
		if(page == null)
			return null;
		return page.f(annot_id);
	}
	
	/**
	 * Unlike release, this also calls page.a() before freeing. Once page is null both do nothing,
	 * so a second call has no effect.
	 */
	protected void close() {
		if (page != null)
		{
			if(page != null)
				page.a();
			if (matrix != null )
				matrix.a();
			if(bitmap != 0)
				Global.dibFree(bitmap);
			page = null;
			matrix = null;
			bitmap = 0;
			textReady = false;
			selStart = selEnd = -1;
		}
	}
	
	/**
	 * page.d() runs only once; later calls return at once until close or release clears textReady.
	 */
	protected void loadText() {
		if(!textReady) {
			page.d();
			textReady = true;
		}
	}

	protected int getCheckStatus(int annot_id) {
		if(page == null)
			return -1;
		return page.q(annot_id);
	}

	protected boolean isTextReady() {
		return textReady;
	}


	protected boolean setRadio(int annot_id) {
		if(page == null)
			return false;
		return page.r(annot_id);
	}

	protected String getSelectedText() {
		if(selStart >= 0 && selEnd >= 0 && textReady) {
			return page.a(selStart, selEnd + 1);
		}
		return null;
	}

	protected int getComboSelection(int annot_id) {
		if(page == null)
			return -1;
		return page.p(annot_id);
	}

	protected void clearSelection() {
		selEnd = -1;
		selStart = -1;
	}

	protected int getComboItemCount(int annot_id) {
		if(page == null)
			return -1;
		return page.o(annot_id);
	}

	protected void flushBitmap() {
		if(page != null) {
			page.b(bitmap, matrix);
			page.a();
		}
	}

	protected String[] getComboItems(int annot_id) {
		if(page == null)
			return null;
		int count = page.o(annot_id);
		String[] strs = new String[count];
		int i;
		for(i = 0; i < count; i++)
			strs[i] = page.d(annot_id, i);
		return strs;
	}

	protected void release() {
		if (page != null)
		{
			if (matrix != null )
				matrix.a();
			if(bitmap != 0)
				Global.dibFree(bitmap);
			page = null;
			matrix = null;
			bitmap = 0;
			textReady = false;
			selStart = selEnd = -1;
		}
	}

	protected int getEditType(int annot_id) {
		if(page == null)
			return -1;
		return page.l(annot_id);
	}

	protected float getEditFontSize(int annot_id) {
		if(page == null)
			return 0;
		// Scaled by this view's zoom; 0 without a page.
		return page.m(annot_id) * zoom;
	}

	/**
	 * Returns only after close or release has set bitmap to 0.
	 */
	protected synchronized void waitBitmapFree() {
		try
		{
			while (bitmap != 0) wait(10);
		}
		catch (Exception e)
		{
			
		}
	}

	protected String getSelectedTextRange() {
		if(selStart >= 0 && selEnd >= 0) {
			int ps = selStart >> 20;
			int ch_s = selStart & 0x0FFFFF;
			int pe = selEnd >> 20;
			int ch_e = selEnd & 0x0FFFFF;
			return page.a(ps, ch_s, pe, ch_e);
		}
		return null;
	}

	protected String getEditText(int annot_id) {
		if(page == null)
			return null;
		return page.n(annot_id);
	}
	
	protected String getFieldName(int annot_id) {
		if(page == null)
			return null;
		return page.u(annot_id);
	}
	
	protected String getFieldValue(int annot_id) {
		if(page == null)
			return null;
		return page.v(annot_id);
	}

	protected boolean isResetAction(int annot_id) {
		if(page == null)
			return false;
		return page.s(annot_id);
	}

	protected boolean doResetAction(int annot_id) {
		if(page == null)
			return false;
		return page.t(annot_id);
	}

	protected boolean removeAnnot(int annot_id) {
		if(page == null)
			return false;
		return page.w(annot_id);
	}

	protected boolean highlightSelection(int type) {
		// Needs two distinct indexes; the selection is cleared after the call, whatever it
		// returns.
		if(page == null || selStart >= selEnd)
			return false;
		boolean ret = page.a(selStart, selEnd, type);
		selStart = -1;
		selEnd = -1;
		return ret;
	}

	protected DrawArea drawSelectionRange(int dstBmp, int ofsy) {
		if(selStart >= 0 && selEnd >= 0) {
			float[] crc = new float[4];
			float[] rc = new float[4];
			int start_pg = selStart >> 20;
			int start_ch = selStart & 0x0FFFFF;
			int end_pg = selEnd >> 20;
			int end_ch = selEnd & 0x0FFFFF;
			boolean bFirst = true;
			while(start_pg <= end_pg) {
				// Walks the groups from the start group to the end group. It takes characters up
				// to the last one in each group, except the final group, where it stops at the end
				// character. Boxes merge into runs as in drawSelection and are drawn shifted by
				// the 10 pixel margin plus ofsy.
				int end = start_pg == end_pg ? end_ch : page.x(start_pg) - 1;
				if(bFirst) {
					page.a(start_pg, start_ch, crc);
					rc[0] = crc[0]; rc[1] = crc[1]; rc[2] = crc[2]; rc[3] = crc[3];
					start_ch++;
					bFirst = false;
				}
				while(start_ch <= end) {
					page.a(start_pg, start_ch, crc);
					start_ch++;
					float w = (crc[3] - crc[1]) / 2;
					if(rc[1] == crc[1] && rc[3] == crc[3] && rc[2] + w > crc[0] && rc[0] - w < crc[2]) {
						if(rc[0] > crc[0]) rc[0] = crc[0];
						if(rc[2] < crc[2]) rc[2] = crc[2];
					} else  {
						Global.drawRect(dstBmp, Global.e, (int)(10 + rc[0]), (int)(10 + ofsy + rc[1]), (int)(rc[2] - rc[0]), (int)(rc[3] - rc[1]), 0);
						rc[0] = crc[0]; rc[1] = crc[1]; rc[2] = crc[2]; rc[3] = crc[3];
					}
				}
				start_pg++;
				start_ch = 0;
			}
			Global.drawRect(dstBmp, Global.e, (int)(10 + rc[0]), (int)(10 + ofsy + rc[1]), (int)(rc[2] - rc[0]), (int)(rc[3] - rc[1]), 0);

			DrawArea da = new DrawArea();
			start_pg = selStart >> 20;
			start_ch = selStart & 0x0FFFFF;
			end_pg = selEnd >> 20;
			end_ch = selEnd & 0x0FFFFF;
			page.a(start_pg, start_ch, rc);
			da.left = 10 + rc[0];
			da.top = 10 + ofsy + rc[1];
			page.a(end_pg, end_ch, rc);
			da.right = 10 + rc[2];
			da.bottom = 10 + ofsy + rc[3];
			return da;
		}
		return null;
	}
}
