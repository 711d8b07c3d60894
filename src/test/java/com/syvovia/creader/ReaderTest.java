/*
 * Robolectric tests of the Reader activity that check what its PDF view actually paints. The first
 * reader is reached through the shelf, which downloads book 101 from the stub store; the file is
 * copied to a temporary path kept in book, and later tests start Reader straight on that copy.
 * Most assertions shoot the view into a bitmap and count pixels matching a colour predicate,
 * polling until the expected page shows enough of them. Touches are built as MotionEvents while
 * the main looper's clock is advanced, and PDF point coordinates are mapped to view coordinates
 * from the current scroll position.
 */
package com.syvovia.creader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import com.radaee.pdf.Page;
import com.radaee.pdfex.PagePosition;
import com.radaee.pdfex.PdfView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.IntPredicate;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import storestub.StoreServer;

/**
 * Native graphics mode makes view drawing produce real pixels, which the pixel counts need; the
 * qualifier fixes a 360 by 800 dp screen that one test overrides.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class ReaderTest {
    /**
     * Static so it outlives a single test; reader() refills it through the shelf whenever it is
     * null, so the tests run in any order.
     */
    static String book; // a copy of book 101's PDF, downloaded once through the shelf

    @BeforeClass
    public static void server() {
        StoreServer.start();
    }

    /** Downloads The Salt Road, opens the shelf and taps the book: the Reader Lib starts. */
    static Reader fromShelf() throws Exception {
        MainActivity main = DetailTest.startAs("shelfreader");
        DetailTest.openDetail(main, "The Salt Road", "101").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        DetailTest.waitForStatus(main, "101", "11");
        main.selectMenuItem(1);
        Lib lib = App.next(main, Lib.class);
        shadowOf(lib.webView).getWebChromeClient().onJsAlert(lib.webView, "", "OPEN;101", App.jsResult());
        Reader reader = App.next(lib, Reader.class);
        // Copying the downloaded PDF lets later readers open it by path without going through the
        // store again; deleteOnExit removes the copy when the JVM ends.
        File copy = File.createTempFile("book_101", ".pdf");
        copy.deleteOnExit();
        Files.copy(new File(reader.getIntent().getStringExtra("file")).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        book = copy.getPath();
        return reader;
    }

    /** A Reader on the book, started as Lib starts it, its first page drawn. */
    static Reader reader() throws Exception {
        Reader reader = book == null ? fromShelf()
            : Robolectric.buildActivity(Reader.class, new Intent(RuntimeEnvironment.getApplication(), Reader.class).putExtra("file", book)).setup().get();
        // More than 500 dark pixels on page 0 is taken as the first page drawn; settle then gives
        // the pages below it time too.
        waitFor(reader, 0, ReaderTest::dark, 500, "the first page");
        settle();
        return reader;
    }

    /** Time for the pages below to draw too: a view takes no tap or long press while a page renders. */
    static void settle() {
        // A real sleep, because pages render on another thread that idling the main looper does
        // not advance.
        sleep(500);
        App.waitUntil(() -> true);
    }

    static Bitmap shot(View view) {
        // The bitmap has the view's own size, so its pixel coordinates are view coordinates; a
        // view with zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static int count(Bitmap bitmap, IntPredicate pixel) {
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if (pixel.test(bitmap.getPixel(x, y)))
                    n++;
        return n;
    }

    /**
     * Channel extractors for an ARGB int, with alpha ignored. For example, blue accepts (60, 80,
     * 200), since 200 is over 180 and both gaps exceed 40, but rejects (170, 170, 200), whose gaps
     * are only 30.
     */
    static int r(int c) { return (c >> 16) & 0xFF; }
    static int g(int c) { return (c >> 8) & 0xFF; }
    static int b(int c) { return c & 0xFF; }
    static boolean dark(int c) { return r(c) < 90 && g(c) < 90 && b(c) < 90; }
    static boolean white(int c) { return r(c) > 240 && g(c) > 240 && b(c) > 240; }
    static boolean blue(int c) { return b(c) > 180 && b(c) - r(c) > 40 && b(c) - g(c) > 40; }
    static boolean yellow(int c) { return r(c) > 200 && g(c) > 200 && b(c) < 120; }

    /** Waits until the reader's page view is on page (0-based) and draws more than min such pixels. */
    static void waitFor(Reader reader, int page, IntPredicate pixel, int min, String what) {
        // Both conditions must hold at once, so a page that has turned but is not painted, or one
        // painted under the wrong index, keeps the loop waiting; after 15 s of wall time the
        // assertion fails and reports the page actually shown.
        long end = System.currentTimeMillis() + 15000;
        while (reader.pdfView.view.getCurrentPage() != page || count(shot(reader.pdfView), pixel) <= min) {
            assertTrue(what + ": page " + reader.pdfView.view.getCurrentPage(), System.currentTimeMillis() < end);
            App.waitUntil(() -> true);
            sleep(30);
        }
    }

    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    static void idle(long ms) {
        // idleFor runs due main looper tasks while advancing Robolectric's clock, which
        // SystemClock.uptimeMillis reads, so later events carry the advanced times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Touches the view along the points (x, y, x, y...) with 20 ms between moves, holding the first for hold ms. */
    static void touch(View view, long hold, float... xy) {
        // Every event shares down as its down time, so the view sees one gesture; each move is
        // stamped with the clock after idle has advanced it.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        idle(hold);
        if (hold > 500) { // a long press: the page's text loads on the render thread
            // The real sleep lets that thread finish, and idle(0) then runs tasks already due on
            // the main looper without moving the clock.
            sleep(500);
            idle(0);
        }
        // Pairs after the first are moves; with a single point the loop is skipped and the gesture
        // is a plain tap.
        for (int i = 2; i < xy.length; i += 2) {
            idle(20);
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        int last = xy.length - 2;
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, xy[last], xy[last + 1], 0));
        idle(400); // no double tap with the next touch
    }

    /** The view point of PDF point (x, y) on the page shown at the top of layout 0. */
    static float[] at(Reader reader, float x, float y) {
        return at(reader, 1, x, y);
    }

    /** The same, with layout 0 zoomed to that many times the page width. */
    static float[] at(Reader reader, float zoom, float x, float y) {
        ReaderView view = reader.pdfView;
        PagePosition top = view.view.getPosition();
        // The scale is the view's width less 4 pixels divided by doc.b(0), times zoom; the scroll
        // offsets from getPosition are subtracted, so the same PDF point maps elsewhere once the
        // view scrolls or zooms.
        float s = (view.getWidth() - 4) / view.doc.b(0) * zoom;
        return new float[] { x * s - top.offsetX, (view.doc.c(0) - y) * s - top.offsetY };
    }

    /** The check box at view point c shows its mark (its middle is dark). */
    static boolean checked(Reader reader, float[] c) {
        // Crops a 5 by 5 square centred on the point and requires more than 15 of its 25 pixels to
        // be dark; the point must lie at least 2 pixels inside the view, or createBitmap throws.
        return count(Bitmap.createBitmap(shot(reader.pdfView), (int) c[0] - 2, (int) c[1] - 2, 5, 5), ReaderTest::dark) > 15;
    }

    static String status(Reader reader) {
        return reader.status.getText().toString();
    }

    @Test
    public void aBookFromTheShelfShowsItsFirstPage() throws Exception {
        // Cleared so this test always goes through the shelf, whatever ran before it.
        book = null;
        Reader reader = reader();
        assertEquals("1", reader.pageField.getText().toString());
        View root = reader.getWindow().getDecorView();
        Bitmap screen = shot(root);
        // The whole screen is also written to target/reader.png; the assertion itself uses only
        // the top third of the PDF view, located by its position in the window.
        try (FileOutputStream out = new FileOutputStream("target/reader.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        int[] where = new int[2];
        reader.pdfView.getLocationInWindow(where);
        Bitmap page = Bitmap.createBitmap(screen, where[0], where[1], reader.pdfView.getWidth(), reader.pdfView.getHeight() / 3);
        assertTrue(count(page, ReaderTest::dark) > 200);
    }

    @Test
    public void typingAPageNumberShowsThatPage() throws Exception {
        Reader reader = reader();
        reader.pageField.requestFocus();
        reader.pageField.setText("3");
        // Typed page numbers are 1-based while waitFor takes the 0-based index, so typing 3 is
        // awaited as page 2.
        waitFor(reader, 2, ReaderTest::dark, 300, "page 3");
        reader.pageField.setText("2");
        waitFor(reader, 1, ReaderTest::dark, 300, "page 2");
    }

    @Test
    public void eachLayoutDrawsAndTurnsPages() throws Exception {
        Reader reader = reader();
        // Menu items 6 to 12 select layouts 0 to 6 in turn; for each, page 0 must draw, nextPage
        // must change the picture and set the page field to 2, and gotoPage(0) returns so the next
        // layout starts from the same place.
        for (int mode = 0; mode < 7; mode++) {
            shadowOf(reader).clickMenuItem(6 + mode);
            String name = "layout " + mode + " (" + reader.pdfView.view.getClass().getSimpleName() + ")";
            waitFor(reader, 0, ReaderTest::dark, 300, name + " draws");
            Bitmap first = shot(reader.pdfView);
            reader.pdfView.view.nextPage();
            waitFor(reader, 1, ReaderTest::dark, 300, name + " turns");
            assertFalse(name + " shows another page", first.sameAs(shot(reader.pdfView)));
            assertEquals(name, "2", reader.pageField.getText().toString());
            reader.pdfView.gotoPage(0);
            waitFor(reader, 0, ReaderTest::dark, 300, name + " goes back");
        }
    }

    @Test
    public void theRangeDialogKeepsToTheRangeAndResetLiftsIt() throws Exception {
        // Saving pages 2 to 3 as the range before the reader starts makes it ask on opening
        // whether to show that range.
        RangeSettings range = new RangeSettings(RuntimeEnvironment.getApplication());
        range.setFirstValue("2");
        range.setSecondValue("3");
        range.saveValues();
        Reader reader = reader();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Show pages 2-3?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting moves to the range's first page, index 1, and neither a downward drag nor
        // gotoPage(0) may leave it.
        waitFor(reader, 1, ReaderTest::dark, 300, "the range's first page");
        float x = reader.pdfView.getWidth() / 2;
        touch(reader.pdfView, 20, x, 100, x, 250, x, 400, x, 550, x, 550, x, 550, x, 550, x, 550); // a slow drag back to page 1
        waitFor(reader, 1, ReaderTest::dark, 300, "still the range's first page");
        reader.pdfView.gotoPage(0);
        waitFor(reader, 1, ReaderTest::dark, 300, "still the range's first page");

        // A second reader shows the same prompt; declining it leaves every page reachable, so
        // indexes 2 and 0 can both be shown.
        reader = reader();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        reader.pdfView.gotoPage(2);
        waitFor(reader, 2, ReaderTest::dark, 300, "page 3");
        reader.pdfView.gotoPage(0);
        waitFor(reader, 0, ReaderTest::dark, 300, "page 1");
    }

    @Test
    public void theFindBarFindsAWordAndReportsAnAbsentOne() throws Exception {
        Reader reader = reader();
        shadowOf(reader).clickMenuItem(0);
        assertEquals(View.VISIBLE, reader.findBar.getVisibility());
        // The blue count before searching is the baseline that the highlighted hit must exceed by
        // 100 pixels.
        int before = count(shot(reader.pdfView), ReaderTest::blue);
        reader.findText.setText("lighthouse");
        reader.findViewById(R.id.findNext).performClick();
        App.waitUntil(() -> status(reader).equals("Found"));
        waitFor(reader, reader.pdfView.view.getCurrentPage(), ReaderTest::blue, before + 100, "the hit on page 2");

        reader.findText.setText("zeppelin");
        reader.findViewById(R.id.findNext).performClick();
        App.waitUntil(() -> status(reader).equals("Nothing found"));
    }

    @Test
    public void aLongPressAndDragSelectsTextAndHighlightMarksIt() throws Exception {
        Reader reader = reader();
        float[] from = at(reader, 62, 765), to = at(reader, 140, 765); // in "The" and "Road"
        // A 700 ms hold makes touch treat this as a long press, which then drags through the
        // midpoint to the end point; the selected text appears in the status.
        touch(reader.pdfView, 700, from[0], from[1], (from[0] + to[0]) / 2, to[1], to[0], to[1]);
        assertEquals("The Salt Road", status(reader));
        waitFor(reader, 0, ReaderTest::blue, 100, "the selection");
        shadowOf(reader).clickMenuItem(1);
        waitFor(reader, 0, ReaderTest::yellow, 100, "the highlight");
    }

    @Test
    public void inkAndRectangleAppearAfterCommit() throws Exception {
        Reader reader = reader();
        // Menu item 2 arms ink and item 3 a rectangle; item 4 commits what was drawn, and the
        // rectangle must add 100 blue pixels beyond those the ink already left.
        float[] a = at(reader, 300, 500), b = at(reader, 500, 420);
        shadowOf(reader).clickMenuItem(2);
        touch(reader.pdfView, 20, a[0], a[1], (a[0] + b[0]) / 2, b[1], b[0], b[1]);
        shadowOf(reader).clickMenuItem(4);
        waitFor(reader, 0, ReaderTest::blue, 20, "the ink");
        int ink = count(shot(reader.pdfView), ReaderTest::blue);

        a = at(reader, 300, 400);
        b = at(reader, 500, 300);
        shadowOf(reader).clickMenuItem(3);
        touch(reader.pdfView, 20, a[0], a[1], b[0], b[1]);
        shadowOf(reader).clickMenuItem(4);
        waitFor(reader, 0, ReaderTest::blue, ink + 100, "the rectangle");
    }

    @Test
    public void theLinkGoesToPage3AndTheCheckBoxToggles() throws Exception {
        Reader reader = reader();
        // The PDF point 115, 108 on page 1 is tapped for the link; the test then returns to page 1
        // and settles, because a view that is still rendering takes no tap.
        float[] link = at(reader, 115, 108);
        touch(reader.pdfView, 20, link);
        waitFor(reader, 2, ReaderTest::dark, 300, "the link's page");

        reader.pdfView.gotoPage(0);
        waitFor(reader, 0, ReaderTest::dark, 300, "page 1");
        settle();
        float[] box = at(reader, 69, 209);
        touch(reader.pdfView, 20, box);
        App.waitUntil(() -> checked(reader, box)); // drawn checked
        // After the drawn mark is seen, the value is read back through the page object at the same
        // PDF point: 1 after the first tap, 0 after the second.
        Page page = reader.pdfView.doc.a(0);
        assertEquals(1, page.q(page.a(69f, 209f)));
        touch(reader.pdfView, 20, box);
        App.waitUntil(() -> !checked(reader, box));
        assertEquals(0, page.q(page.a(69f, 209f)));
        page.a();
    }

    /** Pixels that are not white inside the field on page 1 whose frame is at x 300-460 from y (PDF points). */
    static int ink(Reader reader, float y) {
        // at maps a larger PDF y to a smaller view y, so y + 20 gives the crop's top edge and y +
        // 2 its bottom, 2 points inside the frame on each side.
        float[] a = at(reader, 302, y + 20), b = at(reader, 458, y + 2);
        return count(Bitmap.createBitmap(shot(reader.pdfView), (int) a[0], (int) a[1], (int) (b[0] - a[0]), (int) (b[1] - a[1])), c -> !white(c));
    }

    @Test
    public void aTextFieldTakesTypedTextAndAComboBoxTheChosenItem() throws Exception {
        Reader reader = reader();
        // Non-white counts of both fields before editing are baselines: the longer name must add
        // more than 10 pixels, and the chosen item must draw more than 7 fewer.
        int ada = ink(reader, 200), green = ink(reader, 150);
        touch(reader.pdfView, 20, at(reader, 380, 211));
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        EditText text = (EditText) shadowOf(edit).getView();
        assertEquals("Ada", text.getText().toString());
        text.setText("Grace");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.waitUntil(() -> ink(reader, 200) > ada + 10); // drawn with the longer name
        settle();

        touch(reader.pdfView, 20, at(reader, 380, 161));
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, choice.getListView().getCount());
        shadowOf(choice).clickOnItem(0);
        App.waitUntil(() -> ink(reader, 150) > 0 && ink(reader, 150) < green - 7); // drawn with the shorter name
        Page page = reader.pdfView.doc.a(0);
        assertEquals("Grace", page.n(page.a(380f, 211f)));
        assertEquals("Red", page.d(page.a(380f, 161f), page.p(page.a(380f, 161f))));
        page.a();
    }

    @Test
    public void theThumbnailStripShowsPagesAndATapTurnsThere() throws Exception {
        Reader reader = reader();
        View strip = reader.thumbs;
        long end = System.currentTimeMillis() + 15000;
        while (count(shot(strip), ReaderTest::white) < 8000) { // three pages
            assertTrue("thumbnails", System.currentTimeMillis() < end);
            App.waitUntil(() -> true);
            sleep(30);
        }
        // The slot width is the strip height less 4, times 595 over 842, plus 4; for a 104 pixel
        // strip, 100 * 595 / 842 is 70 in integer division, so the slot is 74. The tap x lies two
        // and a half slots right of the left edge a single centred slot would have, the middle of
        // the third slot.
        int slot = (strip.getHeight() - 4) * 595 / 842 + 4;
        touch(strip, 20, (strip.getWidth() - slot) / 2 + 2.5f * slot, strip.getHeight() / 2);
        waitFor(reader, 2, ReaderTest::dark, 300, "page 3");
        assertEquals("3", reader.pageField.getText().toString());
    }

    @Test
    public void eachLayoutDrawsAfterOpeningTheBookAgainAndAfterLosingItsSize() throws Exception {
        Reader reader = reader();
        ReaderView host = reader.pdfView;
        for (int mode = 0; mode < 7; mode++) {
            shadowOf(reader).clickMenuItem(6 + mode);
            PdfView view = host.view;
            String name = "layout " + mode + " (" + view.getClass().getSimpleName() + ")";
            host.gotoPage(0);
            waitFor(reader, 0, ReaderTest::dark, 300, name + " draws");
            view.open(reader, host.doc, Color.LTGRAY, 4); // again, on the same view of the same size
            // Drawing once and then calling resize with the unchanged size must still bring page 1
            // back, and nextPage must afterwards still update the page field.
            shot(host);
            view.resize(host.getWidth(), host.getHeight());
            waitFor(reader, 0, ReaderTest::dark, 300, name + " draws again");
            view.nextPage();
            waitFor(reader, 1, ReaderTest::dark, 300, name + " turns");
            assertEquals(name + " tells the host", "2", reader.pageField.getText().toString());

            int left = host.getLeft(), top = host.getTop(), right = host.getRight(), bottom = host.getBottom();
            // Laying the host out at zero size and back to its old bounds must leave the current
            // page drawn again.
            host.layout(left, top, left, top);
            host.layout(left, top, right, bottom);
            waitFor(reader, 1, ReaderTest::dark, 300, name + " draws after losing its size");
        }
    }

    @Test
    public void spreadsKeepTheRightHandPageWhenTheViewTurnsLandscape() throws Exception {
        Reader reader = reader();
        ReaderView host = reader.pdfView;
        shadowOf(reader).clickMenuItem(10);
        host.gotoPage(2);
        waitFor(reader, 2, ReaderTest::dark, 300, "page 3");
        // Swapping width and height turns the view landscape; with menu item 10 on page index 2,
        // the view must then report index 1, the spread that holds pages 2 and 3.
        host.layout(host.getLeft(), host.getTop(), host.getLeft() + host.getHeight(), host.getTop() + host.getWidth());
        assertEquals("the spread of pages 2 and 3", 1, host.view.getCurrentPage());
    }

    @Test
    @Config(qualifiers = "w1024dp-h600dp")
    public void aOnePageBookInLandscapeSlotsTakesALongPressBesideItsPage() throws Exception {
        reader();
        File one = File.createTempFile("one_page", ".pdf");
        one.deleteOnExit();
        // reader() is called first only to make sure book holds a copy; PDFBox removes index 2
        // before index 1, since removing a page shifts the indexes after it, leaving a one-page
        // file.
        try (PDDocument doc = Loader.loadPDF(new File(book))) {
            doc.removePage(2);
            doc.removePage(1);
            doc.save(one);
        }
        Reader reader = Robolectric.buildActivity(Reader.class, new Intent(RuntimeEnvironment.getApplication(), Reader.class).putExtra("file", one.getPath())).setup().get();
        shadowOf(reader).clickMenuItem(9);
        // Menu item 9 selects slots; the page is awaited with a looser test, red under 150, than
        // dark.
        waitFor(reader, 0, c -> r(c) < 150, 500, "the page");
        settle();
        View host = reader.pdfView;
        float x = host.getWidth() * 3 / 4, y = host.getHeight() / 2; // in the empty slot
        touch(host, 700, x, y);
        shadowOf(reader).clickMenuItem(2); // ink there is dropped
        touch(host, 20, x, y, x + 20, y + 20);
        shadowOf(reader).clickMenuItem(4);
        shadowOf(reader).clickMenuItem(0);
        reader.findText.setText("salt");
        reader.findViewById(R.id.findNext).performClick();
        // A Found status for salt shows that the long press and the dropped ink in the empty slot
        // left the reader working.
        App.waitUntil(() -> status(reader).equals("Found"));
    }

    @Test
    public void theFindBarStepsBackFromPastTheEndAndReachesTheLastPagesLastHit() throws Exception {
        Reader reader = reader();
        shadowOf(reader).clickMenuItem(8); // one page at a time
        reader.pdfView.gotoPage(2);
        waitFor(reader, 2, ReaderTest::dark, 300, "page 3");
        shadowOf(reader).clickMenuItem(0);
        reader.findText.setText("lighthouse"); // only on page 2
        reader.findViewById(R.id.findNext).performClick();
        // Searching forward from the last page finds nothing; Previous then reaches back to page
        // 2's hit.
        App.waitUntil(() -> status(reader).equals("Nothing found"));
        reader.findViewById(R.id.findPrev).performClick();
        App.waitUntil(() -> status(reader).equals("Found"));
        waitFor(reader, 1, ReaderTest::blue, 100, "the hit on page 2");

        reader.pdfView.gotoPage(2);
        waitFor(reader, 2, ReaderTest::dark, 300, "page 3");
        reader.findText.setText("salt"); // "Salt" in the title and "salt" below it, on each page
        for (int hit = 0; hit < 2; hit++) {
            // Clearing the status lets each of the two presses be seen reporting Found on its own.
            reader.status.setText("");
            reader.findViewById(R.id.findNext).performClick();
            App.waitUntil(() -> status(reader).equals("Found"));
        }
    }

    @Test
    public void aDraggedAnnotationOfAZoomedPageMoves() throws Exception {
        Reader reader = reader();
        View host = reader.pdfView;
        float[] a = at(reader, 300, 400), b = at(reader, 500, 300);
        shadowOf(reader).clickMenuItem(3);
        touch(host, 20, a[0], a[1], b[0], b[1]);
        shadowOf(reader).clickMenuItem(4);
        settle();

        float[] z = at(reader, 250, 350); // a double tap beside the rectangle zooms to twice the width
        // Two 50 ms taps 100 ms apart at one point are built by hand so their timing is exact;
        // touch would idle 400 ms after the first tap.
        long t = SystemClock.uptimeMillis();
        host.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, z[0], z[1], 0));
        host.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, z[0], z[1], 0));
        idle(100);
        host.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, z[0], z[1], 0));
        host.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 150, MotionEvent.ACTION_UP, z[0], z[1], 0));
        idle(400);
        settle();
        assertTrue("scrolled across", reader.pdfView.view.getPosition().offsetX > 50);

        // With the view zoomed, the rectangle's point is mapped at zoom 2; the first tap selects
        // the annotation and opens a dialog, which is cancelled.
        float[] c = at(reader, 2, 320, 350);
        touch(host, 20, c);
        ShadowAlertDialog.getLatestAlertDialog().cancel(); // the annotation stays selected
        // The drag moves 60 pixels left and 60 down in view pixels; the page is then probed at a
        // shifted corner and at the old far corner.
        touch(host, 20, c[0], c[1], c[0] - 30, c[1] + 30, c[0] - 60, c[1] + 60);
        Page page = reader.pdfView.doc.a(0);
        assertTrue("moved 25 points left and down", page.a(285f, 285f) != 0 && page.a(490f, 390f) == 0);
        page.a();
    }

    @Test
    public void aFieldLeftOpenInSlotsIsCancelledOrCommittedAfterThePageTurns() throws Exception {
        Reader reader = reader();
        for (int item : new int[] {5, 6}) { // Cancel, or another layout, which commits the field
            shadowOf(reader).clickMenuItem(9);
            reader.pageField.requestFocus();
            reader.pageField.setText("1");
            waitFor(reader, 0, ReaderTest::dark, 300, "slots");
            settle();
            // Each round switches to slots, shows page 1, opens the text field's dialog and
            // cancels it so the field stays open, then turns to page 3; after menu item 5 or 6 the
            // view must still draw page 3.
            touch(reader.pdfView, 20, at(reader, 380, 211));
            ShadowAlertDialog.getLatestAlertDialog().cancel();
            reader.pageField.setText("3");
            waitFor(reader, 2, ReaderTest::dark, 300, "page 3");
            shadowOf(reader).clickMenuItem(item);
            waitFor(reader, 2, ReaderTest::dark, 300, "page 3 after menu item " + item);
        }
    }

    @Test
    public void curlShowsTheInkWhileItIsDrawn() throws Exception {
        Reader reader = reader();
        View host = reader.pdfView;
        shadowOf(reader).clickMenuItem(11);
        waitFor(reader, 0, ReaderTest::dark, 300, "curl");
        int before = count(shot(host), ReaderTest::blue);
        shadowOf(reader).clickMenuItem(2);
        float x = host.getWidth() / 2, y = host.getHeight() / 2;
        touch(host, 20, x - 100, y, x, y + 40, x + 100, y);
        // Counted straight after the stroke, with no commit item clicked, so the extra blue must
        // come from ink drawn while curl is the layout.
        assertTrue("the stroke", count(shot(host), ReaderTest::blue) > before + 50);
    }
}
