package com.radaee.pdfex;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.radaee.pdf.Document;

/**
 * A document view that takes touch input, draws onto a Canvas, and exposes its page navigation,
 * zoom, editing and the RenderThread it uses.
 */
public interface PdfView
{
	public abstract void invalidateView();
	public abstract void setPage(final int pageno);
	public abstract void setScroll(final int x, final int y);
	public abstract void open(final Context ctx, Document doc, int w, int h);
	public abstract void drawOn(final Canvas canvas);
	public abstract void setPageListener(AnnotListener annot);
	public abstract void setEventListener(ReaderCallback callback);
	public abstract void saveAs(String path, boolean cancat, boolean incremental);
	public abstract boolean onTouch(MotionEvent event);
	public abstract boolean authenticate(String password);
	public abstract int getPageHeight(int pageno);
	public abstract Document getDocument();
	public abstract boolean setPassword(String password);
	public abstract void refresh();
	public abstract boolean gotoPage(int pageno);
	public abstract void close();
	public abstract int getCurrentPage();
	public abstract AnnotListener getPageListener();
	public abstract ReaderCallback getEventListener();
	public abstract PagePosition getTextSelector();
	public abstract void beginEdit();
	public abstract void endEdit();
	public abstract String getFilePath();
	public abstract String getTitle();
	public abstract void zoomIn();
	public abstract void zoomOut();
	public abstract void rotatePage();
	public abstract RenderThread getRenderThread();
}
