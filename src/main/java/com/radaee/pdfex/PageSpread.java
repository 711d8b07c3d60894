/*
 * Places one or two PageView objects side by side in a spread box and maps drawing and hit testing
 * onto them. configure must run first to store the page index and scale and to size the box.
 * createPages then builds the views that the drawing, selection and wait methods use. Every page
 * size is a doc.b or doc.c value times scale, truncated to int.
 */
package com.radaee.pdfex;

import com.radaee.pdf.Document;

public class PageSpread
{
	protected PageView firstPage = null;
	protected PageView secondPage = null;
	
	protected int spreadWidth = 0;
	protected int spreadHeight = 0;
	protected int pageCount = 0;
	protected int pageIndex = 0;
	protected float scale = 0;
	
	protected PageSpread()
	{
		
	}
	
	/**
	 * Returns the smaller of two ratios so that both limits hold: padded width over doc.b (summed
	 * over both pages in a spread) and padded height over doc.c (the larger of the two). Width
	 * 1000, height 720, padding 20, doc.b 490 and doc.c 700 give 980/490 = 2 and 700/700 = 1, so
	 * the result is 1. A spread also reads pageIndex + 1, so that page must exist.
	 */
	protected static float fitScale(Document doc, int pageIndex, int width, int height, boolean singlePage, int padding)
	{
		width -= padding;
		height -= padding;
		float z;
		if (singlePage)
		{
			float pw = doc.b(pageIndex);
			float ph = doc.c(pageIndex);
			z = width / pw;
			if (z > height / ph)
				z = height / ph;
		}
		else
		{
			float pw = doc.b(pageIndex) + doc.b(pageIndex + 1);
			float ph = doc.c(pageIndex);
			float ph1 = doc.c(pageIndex + 1);
			if (ph < ph1)
				ph = ph1;
			z = width / pw;
			if (z > height / ph)
				z = height / ph;
		}
		return z;
	}

	/**
	 * Decides by x only. Anything left of the first page's right edge, including the margin before
	 * the centred pair, belongs to the first page, and y is ignored.
	 */
	protected PageView pageAt(float x, float y)
	{
		if (firstPage == null) return null;
		if (secondPage == null) return firstPage;
		int width = firstPage.width + secondPage.width;
		int pos = (spreadWidth - width) >> 1;
		if (x < pos + firstPage.width)
			return firstPage;
		else
			return secondPage;
	}

	protected DrawArea drawSelection(Document doc, int dstBmp, int ofsx, int ofsy)
	{
		// The second page is tried only when the first returns no area, so at most one area comes
		// back.
		DrawArea da = firstPage.drawSelection(dstBmp, getSpreadX(doc) + ofsx, getFirstPageTop(doc) + ofsy);
		if (da == null && pageCount > 1)
			da = secondPage.drawSelection(dstBmp, getSecondPageLeft(doc) + ofsx, getSecondPageTop(doc) + ofsy);
		return da;
	}

	protected void clear()
	{
		firstPage = null;
		secondPage = null;
	}

	protected void layoutInto(int ofsx, int ofsy, int dstBmp, RenderParams[] rcs, int start)
	{
		int width = firstPage.width;
		if (secondPage != null)
			width += secondPage.width;
		// Left edge of the centred pair: a spread 1000 wide with pages 300 and 400 wide gives
		// (1000 - 700) >> 1 = 150, and the second page then starts at 450. Each page is centred
		// vertically on its own height.
		int totalx = (spreadWidth - width) >> 1;
		int totaly = (spreadHeight - firstPage.height) >> 1;
		totaly += ofsy;
		firstPage.drawToBitmap(dstBmp, totalx + ofsx, totaly);
		// rcs needs room for one entry per page, counting from start.
		rcs[start] = new RenderParams();
		rcs[start].left = totalx + ofsx;
		rcs[start].top = totaly;
		rcs[start].right = rcs[start].left + firstPage.width;
		rcs[start].bottom = rcs[start].top + firstPage.height;
		rcs[start].ready = !firstPage.isRendering(); 
		rcs[start].timestamp = firstPage.renderTime;
		rcs[start].scale = scale;
		rcs[start++].pageIndex = pageIndex;
		if (secondPage != null)
		{
			totaly = (spreadHeight - secondPage.height) >> 1;
			totaly += ofsy;
			secondPage.drawToBitmap(dstBmp, totalx + firstPage.width + ofsx, totaly);
			rcs[start] = new RenderParams();
			rcs[start].left = totalx + firstPage.width + ofsx;
			rcs[start].top = totaly;
			rcs[start].right = rcs[start].left + secondPage.width;
			rcs[start].bottom = rcs[start].top + secondPage.height;
			rcs[start].ready = !secondPage.isRendering();
			rcs[start].timestamp = secondPage.renderTime;
			rcs[start].scale = scale;
			rcs[start].pageIndex = pageIndex + 1;
		}
	}

	protected void createPages(Document doc)
	{
		int pw = (int)(doc.b(pageIndex) * scale);
		int ph = (int)(doc.c(pageIndex) * scale);
		firstPage = new PageView(doc, pageIndex, scale, pw, ph);
		if (pageCount == 2)
		{
			pw = (int)(doc.b(pageIndex + 1) * scale);
			ph = (int)(doc.c(pageIndex + 1) * scale);
			secondPage = new PageView(doc, pageIndex + 1, scale, pw, ph);
		}
	}

	/**
	 * Each side of the box is the larger of the given size and the scaled content plus padding.
	 * For example, doc.b values 300 and 400 at scale 1, with padding 20 and width 600, need 720,
	 * so spreadWidth becomes 720.
	 */
	protected void configure(Document doc, int page, float scale, int width, int height, boolean isSinglePage, int padding)
	{
		pageIndex = page;
		this.scale = scale;
		int w, h;
		if (isSinglePage)
		{
			w = (int)(doc.b(page) * scale);
			h = (int)(doc.c(page) * scale);
			if (w + padding > width)
				spreadWidth = w + padding;
			else
				spreadWidth = width;
			if (h + padding > height)
				spreadHeight = h + padding;
			else
				spreadHeight = height;
			pageCount = 1;
		}
		else
		{
			w = (int)(doc.b(page) * scale) + (int)(doc.b(page + 1) * scale);
			int h1 = (int)(doc.c(page) * scale);
			int h2 = (int)(doc.c(page + 1) * scale);
			h = h1;
			if (h1 < h2)
				h = h2;
			if (w + padding > width)
				spreadWidth = w + padding;
			else
				spreadWidth = width;
			if (h + padding > height)
				spreadHeight = h + padding;
			else
				spreadHeight = height;
			pageCount = 2;
		}
	}

	/**
	 * Converts an offset measured from the second page into one measured from the first page by
	 * adding the first page width.
	 */
	protected void adjustPosition(Document doc, PagePosition pp)
	{
		// Offsets on the first page, or on pages outside this spread, are left as they are.
		if (pp.page != pageIndex)
		{
			if (pp.page == pageIndex + 1 && pageCount == 2)
			{
				int width = (int)(doc.b(pageIndex) * scale);
				pp.offsetX += width;
			}
		}
	}

	protected int getFirstPageX(Document doc)
	{
		int width = (int)(doc.b(pageIndex) * scale);
		if (pageCount > 1)
			width += (int)(doc.b(pageIndex + 1) * scale);
		return (spreadWidth - width) >> 1;
	}

	protected boolean isRendering()
	{
		return firstPage != null && (firstPage.isRendering() || secondPage != null && secondPage.isRendering());
	}

	/**
	 * Centres the taller page, whereas getFirstPageTop uses the first page's own height.
	 */
	protected int getFirstPageY(Document doc)
	{
		int height = (int)(doc.c(pageIndex) * scale);
		if (pageCount > 1 && height < (int)(doc.c(pageIndex + 1) * scale))
			height = (int)(doc.c(pageIndex + 1) * scale);
		return (spreadHeight - height) >> 1;
	}

	/**
	 * Both waits use the views from createPages, which must have run first.
	 */
	protected void waitReady()
	{
		firstPage.waitReady();
		if (pageCount > 1)
			secondPage.waitReady();
	}
	
	protected int getSpreadX(Document doc)
	{
		return getFirstPageX(doc);
	}
	
	protected int getFirstPageTop(Document doc)
	{
		int height = (int)(doc.c(pageIndex) * scale);
		return (spreadHeight - height) >> 1;
	}
	
	protected int getSecondPageLeft(Document doc)
	{
		int width = (int)(doc.b(pageIndex) * scale);
		if (pageCount > 1)
			width += (int)(doc.b(pageIndex + 1) * scale);
		return ((spreadWidth - width) >> 1) + (int)(doc.b( pageIndex ) * scale);
	}
	
	protected int getSecondPageTop(Document doc)
	{
		int height = (int)(doc.c(pageIndex + 1) * scale);
		return (spreadHeight - height) >> 1;
	}
	
	protected void clearSelections()
	{
		firstPage.clearSelection();
		if ( pageCount > 1 )
			secondPage.clearSelection();
	}
	
}
