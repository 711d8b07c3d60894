package com.radaee.pdf;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Stand-in for the native PDF library's document, handing the work to PDFBox. The object itself
 * is the lock for every PDFBox call on the document (PDFBox is not thread-safe).
 */
public class Document
{
	PDDocument doc;
	PDFRenderer renderer;
	private volatile float[][] sizes = new float[0][];

	public Document()
	{
	}

	/** Opens the PDF file at path; false when it cannot be read. */
	public synchronized boolean open(String path)
	{
		close();
		try
		{
			doc = Loader.loadPDF(new File(path));
			renderer = new PDFRenderer(doc);
			sizes = new float[doc.getNumberOfPages()][];
			for (int k = 0; k < sizes.length; k++)
			{
				PDRectangle r = doc.getPage(k).getCropBox();
				boolean turn = doc.getPage(k).getRotation() % 180 != 0;
				sizes[k] = new float[] { turn ? r.getHeight() : r.getWidth(), turn ? r.getWidth() : r.getHeight() };
			}
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public synchronized void close()
	{
		try
		{
			if (doc != null) doc.close();
		}
		catch (IOException e)
		{
		}
		doc = null;
		renderer = null;
		sizes = new float[0][];
	}

	/** A new Page per call, null when out of range. */
	public Page a(int pageno)
	{
		return pageno >= 0 && pageno < b() ? new Page(this, pageno) : null;
	}

	/** Page count. */
	public int b()
	{
		return sizes.length;
	}

	/** Page width in points, as displayed (crop box, rotation applied). */
	public float b(int pageno)
	{
		return pageno >= 0 && pageno < sizes.length ? sizes[pageno][0] : 0;
	}

	/** Page height in points, as displayed. */
	public float c(int pageno)
	{
		return pageno >= 0 && pageno < sizes.length ? sizes[pageno][1] : 0;
	}

	/** Annotations and forms may be edited: opened and not encrypted. */
	public synchronized boolean c()
	{
		return doc != null && !doc.isEncrypted();
	}

	/** The PDFBox page; callers hold the document's lock. */
	PDPage page(int pageno)
	{
		return doc == null ? null : doc.getPage(pageno);
	}
}
