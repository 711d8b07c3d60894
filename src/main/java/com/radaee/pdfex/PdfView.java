/*
 * Declares what a document view offers its host: opening a Document with a context, colour and
 * gap, resizing, drawing on a Canvas, touch input, page navigation and position, text search,
 * annotation and form editing, and access to its listeners and RenderThread. It holds no state or
 * behaviour of its own.
 */
package com.radaee.pdfex;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.radaee.pdf.Document;

public interface PdfView
{
	public abstract void close();
	public abstract void setPage(final int pageno);
	public abstract void resize(final int width, final int height);
	public abstract void open(final Context ctx, Document doc, int backColor, int pageGap);
	public abstract void drawOn(final Canvas canvas);
	public abstract void setAnnotListener(AnnotListener listener);
	public abstract void setEventListener(ReaderCallback callback);
	public abstract void findStart(String text, boolean matchCase, boolean wholeWord);
	public abstract boolean onTouch(MotionEvent event);
	public abstract boolean setEditText(String text);
	public abstract int find(int dir);
	public abstract Document getDocument();
	public abstract boolean setComboItem(String item);
	public abstract void prevPage();
	public abstract boolean addMarkup(int type);
	public abstract void nextPage();
	public abstract int getCurrentPage();
	public abstract AnnotListener getAnnotListener();
	public abstract ReaderCallback getEventListener();
	public abstract PagePosition getPosition();
	public abstract void startInk();
	public abstract void performAnnot();
	public abstract String getAnnotText();
	public abstract String getAnnotSubject();
	public abstract void startRect();
	public abstract void cancelEdit();
	public abstract void commitEdit();
	public abstract RenderThread getRenderThread();
}
