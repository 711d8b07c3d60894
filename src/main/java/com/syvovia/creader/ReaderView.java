package com.syvovia.creader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.radaee.pdf.Document;
import com.radaee.pdfex.AnnotListener;
import com.radaee.pdfex.DrawArea;
import com.radaee.pdfex.PageViewer;
import com.radaee.pdfex.PdfPageView;
import com.radaee.pdfex.PdfPageView2;
import com.radaee.pdfex.PdfPageView3;
import com.radaee.pdfex.PdfPageView4;
import com.radaee.pdfex.PdfView;
import com.radaee.pdfex.PdfView2;
import com.radaee.pdfex.PdfViewController;
import com.radaee.pdfex.ReaderCallback;
import com.radaee.pdfex.RenderParams;
import com.radaee.pdfex.ThumbViewListener;

// The Reader's page view: hosts one pdfex layout of the book, hands it size, drawing and touch,
// and answers its callbacks and the thumbnail strip's.
public class ReaderView extends View implements ReaderCallback, AnnotListener, ThumbViewListener {
    Document doc;
    PdfView view;
    /**
     * Both are -1 together or both set; gotoPage and keepInRange test only first.
     */
    int mode, first = -1, last = -1; // the range shown, 0-based; -1: the whole book
    String searched;

    public ReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The view must sit in a Reader; any other context fails this cast.
     */
    Reader reader() {
        return (Reader) getContext();
    }

    /** Opens the book file in layout 0 and in the thumbnail strip; false when it cannot be read. */
    boolean open(String path) {
        doc = new Document();
        if (!doc.open(path))
            return false;
        // setMode already calls Reader.showPage, which selects a page in the strip before the
        // strip is opened here.
        setMode(0);
        reader().thumbs.open(doc, this);
        return true;
    }

    void close() {
        if (view != null)
            view.close();
        // A null view makes drawing, sizing and touch do nothing after close.
        view = null;
        doc.close();
    }

    /** Shows the book in layout m (0-6, as Reader's menu names them) and lifts the range. */
    void setMode(int m) {
        mode = m;
        first = last = -1;
        reopen();
    }

    /** Goes to page first (1-based) and keeps to first..last until setMode. */
    void showRange(int first, int last) {
        // Converts 1-based to 0-based: showRange(3, 7) keeps pages 2..6.
        this.first = first - 1;
        this.last = last - 1;
        gotoPage(this.first);
    }

    /** Goes to page n (0-based), kept within the book and the range. */
    void gotoPage(int n) {
        // The range clamp comes first, then the clamp to 0..doc.b() - 1. With range 2..6, n = 9
        // becomes 6.
        if (first >= 0)
            n = Math.max(first, Math.min(last, n));
        view.setPage(Math.max(0, Math.min(doc.b() - 1, n)));
    }

    /** pdfex keeps a selection in its page objects: a new view at the same page drops it (and the search). */
    void clearSelection() {
        reopen();
    }

    private void reopen() {
        // The page of the old view carries over to the new layout; page 0 is not passed to
        // gotoPage.
        int page = 0;
        if (view != null) {
            page = view.getCurrentPage();
            view.close();
        }
        view = mode == 1 ? new PdfView2() : mode == 2 ? new PdfPageView() : mode == 3 ? new PdfPageView2()
            : mode == 4 ? new PdfPageView4(true) : mode == 5 ? new PdfViewController() : mode == 6 ? new PageViewer() : new PdfPageView3();
        view.open(getContext(), doc, Color.LTGRAY, 4);
        view.setEventListener(this);
        view.setAnnotListener(this);
        // Dropped so the next find calls findStart on the new view.
        searched = null;
        // Before the first layout pass the width is 0; onSizeChanged resizes the view later.
        if (getWidth() > 0)
            view.resize(getWidth(), getHeight());
        if (page > 0)
            gotoPage(page);
        reader().showPage(view.getCurrentPage());
        invalidate();
    }

    /** Finds text from the current page on, forward (1) or back (-1); the result comes to onFound. */
    void find(String text, int dir) {
        // Only changed text restarts the search; repeating the same text steps on with find(dir).
        if (!text.equals(searched))
            view.findStart(searched = text, false, false);
        view.find(dir);
    }

    private void keepInRange() {
        int page = view.getCurrentPage();
        // gotoPage clamps the current page back into first..last.
        if (first >= 0 && (page < first || page > last))
            gotoPage(page);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (view != null)
            view.resize(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (view != null)
            view.drawOn(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (view == null)
            return false;
        view.onTouch(event);
        // Pages are checked only when the finger lifts, so a drag may pass outside the range and
        // then snaps back.
        if (event.getActionMasked() == MotionEvent.ACTION_UP)
            keepInRange();
        return true;
    }

    public void onRedraw() {
        invalidate();
    }

    public void onPageTap(float x, float y) {
    }

    public void onPageChanged(int page) {
        // Posted, so the page moves after this callback returns; by then close may have cleared
        // view.
        if (first >= 0)
            post(() -> { if (view != null) keepInRange(); });
        reader().showPage(page);
    }

    public void onRenderInfo(RenderParams param) {
    }

    public void onOverlayDraw(DrawArea area) {
    }

    public void onSelectEnd(String text) {
        reader().status.setText(text);
    }

    public void onFieldEdit(String name, String value) {
        reader().status.setText(name + ": " + value);
    }

    public void onFound(boolean found) {
        reader().status.setText(found ? "Found" : "Nothing found");
    }

    public void onPlayMovie(int[] rect, String path) {
    }

    public void onSelectStart() {
    }

    public void onUriOpen(String uri) {
        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    public void onOpenRemoteLink(String path) {
    }

    public void onPlaySound(String path) {
    }

    public void onOpenRendition(String path) {
    }

    // AnnotListener: edits of the tapped annotation
    public void invalidateView() {
        invalidate();
    }

    public void refreshAnnots() {
        invalidate();
    }

    /** A text field: its value (and font size) to edit. */
    public void onEditOpen(int type, String text, float fontSize, float left, float top, float right, float bottom) {
        // Cancel also commits, keeping the old value, so the edit always ends.
        EditText edit = new EditText(getContext());
        edit.setText(text);
        new AlertDialog.Builder(getContext()).setView(edit)
            .setPositiveButton(android.R.string.ok, (d, w) -> { view.setEditText(edit.getText().toString()); view.commitEdit(); })
            .setNegativeButton(android.R.string.cancel, (d, w) -> view.commitEdit()).show();
    }

    /** A combo box: its selected item and items to choose from. */
    public void onComboOpen(int selected, String[] items, float left, float top, float right, float bottom) {
        // Choosing an item commits it and closes the list; cancelling commits with no change.
        new AlertDialog.Builder(getContext()).setSingleChoiceItems(items, selected, (d, w) -> {
            view.setComboItem(items[w]);
            view.commitEdit();
            d.dismiss();
        }).setOnCancelListener(d -> view.commitEdit()).show();
    }

    /** Another annotation: a link or action is performed; else its popup text, keep or remove. */
    public void onAnnotMenu(boolean hasAction, boolean hasPopup) {
        // Links and actions run at once, with no dialog.
        if (hasAction) {
            view.performAnnot();
            return;
        }
        new AlertDialog.Builder(getContext()).setMessage(hasPopup ? view.getAnnotText() : "Annotation")
            .setPositiveButton(android.R.string.ok, (d, w) -> view.commitEdit())
            .setNegativeButton("Remove", (d, w) -> view.cancelEdit()).show();
    }

    // ThumbViewListener
    public void onScrollStart() {
    }

    public void onScrollSettled() {
    }

    public void onScrollStop() {
    }

    public void onPageSelected(int page) {
        // Taps on the strip go through gotoPage, so a shown range still holds.
        gotoPage(page);
    }
}
