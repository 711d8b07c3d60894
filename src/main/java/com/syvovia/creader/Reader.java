/*
 * Shows a PDF book, taken from the "file" extra, in a ReaderView, with a page field, a find bar, a
 * status line and a thumbnail strip. When the "reader" preferences hold both a start and an end
 * page, a dialog offers to show only that range. Menu item ids are their index in MENU: ids 0 to 5
 * act on the find bar and on the current pdfex view's edits, and ids from 6 on pick layout id - 6.
 * The page view calls showPage whenever the current page changes, to keep the field and the strip
 * in step.
 */
package com.syvovia.creader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.radaee.pdfex.PdfView;
import com.radaee.pdfex.ThumbView;

// The PDF reader: the book (extra "file") in a ReaderView, a page field, a find bar, a status
// line and the thumbnail strip; the menu edits and picks the layout.
public class Reader extends Activity {
    /**
     * The index of each entry is both its item id and its order. "Vertical" (6) through "Reflow"
     * (12) become ReaderView modes 0 to 6.
     */
    static final String[] MENU = { "Find", "Highlight", "Ink", "Rectangle", "Done", "Cancel",
        "Vertical", "Horizontal", "Pages", "Slots", "Spreads", "Curl", "Reflow" };

    ReaderView pdfView;
    EditText pageField, findText;
    PageNumberWatcher pageWatcher;
    /**
     * 0-based copies of the stored 1-based range; for example, "3" and "7" become 2 and 6.
     */
    int firstPage, lastPage;
    TextView status;
    View findBar;
    ThumbView thumbs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reader);
        pdfView = findViewById(R.id.pdfView);
        pageField = findViewById(R.id.pageField);
        status = findViewById(R.id.status);
        findBar = findViewById(R.id.findBar);
        findText = findViewById(R.id.findText);
        thumbs = findViewById(R.id.thumbs);
        // Repeating the same text continues the search, because ReaderView only restarts it when
        // the text differs from the last one searched.
        findViewById(R.id.findPrev).setOnClickListener(v -> pdfView.find(findText.getText().toString(), -1));
        findViewById(R.id.findNext).setOnClickListener(v -> pdfView.find(findText.getText().toString(), 1));
        // Must exist before open: open rebuilds the view and calls showPage, which detaches and
        // reattaches this watcher.
        pageWatcher = new PageNumberWatcher(this);
        pageField.addTextChangedListener(pageWatcher);
        // On failure no view is created, so onCreateOptionsMenu returns false and no menu shows.
        if (!pdfView.open(getIntent().getStringExtra("file"))) {
            status.setText("The book cannot be opened");
            return;
        }
        // the page range stored by the shelf's prompt
        SharedPreferences prefs = getSharedPreferences("reader", MODE_PRIVATE);
        String first = prefs.getString("first", ""), last = prefs.getString("second", "");
        // Both keys are needed; a missing key reads as "", and then the whole book shows with no
        // prompt.
        if (!first.equals("") && !last.equals("")) {
            firstPage = Integer.parseInt(first) - 1;
            lastPage = Integer.parseInt(last) - 1;
            new AlertDialog.Builder(this).setMessage("Show pages " + first + "-" + last + "?")
                .setPositiveButton("Show", new ReaderConfirmListener(this))
                .setNegativeButton("Whole book", new ReaderResetListener(this)).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < MENU.length; i++)
            menu.add(0, i, i, MENU[i]);
        // The menu is shown only once a layout has been created.
        return pdfView.view != null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        PdfView view = pdfView.view;
        // Highlight clears the selection only when addMarkup reports that it added a markup.
        if (id == 0)
            setFindBarVisible(findBar.getVisibility() != View.VISIBLE);
        else if (id == 1 && view.addMarkup(0)) // markup 0: highlight the selected text
            clearSelection();
        else if (id == 2)
            view.startInk();
        else if (id == 3)
            view.startRect();
        else if (id == 4)
            view.commitEdit();
        else if (id == 5)
            view.cancelEdit();
        else if (id > 5)
            pdfView.setMode(id - 6);
        return true;
    }

    /**
     * ReaderView rebuilds its layout at the same page, which drops both the selection and the
     * current search.
     */
    void clearSelection() {
        pdfView.clearSelection();
    }

    void setFindBarVisible(boolean visible) {
        findBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Shows the page (0-based) in the page field and the strip. */
    void showPage(int page) {
        // Detached so that writing the page number here is not handled by the watcher as typed
        // input.
        pageField.removeTextChangedListener(pageWatcher);
        // The field is 1-based: page 0 shows as "1".
        pageField.setText(String.valueOf(page + 1));
        pageField.addTextChangedListener(pageWatcher);
        thumbs.setSelectedPage(page);
    }

    @Override
    protected void onDestroy() {
        // The strip was opened on the same Document, so it is closed before pdfView.close closes
        // that Document.
        thumbs.close();
        pdfView.close();
        super.onDestroy();
    }
}
