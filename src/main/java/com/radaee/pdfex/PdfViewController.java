/*
 * Drives a single-page PDF reader view. It keeps two page tiles, one for the current page and one
 * for the page after it, and asks a RenderThread to render, close or search them. drawOn composes
 * the tiles into an off-screen bitmap and copies that bitmap to the canvas. Touches go first to a
 * GestureDetector and otherwise to an ink, rectangle or page-turn handler chosen by the
 * InteractionState field, which also gates setPage and the annotation accessors. Most calls need
 * open to have installed a document, and resize supplies the size that tiles and the bitmap are
 * built from. The host hears about redraws, page changes, search results and annotation actions
 * through the ReaderCallback and AnnotListener fields.
 */
package com.radaee.pdfex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Ink;

public class PdfViewController implements PdfView {
    /**
     * Tile for currentPage; drawing, annotation edits, markup and search highlights all go through
     * it.
     */
    PageView curTile = null;
    private float[] annotRect;
    /**
     * Tile prebuilt for currentPage + 1. It is the second image while a page turn is drawn, and it
     * becomes curTile when setPage moves forward by one.
     */
    private PageView nextTile = null;
    TextSearcher searcher = null;
    private int currentPage;
    /**
     * Set when a page-turn drag is released: 1 if the finger was lifted in the right half of the
     * view, -1 otherwise.
     */
    int scrollMode;
    /**
     * 1 when the drag began in the lower half of the view, 2 when it began in the upper half. It
     * picks the scrollOffset formula and is passed to Global.drawScroll.
     */
    private int scrollDirection;
    private Ink ink;
    /**
     * In sta_annot this is the index of the selected annotation handed to curTile. In ink and
     * rectangle modes it is a 0/1 flag for whether a gesture is under way.
     */
    private int annotIndex;
    private Paint rectPaint;
    private AnnotListener annotListener;
    ReaderCallback viewListener;
    private Handler handler = null;
    private RenderThread renderer = null;
    private TickTimer ticker = null;
    private Bitmap bitmap = null;
    private Document document = null;
    /**
     * Zero until resize receives a positive size; onTouch refuses events and no tiles are built
     * while either is zero.
     */
    int viewWidth = 0;
    int viewHeight = 0;
    InteractionState state = InteractionState.sta_none;
    private GestureDetector gestureDetector = null;
    /**
     * One eighth of viewWidth, set by resize. Three times this value is the divisor for a
     * left-half scroll offset.
     */
    float edgeSize = 0.0f;
    float scrollOffset = 0.0f;
    /**
     * Last touch point. In rectangle mode it keeps the press point while startX and startY follow
     * the finger.
     */
    float curX;
    float curY;
    private float startX;
    private float startY;

    /**
     * Leaves document, renderer, tiles and bitmap null; open and resize must run before the view
     * can draw or react to touches.
     */
    public PdfViewController() {
        rectPaint = new Paint();
        annotListener = null;
        viewListener = null;
        currentPage = 0;
        annotIndex = 0;
    }

    /**
     * annotIndex is 1 while a stroke is in progress.
     */
    private boolean handleInkTouch(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down event only starts a stroke when annotIndex is 0.
                if (annotIndex == 0) {
                    // A stroke left over from the previous gesture is first added to the page,
                    // re-rendered and released, so starting each new stroke commits the one before
                    // it.
                    if (ink != null) {
                        curTile.addInkAnnot(ink, 0.0f, 0.0f);
                        ink.a();
                        ink = null;
                        annotIndex = 0;
                        renderer.postCancelAndRender(curTile);
                        if (viewListener != null) {
                            viewListener.onRedraw();
                        }
                        // Global.c is multiplied by the tile zoom, so at zoom 1.5 the new Ink
                        // receives 1.5 times Global.c.
                        ink = new Ink(Global.c * curTile.zoom);
                    } else {
                        ink = new Ink(Global.c * curTile.zoom);
                    }
                    ink.a(touchX, touchY);
                    annotIndex = 1;
                    if (viewListener != null) {
                        viewListener.onRedraw();
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Lifting ends the stroke but keeps ink. drawOn keeps drawing it until the next
                // down event or commitEdit adds it to the page.
                if (annotIndex == 1) {
                    ink.c(touchX, touchY);
                    annotIndex = 0;
                    if (viewListener != null) {
                        viewListener.onRedraw();
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (annotIndex == 1) {
                    ink.b(touchX, touchY);
                    if (viewListener != null) {
                        viewListener.onRedraw();
                        break;
                    }
                }
                break;
        }
        // Every event is reported as consumed, even when no stroke is active.
        return true;
    }

    /**
     * Tracks a rectangle drag. The press point is stored in both corner pairs, and later move and
     * up events overwrite only startX and startY, so curX and curY stay at the press point. drawOn
     * and commitEdit sort the corners, so either order works.
     */
    private boolean handleRectTouch(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (annotIndex == 0) {
                    annotIndex = 1;
                    curX = touchX;
                    curY = touchY;
                    startX = touchX;
                    startY = touchY;
                    if (viewListener != null) {
                        viewListener.onRedraw();
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (annotIndex == 1) {
                    startX = touchX;
                    startY = touchY;
                    // Lifting the finger commits the rectangle through commitEdit and leaves
                    // rectangle mode.
                    commitEdit();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (annotIndex == 1) {
                    startX = touchX;
                    startY = touchY;
                    if (viewListener != null) {
                        viewListener.onRedraw();
                    }
                }
                return true;
        }
        return true;
    }

    /**
     * Runs a page-turn gesture through three states. Down records the point and enters sta_hold,
     * moves update curX and curY for drawOn, and up computes scrollOffset and scrollMode and
     * enters sta_scroll. Events in any other state are ignored but still consumed.
     */
    private boolean handleScrollTouch(MotionEvent event) {
        float offset;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (state == InteractionState.sta_none) {
                    curX = event.getX();
                    curY = event.getY();
                    // viewHeight / 2 and viewWidth / 2 are integer divisions. With a height of
                    // 1200, a press at y 900 gives direction 1 and a press at y 300 gives
                    // direction 2.
                    if (curY > viewHeight / 2)
                        scrollDirection = 1;
                    else
                        scrollDirection = 2;

                    // prevPage only runs while state is sta_none, so it must come before the state
                    // changes to sta_hold.
                    if (!(curX > viewWidth / 2) && currentPage > 0) {
                        prevPage();
                    }
                    state = InteractionState.sta_hold;
                    if (viewListener != null) {
                        viewListener.onRedraw();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (state == InteractionState.sta_hold) {
                    curX = event.getX();
                    curY = event.getY();
                    // Right-half release: the offset is the remaining height over the remaining
                    // width. In an 800 by 1200 view, lifting at (600, 1000) with direction 1 gives
                    // (1200 - 1000) / (800 - 600) = 1.0. Lifting exactly at viewWidth divides a
                    // float by zero and yields an infinite value.
                    if (curX > viewWidth / 2) {
                        offset = scrollDirection == 1 ? (viewHeight - curY)
                                / (viewWidth - curX) : -curY
                                / (viewWidth - curX);
                        scrollOffset = offset;
                        scrollMode = 1;
                    } else {
                        // Left-half release divides by three edge widths. With edgeSize 100, a
                        // lift at y 1000 gives 200 / 300 ≈ 0.67 for direction 1 and -1000 / 300
                        // for direction 2. The clamp below keeps direction 1 non-negative and
                        // direction 2 non-positive.
                        scrollOffset = scrollDirection == 1 ? (viewHeight - curY)
                                / (edgeSize * 3) : (0 - curY) / (edgeSize * 3);
                        if (scrollDirection == 1) {
                            if (scrollOffset < 0.0f)
                                scrollOffset = 0.0f;
                        } else {
                            if (scrollOffset > 0.0f)
                                scrollOffset = 0.0f;
                        }
                        scrollMode = -1;
                    }
                    if (viewListener != null) {
                        viewListener.onRedraw();
                    }
                    state = InteractionState.sta_scroll;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (state == InteractionState.sta_hold) {
                    curX = event.getX();
                    curY = event.getY();
                    if (viewListener != null) {
                        viewListener.onRedraw();
                    }
                }
                return true;
        }
        return true;
    }

    @Override
    public void close() {
        // Committing first saves an ink stroke or rectangle in progress to curTile before the
        // tiles are posted for closing.
        commitEdit();
        if (curTile != null) {
            renderer.postClose(curTile);
        }
        if (nextTile != null) {
            renderer.postClose(nextTile);
        }
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        // The renderer and ticker exist only after open, so they are stopped only when a document
        // is set. The listeners cleared below are saved and restored by open itself.
        if (document != null) {
            renderer.destroy();
            ticker.stopTicking();
        }
        document = null;
        annotListener = null;
        viewListener = null;
    }

    @Override
    public void setPage(int page) {
        // Ignored during any gesture or edit mode. This is why performAnnot commits before jumping
        // and handleScrollTouch pages back before entering sta_hold.
        if (state != InteractionState.sta_none)
            return;
        // Out-of-range pages are clamped into 0 .. document.b() - 1 rather than rejected. For
        // example, prevPage on page 0 asks for -1, which clamps to 0 and changes nothing.
        if (page < 0)
            page = 0;
        if (page >= document.b())
            page = document.b() - 1;
        if (page != currentPage) {
            float scale, scale_w, scale_h, pageWidth, pageHeight;
            // Forward by one reuses the prebuilt next tile as the current one and prepares a tile
            // for page + 1. That tile is only built when both sizes reported for that page are
            // positive; otherwise nextTile stays null.
            if (page == currentPage + 1) {
                if (curTile != null)
                    renderer.postClose(curTile);
                curTile = nextTile;
                nextTile = null;
                pageWidth = document.b(page + 1);
                pageHeight = document.c(page + 1);
                if (pageWidth > 0 && pageHeight > 0) {
                    scale_w = viewWidth / pageWidth;
                    scale_h = viewHeight / pageHeight;
                    // The smaller ratio fits the whole page in the view. An 800 by 1200 view and a
                    // 612 by 792 page give 1.307 and 1.515, so scale is about 1.307.
                    scale = scale_w > scale_h ? scale_h : scale_w;
                    nextTile = new PageView(document, page + 1, scale, viewWidth,
                            viewHeight);
                    renderer.postReleaseAndRender(nextTile);
                }
                if (viewListener != null) {
                    viewListener.onRedraw();
                }
            } else if (page == currentPage - 1) {
                if (nextTile != null)
                    renderer.postClose(nextTile);
                nextTile = curTile;
                curTile = null;
                pageWidth = document.b(page);
                pageHeight = document.c(page);
                if (pageWidth > 0 && pageHeight > 0) {
                    scale_w = viewWidth / pageWidth;
                    scale_h = viewHeight / pageHeight;
                    scale = scale_w > scale_h ? scale_h : scale_w;
                    curTile = new PageView(document, page, scale, viewWidth,
                            viewHeight);
                    renderer.postReleaseAndRender(curTile);
                }

                if (viewListener != null) {
                    viewListener.onRedraw();
                }
            } else {
                if (curTile != null)
                    renderer.postClose(curTile);
                if (nextTile != null)
                    renderer.postClose(nextTile);
                curTile = null;
                nextTile = null;
                pageWidth = document.b(page);
                pageHeight = document.c(page);
                if (pageWidth > 0 && pageHeight > 0) {
                    scale_w = viewWidth / pageWidth;
                    scale_h = viewHeight / pageHeight;
                    scale = scale_w > scale_h ? scale_h : scale_w;
                    curTile = new PageView(document, page, scale, viewWidth,
                            viewHeight);
                    renderer.postReleaseAndRender(curTile);
                }
                pageWidth = document.b(page + 1);
                pageHeight = document.c(page + 1);
                if (pageWidth > 0 && pageHeight > 0) {
                    scale_w = viewWidth / pageWidth;
                    scale_h = viewHeight / pageHeight;
                    scale = scale_w > scale_h ? scale_h : scale_w;
                    nextTile = new PageView(document, page + 1, scale, viewWidth,
                            viewHeight);
                    renderer.postReleaseAndRender(nextTile);
                }
                if (viewListener != null) {
                    viewListener.onRedraw();
                }
            }
            // currentPage changes only after the tiles are swapped, and onPageChanged fires only
            // when the page actually differs.
            currentPage = page;
            if (viewListener != null) {
                viewListener.onPageChanged(page);
            }
        }
    }

    /**
     * Rebuilds everything that depends on the view size. Old tiles are posted for closing, and the
     * ARGB_8888 bitmap is recreated at the new size. Tiles for currentPage and the page after it
     * are built only when a document is open.
     */
    @Override
    public void resize(int width, int height) {
        if (curTile != null)
            renderer.postClose(curTile);
        if (nextTile != null)
            renderer.postClose(nextTile);
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        // A zero or negative size frees the bitmap and keeps the old viewWidth and viewHeight, so
        // drawOn returns early until a valid size arrives.
        if (width > 0 && height > 0) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            viewWidth = width;
            viewHeight = height;
            if (document != null) {
                float pageWidth = document.b(currentPage);
                float pageHeight = document.c(currentPage);
                if (pageWidth > 0 && pageHeight > 0) {
                    float scale_w = viewWidth / pageWidth;
                    float scale_h = viewHeight / pageHeight;
                    float scale = scale_w > scale_h ? scale_h : scale_w;
                    curTile = new PageView(document, currentPage, scale, viewWidth,
                            viewHeight);
                    renderer.postReleaseAndRender(curTile);
                }

                pageWidth = document.b(currentPage + 1);
                pageHeight = document.c(currentPage + 1);
                if (pageWidth > 0 && pageHeight > 0) {
                    float scale_w = viewWidth / pageWidth;
                    float scale_h = viewHeight / pageHeight;
                    float scale;
                    scale = scale_w > scale_h ? scale_h : scale_w;
                    nextTile = new PageView(document, currentPage + 1, scale, viewWidth,
                            viewHeight);
                    renderer.postReleaseAndRender(nextTile);
                }
            }
        }
        // Integer division: a width of 804 gives edgeSize 100, not 100.5. Any page-turn offset is
        // also reset.
        edgeSize = viewWidth / 8;
        scrollOffset = 0.0f;
    }

    @Override
    public void open(Context context, Document doc, int backColor, int pageGap) {
        // Any earlier document is shut down before the new one is installed; the listeners the host
        // has set stay.
        AnnotListener annot = annotListener;
        ReaderCallback event = viewListener;
        close();
        annotListener = annot;
        viewListener = event;
        document = doc;
        currentPage = 0;
        searcher = new TextSearcher();
        // The render thread and the tick timer share this one PdfViewHandler.
        handler = new PdfViewHandler(this);
        renderer = new RenderThread( handler);
        renderer.start();
        ticker = new TickTimer(handler);
        ticker.startTicking();
        // If the GestureDetector constructor that takes a context throws, the constructor without
        // a context is used instead.
        try {
            gestureDetector = new GestureDetector(context, new PdfViewGestureListener(this));
        } catch (Exception e) {
            gestureDetector = new GestureDetector(new PdfViewGestureListener(this));
        }
        currentPage = 0;
        float scale_w, scale_h, scale, pageWidth, pageHeight;
        // Tiles are only built when a size is already known; otherwise resize builds them
        // later.
        if (viewWidth > 0 && viewHeight > 0) {
            pageWidth = document.b(currentPage);
            pageHeight = document.c(currentPage);
            if (pageWidth > 0 && pageHeight > 0) {
                scale_w = viewWidth / pageWidth;
                scale_h = viewHeight / pageHeight;
                scale = scale_w > scale_h ? scale_h : scale_w;
                // Only the first two pages, 0 and 1, get tiles here. The second tile is skipped
                // when page 1 reports no positive size.
                curTile = new PageView(document, 0, scale, viewWidth, viewHeight);
                renderer.postReleaseAndRender(curTile);
            }
            pageWidth = document.b(1);
            pageHeight = document.c(1);
            if (pageWidth > 0 && pageHeight > 0) {
                scale_w = viewWidth / pageWidth;
                scale_h = viewHeight / pageHeight;
                scale = scale_w > scale_h ? scale_h : scale_w;
                nextTile = new PageView(document, 1, scale, viewWidth, viewHeight);
                renderer.postReleaseAndRender(nextTile);
            }
        }
        if (viewListener != null) {
            viewListener.onRedraw();
        }
    }

    @Override
    public void drawOn(Canvas canvas) {

        // Nothing is drawn until resize has made the bitmap and open has set a document.
        if (bitmap == null || document == null)
            return;
        RenderParams params = null;
        // While a page-turn drag is held or released, curTile and nextTile are composed around the
        // finger point. When Global.m is set, the direction sign is flipped.
        if (state == InteractionState.sta_scroll || state == InteractionState.sta_hold) {
            if (nextTile != null) {
                if (Global.m)
                    Global.drawScroll(bitmap, curTile.bitmap, nextTile.bitmap, (int) curX, (int) curY, -scrollDirection);
                else
                    Global.drawScroll(bitmap, curTile.bitmap, nextTile.bitmap, (int) curX, (int) curY, scrollDirection);
            } else {
                // Without a next tile, the current tile is copied unchanged and inverted when
                // Global.m is set.
                int bitmapPtr = Global.lockBitmap(bitmap);
                Global.drawToBmp(bitmapPtr, curTile.bitmap, 0, 0);
                if (Global.m) Global.invertBmp(bitmapPtr);
                Global.unlockBitmap(bitmap, bitmapPtr);
            }
        } else {
            // The normal path draws curTile, adds search highlights when the searcher is on this
            // page, and fills RenderParams. Only this path reports onRenderInfo.
            int tmpBitmap = Global.lockBitmap(bitmap);
            params = new RenderParams();
            params.left = 0.0f;
            params.top = 0.0f;
            params.right = curTile.width;
            params.bottom = curTile.height;
            params.scale = curTile.zoom;
            params.canvas = canvas;
            params.pageIndex = currentPage;
            params.ready = !curTile.isRendering();
            params.timestamp = curTile.renderTime;
            curTile.drawToBitmap(tmpBitmap, 0, 0);
            if (currentPage == searcher.getPageIndex())
                searcher.drawHighlights(tmpBitmap, curTile, 0, 0);
            if (Global.m) Global.invertBmp(tmpBitmap);
            Global.unlockBitmap(bitmap, tmpBitmap);
        }
        canvas.drawBitmap(bitmap, 0, 0, null);
        // The corners are sorted so the smaller values come first. A start of (300, 500) and a
        // current point of (100, 200) draw from (100, 200) to (300, 500).
        if (state == InteractionState.sta_rect) {
            float[] rect = new float[4];
            if (curX > startX) {
                rect[0] = startX;
                rect[2] = curX;
            } else {
                rect[2] = startX;
                rect[0] = curX;
            }
            if (curY > startY) {
                rect[1] = startY;
                rect[3] = curY;
            } else {
                rect[3] = startY;
                rect[1] = curY;
            }
            canvas.drawRect(rect[0], rect[1], rect[2], rect[3], rectPaint);
        }
        // A finished stroke that has not yet been added to the page is still drawn over it here.
        if (state == InteractionState.sta_ink && ink != null)
            ink.a(canvas);
        if (viewListener != null) {
            if (params != null) {
                viewListener.onRenderInfo(params);
            }
        }
    }

    @Override
    public void setAnnotListener(AnnotListener listener) {
        annotListener = listener;
    }

    @Override
    public void setEventListener(ReaderCallback listener) {
        viewListener = listener;
    }

    @Override
    public void findStart(String text, boolean matchCase, boolean wholeWord) {
        // The search starts from currentPage; find then moves through the results.
        searcher.startSearch(document, currentPage, text, matchCase, wholeWord);
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        boolean ret = true;
        // Without a document or a positive view size, the event is reported as not consumed.
        if (document == null || viewWidth <= 0 || viewHeight <= 0)
            return false;
        // The gesture detector sees every event first. Only events it does not consume reach the
        // mode handler chosen by state.
        if (!gestureDetector.onTouchEvent(event)) {
            if (state == InteractionState.sta_ink) {
                ret = handleInkTouch(event);
            } else if (state == InteractionState.sta_rect) {
                ret = handleRectTouch(event);
            } else {
                ret = handleScrollTouch(event);
            }
        }
        return ret;
    }

    @Override
    public boolean setEditText(String text) {
        // Acts only while an annotation is selected, meaning sta_annot with a non-zero annotIndex;
        // otherwise it returns false without touching curTile.
        if (state != InteractionState.sta_annot || annotIndex == 0) return false;
        return curTile.setEditText(annotIndex, text);
    }

    @Override
    public int find(int dir) {
        int returnValue;
        // A move result of 1 returns 0 and reports a match, and 0 returns -1 and reports none. Any
        // other value hands the searcher to the render thread and returns 1 without calling
        // onFound.
        int moveResult = searcher.moveCursor(dir);
        if (moveResult == 1) {
            if (viewListener != null) {
                viewListener.onFound(true);
                viewListener.onRedraw();
            }
            returnValue = 0;
        } else if (moveResult == 0) {
            if (viewListener != null) {
                viewListener.onFound(false);
                viewListener.onRedraw();
            }
            returnValue = -1;
        } else {
            renderer.postSearch(searcher);
            returnValue = 1;
        }
        return returnValue;
    }

    @Override
    public Document getDocument() {
        return document;
    }

    @Override
    public boolean setComboItem(String item) {
        // Uses the same selected-annotation guard as setEditText.
        if (state != InteractionState.sta_annot || annotIndex == 0) return false;
        return curTile.setComboItem(annotIndex, item);
    }

    @Override
    public void prevPage() {
        // Passes through setPage's state check and clamping, so it does nothing during a gesture.
        setPage(currentPage - 1);
    }

    @Override
    public boolean addMarkup(int type) {
        // Acts on whatever selection curTile holds and returns curTile's result.
        return curTile.highlightSelection(type);
    }

    @Override
    public void nextPage() {
        setPage(currentPage + 1);
    }

    @Override
    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    public AnnotListener getAnnotListener() {
        return annotListener;
    }

    @Override
    public ReaderCallback getEventListener() {
        return viewListener;
    }

    @Override
    public PagePosition getPosition() {
        // Only the page is reported; both offsets are always zero in this view.
        PagePosition pos = new PagePosition();
        pos.page = currentPage;
        pos.offsetX = 0;
        pos.offsetY = 0;
        return pos;
    }

    @Override
    public void startInk() {
        // Any pending edit is committed first, because commitEdit clears the state that startInk
        // sets.
        commitEdit();
        state = InteractionState.sta_ink;
        // Clearing ink and annotIndex makes the next down event in handleInkTouch create a fresh
        // Ink instead of committing an old one.
        ink = null;
        annotIndex = 0;
    }


    @Override
    public void performAnnot() {
        // All annotation data is read before commitEdit clears the selection state.
        if (state == InteractionState.sta_annot) {
            int linkPage = curTile.getAnnotDest(annotIndex);
            String linkURI = curTile.getAnnotUri(annotIndex);
            String filePath = curTile.getAnnotSound(annotIndex);
            String movie = curTile.getAnnotMovie(annotIndex);
            String rendition = curTile.getAnnotRendition(annotIndex);
            String remoteLink = curTile.getAnnotRemoteLink(annotIndex);
            // commitEdit leaves the state at sta_none, which setPage requires, so the link jump
            // below can take effect.
            commitEdit();
            // Only destinations of 0 or more jump.
            if (linkPage >= 0) {
                setPage(linkPage);
            }
            if (linkURI != null) {
                if (viewListener != null) {
                    viewListener.onUriOpen(linkURI);
                }
            }
            // Each string below is cut after its own last separator.
            int fileBase = -1;
            // The separator search falls back from backslash to slash to colon. If none is found,
            // fileBase stays -1 and the whole string is kept. For example, C:\media\clip.wav
            // becomes clip.wav, and snd:beep becomes beep, each joined to Global.n with a slash.
            if (filePath != null) {
                fileBase = filePath.lastIndexOf('\\');
                if (fileBase < 0) {
                    fileBase = filePath.lastIndexOf('/');
                }
                if (fileBase < 0) {
                    fileBase = filePath.lastIndexOf(':');
                }
                filePath = Global.n + "/" + filePath.substring(fileBase + 1);
                // The sound is saved to the built path before onPlaySound receives that same path.
                curTile.saveAnnotSound(annotIndex, filePath);
                if (viewListener != null) {
                    viewListener.onPlaySound(filePath);
                }
            }
            if (movie != null) {
                // Passed in all zero and read back after saveAnnotMovie, since it is also handed to
                // onPlayMovie.
                int[] rect = new int[4];
                fileBase = movie.lastIndexOf('\\');
                if (fileBase < 0) {
                    fileBase = movie.lastIndexOf('/');
                }
                if (fileBase < 0) {
                    fileBase = movie.lastIndexOf(':');
                }
                filePath = Global.n + "/" + movie.substring(fileBase + 1);
                curTile.saveAnnotMovie(annotIndex, rect, filePath);
                if (viewListener != null) {
                    viewListener.onPlayMovie(rect, filePath);
                }
            }
            // Renditions and remote links follow the same path-building and save-then-notify
            // order.
            if (rendition != null) {
                fileBase = rendition.lastIndexOf('\\');
                if (fileBase < 0) {
                    fileBase = rendition.lastIndexOf('/');
                }
                if (fileBase < 0) {
                    fileBase = rendition.lastIndexOf(':');
                }
                filePath = Global.n + "/" + rendition.substring(fileBase + 1);
                curTile.saveAnnotRendition(annotIndex, filePath);
                if (viewListener != null) {
                    viewListener.onOpenRendition(filePath);
                }
            }
            if (remoteLink != null) {
                fileBase = remoteLink.lastIndexOf('\\');
                if (fileBase < 0) {
                    fileBase = remoteLink.lastIndexOf('/');
                }
                if (fileBase < 0) {
                    fileBase = remoteLink.lastIndexOf(':');
                }
                filePath = Global.n + "/"
                        + remoteLink.substring(fileBase + 1);
                curTile.saveAnnotRemoteLink(annotIndex, filePath);
                if (viewListener != null) {
                    viewListener.onOpenRemoteLink(filePath);
                }
            }
        }
    }

    @Override
    public String getAnnotText() {
        // Returns null unless an annotation is selected.
        if (state != InteractionState.sta_annot || annotIndex == 0) return null;
        return curTile.getAnnotText(annotIndex);
    }

    @Override
    public String getAnnotSubject() {
        // Uses the same selection guard as getAnnotText.
        if (state != InteractionState.sta_annot || annotIndex == 0) return null;
        return curTile.getAnnotSubject(annotIndex);
    }

    @Override
    public void startRect() {
        // The pending edit is committed, which also resets the state, before rectangle mode is
        // entered.
        commitEdit();
        state = InteractionState.sta_rect;
        annotIndex = 0;
        annotRect = null;
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setColor(Global.d);
        // The outline width scales with the tile zoom: 2 pixels at zoom 1, 3 at zoom 1.5.
        // commitEdit passes the same width to addAnnotAt.
        rectPaint.setStrokeWidth(2.0f * curTile.zoom);
        rectPaint.setStrokeCap(Paint.Cap.ROUND);
        rectPaint.setStrokeJoin(Paint.Join.ROUND);
        // All corners start at -10, so drawOn draws a zero-size rectangle outside the view until
        // the first touch.
        curX = -10.0f;
        startX = -10.0f;
        curY = -10.0f;
        startY = -10.0f;
    }

    /**
     * Cancels the current edit: the selected annotation is removed, a rectangle is discarded and an
     * unfinished ink stroke is released without being added.
     */
    @Override
    public void cancelEdit() {
        // The three checks run in sequence, but each branch sets sta_none, so at most one of them
        // acts.
        if (state == InteractionState.sta_annot) {
            curTile.removeAnnot(annotIndex);
            state = InteractionState.sta_none;
            renderer.postCancelAndRender(curTile);
            if (viewListener != null) {
                viewListener.onRedraw();
            }
            if (annotListener != null) {
                annotListener.refreshAnnots();
                annotListener.invalidateView();
            }
        }
        if (state == InteractionState.sta_rect) {
            annotRect = null;
            state = InteractionState.sta_none;
            annotIndex = 0;
            if (viewListener != null)
                viewListener.onRedraw();
            if (annotListener != null)
                annotListener.invalidateView();
        }
        if (state == InteractionState.sta_ink) {
            if (ink != null) {
                ink.a();
                ink = null;
            }
            annotIndex = 0;
            state = InteractionState.sta_none;
            if (viewListener != null)
                viewListener.onRedraw();

            if (annotListener != null)
                annotListener.invalidateView();
        }
    }

    /**
     * Saves whatever the current mode has built, then re-renders curTile. A selected annotation
     * gets annotRect as its rectangle, a held ink stroke becomes an ink annotation, and a
     * rectangle is sorted and added with a zoom-scaled width. The final assignment clears any
     * state, including hold and scroll, so close, startInk, startRect and performAnnot also rely
     * on it to leave gesture modes.
     */
    @Override
    public void commitEdit() {
        if (state == InteractionState.sta_annot) {
            curTile.setAnnotRect(annotIndex, annotRect);
            renderer.postCancelAndRender(curTile);
            if (viewListener != null) {
                viewListener.onRedraw();
            }
            state = InteractionState.sta_none;
            if (annotListener != null) {
                annotListener.refreshAnnots();
                annotListener.invalidateView();
            }
        }
        if (state == InteractionState.sta_ink) {
            // If no stroke was drawn since startInk, the mode is still left without adding
            // anything.
            if (ink != null) {
                curTile.addInkAnnot(ink, 0, 0);
                ink.a();
                ink = null;
                annotIndex = 0;
                renderer.postCancelAndRender(curTile);
                if (viewListener != null) {
                    viewListener.onRedraw();
                }
                if (annotListener != null) {
                    annotListener.refreshAnnots();
                }
            }
            state = InteractionState.sta_none;
            if (annotListener != null) {
                annotListener.invalidateView();
            }

        }
        if (state == InteractionState.sta_rect) {
            // Corners are sorted as in drawOn, so the saved rectangle matches the outline shown
            // while dragging.
            float[] rect = new float[4];
            if (curX > startX) {
                rect[0] = startX;
                rect[2] = curX;
            } else {
                rect[2] = startX;
                rect[0] = curX;
            }
            if (curY > startY) {
                rect[1] = startY;
                rect[3] = curY;
            } else {
                rect[3] = startY;
                rect[1] = curY;
            }
            curTile.addAnnotAt(rect, 2.0f * curTile.zoom);
            annotIndex = 0;
            renderer.postCancelAndRender(curTile);
            if (viewListener != null) {
                viewListener.onRedraw();
            }
            if (annotListener != null) {
                annotListener.refreshAnnots();
            }
            state = InteractionState.sta_none;
            if (annotListener != null) {
                annotListener.invalidateView();
            }
        }
        state = InteractionState.sta_none;
    }

    @Override
    public RenderThread getRenderThread() {
        // Null until the first open.
        return renderer;
    }

}
