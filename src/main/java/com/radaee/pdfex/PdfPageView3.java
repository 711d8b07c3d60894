package com.radaee.pdfex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Ink;

public class PdfPageView3 implements PdfView {
    // Visual customization
    private int backColor = Color.LTGRAY; 
    int pageGap = 4;
    
    // Document access
    Document document = null;
    private int viewWidth = 0, viewHeight = 0;
    public float minZoom = 0.2f;   
    public float maxZoom = 4.0f;  
    
    // Selection and search tools
    private TextSearcher searchHelper = null;
    
    // Threading and timing
    private Handler handler = null;                
    RenderThread taskRunner = null;              
    private TickTimer ticker = null;         
    
    // Gesture detection
    private GestureDetector gestureDetector = null;
    
    // Page rendering
    int currentPage = 0;  // First page visible in current viewport
    PageView[] pageItems = null;        // Array of visible page view components
    int visibleCount = 0;   // How many page views are currently in use
    private Bitmap pageBitmap = null;    // Document content bitmap
    
    // Touch interaction
    InteractionState state = InteractionState.sta_none; 
    private boolean verticalOnly = false;        
    
    boolean longPressEnabled = true;
    private int minPageWidth = 0, minPageHeight = 0, maxPageWidth = 0, maxPageHeight = 0;          // Smallest and largest page width and height at current scale
    int scrollX = 0, scrollY = 0;               // Current scroll position
    private int contentWidth = 0, contentHeight = 0;          // Total content size 
    
    // Zoom state
    float scale = 0.2f;  // Current zoom factor
    
    int annotIndex = 0;           // Drawing step, or index of the selected annotation
    PagePosition selection;         // Page position of the current annotation, ink or rectangle
    int flingX, flingY;  // Fling distance left to scroll; reset when a pan starts
    
    float downX, downY;
    private float zoomCenterX, zoomCenterY;
    private float startSpan, currentSpan;
    private float startScrollX, startScrollY;
    private Ink currentInk;
    float[] annotRect;
    Paint paint = new Paint();
    
    AnnotListener annotListener = null;
    ReaderCallback callback = null;
    
    /**
     * Converts a point in scrolled document space to a page position
     * Determines which page and position within that page corresponds to the point
     * 
     * @param docX X coordinate in document space
     * @param docY Y coordinate in document space
     * @return Document position with page number and offset values
     */
    final PagePosition locatePoint(int docX, int docY) {
        PagePosition result = new PagePosition();
        if(document != null) {
            if(scale <= 0) {
                // With a zero or negative scale no geometry can be computed, so the result stays
                // on the current page with zero offsets.
                result.page = currentPage;
            } else {
                int x = docX;
                int y = docY;
                int pageHeight = 0;
                
                // Find which page contains this point
                int index = 0;
                for(index = 0; index < document.b(); index++) {
                    // Each page slot is its scaled height plus one gap, truncated to int. At scale
                    // 0.5, a 792-unit page with a gap of 4 gives 396 + 4 = 400 pixels.
                    pageHeight = (int)(document.c(index) * scale) + pageGap;
                    if(y < pageHeight)
                        break;
                    y -= pageHeight;
                }
                
                // The loop ran past every page, so y is beyond the document end. The offset is
                // then the last slot height, not the leftover y.
                if(index >= document.b()) {
                    // Position is past the last page
                    result.page = document.b() - 1;
                    result.offsetY = pageHeight;
                } else {
                    // Position is on a valid page
                    result.page = index;
                    result.offsetY = y;
                }
                
                result.offsetX = x;
                // Adjust for gap
                result.offsetX -= pageGap / 2;
                result.offsetY -= pageGap / 2;
            }
        }
        return result;
    }
    
    /**
     * The pinch only previews while fingers move. The real scale change and relayout happen once,
     * when a finger lifts.
     */
    private boolean handleZoomTouch(MotionEvent event) {
        switch(event.getActionMasked()) {
        case MotionEvent.ACTION_MOVE:
            // Update zoom during pinch gesture
            if(event.getPointerCount() > 1) {
                float dx = event.getX(0) - event.getX(1);
                float dy = event.getY(0) - event.getY(1);
                currentSpan = FloatMath.sqrt(dx * dx + dy * dy);
                if(callback != null)
                    callback.onRedraw();
            }
            break;
            
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            // End zoom gesture and apply new zoom level
            float newZoom = currentSpan / startSpan * scale;
            if(newZoom < minZoom) newZoom = minZoom;
            if(newZoom > maxZoom) newZoom = maxZoom;
            
            if(scale != newZoom) {
                // Find point under zoom center
                PagePosition pos = locatePoint(scrollX + (int)zoomCenterX, scrollY + (int)zoomCenterY);
                
                // Scale position by zoom ratio
                pos.offsetX = (int)(pos.offsetX * newZoom / scale);
                pos.offsetY = (int)(pos.offsetY * newZoom / scale);
                
                // Scale is assigned before computeLayout, which rebuilds the page bounds and the
                // pageItems array for the new zoom. computeLayout may also clamp scale again.
                scale = newZoom;
                computeLayout();
                
                // Convert the scaled page position back to document pixels by adding the page top
                // and half-gap. Then subtract the focus so the same content stays under the
                // fingers.
                scrollX = pos.offsetX + pageGap / 2;
                scrollY = pos.offsetY + pageTop(pos.page) + pageGap / 2;
                scrollTo(scrollX - (int)zoomCenterX, scrollY - (int)zoomCenterY);
                
                // Wait for pages to render with new zoom
                for(int i = 0; i < visibleCount; i++) {
                    pageItems[i].waitReady();
                }
                
                if(callback != null)
                    callback.onRedraw();
            }
            state = InteractionState.sta_none;
            break;
        }
        return true;
    }
    
    /**
     * Moves the viewport to (n_x, n_y) in document pixels, clamped to the content size. It then
     * reuses, closes or creates PageView entries so that pageItems[0] always holds currentPage.
     */
    final void scrollTo(int n_x, int n_y) {
        if(document == null || scale <= 0) return;
        
        // The page is captured before moving so onPageChanged fires only when the reported page
        // actually changes.
        int oldPage = getCurrentPage();
        
        // Constrain to valid bounds
        if(n_x + viewWidth > contentWidth) n_x = contentWidth - viewWidth;
        if(n_x < 0) n_x = 0;
        if(n_y + viewHeight > contentHeight) n_y = contentHeight - viewHeight;
        if(n_y < 0) n_y = 0;
        
        // New position
        PagePosition pos = locatePoint(n_x, n_y);
        
        // Determine which old pages can be reused
        int dp = pos.page - currentPage;
        // py is where the first visible page's top lands in view coordinates. It is zero or
        // negative when that page is partly scrolled off the top.
        int py = -pos.offsetY;
        
        // See if scrolled more than one "screen" - better to release all old items
        if(dp == 0) { 
            // Same starting page - no layer shifting needed
        } else if(dp < -visibleCount || dp > visibleCount) {
            // More than a full screen shift - release all items
            for(int i = 0; i < visibleCount; i++) {
                taskRunner.postClose(pageItems[i]);
                pageItems[i] = null;
            }
        } else {
            // Shift items for reuse
            int i = 0;
            // Scrolling back by -dp pages moves items right by -dp slots. The copy runs from the
            // end so no entry is overwritten before it is moved. The freed leading slots are then
            // nulled to be rebuilt.
            if(dp < 0) {
                // Moving to earlier pages - shift items toward the end
                i = visibleCount;
                while(i > 0) {
                    i--;
                    pageItems[i - dp] = pageItems[i];
                }
                for(i = -dp; i > 0;) {
                    i--;
                    pageItems[i] = null;
                }
            } else {
                // Moving to later pages - release leading items and shift the rest
                for(i = 0; i < dp; i++) {
                    taskRunner.postClose(pageItems[i]);
                }
                for(i = 0; i < visibleCount - dp; i++) {
                    pageItems[i] = pageItems[i + dp];
                }
                for(; i < visibleCount; i++) {
                    pageItems[i] = null;
                }
            }
        }
        
        // Create page views for pages now visible
        int dp_count = pageItems.length;
        int now_count = 0;
        // The loop is limited both by array capacity and by the pages remaining after pos.page, so
        // it never indexes past the last page.
        if(dp_count > document.b() - pos.page) dp_count = document.b() - pos.page;
        
        // Pages are added until the next one would start below the view bottom. Entries surviving
        // the shift are kept, and only null slots get a new PageView and render request.
        while(py < viewHeight && now_count < dp_count) {
            if(pageItems[now_count] == null) {
                pageItems[now_count] = new PageView(document, pos.page + now_count, scale, (int)(document.b(pos.page + now_count) * scale),(int)(document.c(pos.page + now_count) * scale));
                taskRunner.postReleaseAndRender( pageItems[now_count]);
            }
            py += document.c(pos.page + now_count) * scale + pageGap;
            now_count++;
        }
        visibleCount = now_count;
        currentPage = pos.page;
        
        // Slots beyond the visible range are closed so their render resources are released.
        while(now_count < pageItems.length) {
            if(pageItems[now_count] != null) {
                taskRunner.postClose(pageItems[now_count]);
                pageItems[now_count] = null;
            }
            now_count++;
        }
        
        scrollX = n_x;
        scrollY = n_y;
        int page = getCurrentPage();
        if(page != oldPage && callback != null) callback.onPageChanged(page);
    }
    
    /**
     * A single finger pans from the scroll position captured on down. A second finger while
     * holding switches to pinch zoom.
     */
    private boolean handlePanTouch(MotionEvent event) {
        switch(event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // Start touch lock (pan mode)
            if(state == InteractionState.sta_none) {
                flingX = 0;
                flingY = 0;
                state = InteractionState.sta_hold;
                downX = event.getX();
                downY = event.getY();
                startScrollX = scrollX;
                startScrollY = scrollY;
            }
            break;
            
        case MotionEvent.ACTION_MOVE:
            // During pan, update scroll position
            if(state == InteractionState.sta_hold) {
                // When verticalOnly is set, horizontal movement is ignored and only vertical scrolling
                // follows the finger.
                if(verticalOnly)
                    scrollTo((int)startScrollX, (int)(startScrollY + downY - event.getY()));
                else
                    scrollTo((int)(startScrollX + downX - event.getX()), (int)(startScrollY + downY - event.getY()));
                if(callback != null)
                    callback.onRedraw();
            }
            break;
            
        case MotionEvent.ACTION_UP:
            // End pan operation
            if(state == InteractionState.sta_hold) {
                if(verticalOnly)
                    scrollTo((int)startScrollX, (int)(startScrollY + downY - event.getY()));
                else
                    scrollTo((int)(startScrollX + downX - event.getX()), (int)(startScrollY + downY - event.getY()));
                if(callback != null)
                    callback.onRedraw();
                state = InteractionState.sta_none;
            }
            break;
            
        case MotionEvent.ACTION_POINTER_DOWN:
            // Two finger touch - transition to zoom mode
            if(state == InteractionState.sta_hold) {
                if(event.getPointerCount() > 1) {
                    float dx = event.getX(0) - event.getX(1);
                    float dy = event.getY(0) - event.getY(1);
                    
                    // Save zoom center point
                    downX = (int)((event.getX(0) + event.getX(1)) / 2);
                    zoomCenterX = downX;
                    downY = (int)((event.getY(0) + event.getY(1)) / 2);
                    zoomCenterY = downY;
                    
                    // Calculate initial span
                    currentSpan = FloatMath.sqrt(dx * dx + dy * dy);
                    // Start and current span are equal here, so the preview begins at ratio 1.
                    startSpan = currentSpan;
                    
                    state = InteractionState.sta_zoom;
                }
            }
            break;
        }
        return true;
    }
    
    /**
     * Returns the document-pixel top of a page's slot by summing the preceding slots, using the
     * same truncation as locatePoint so the two stay consistent.
     */
    int pageTop(int page) {
        int psum = 0;
        if(document != null) {
            for(int i = 0; i < page; i++) {
                psum += (int)(document.c(i) * scale) + pageGap;
            }
        }
        return psum;
    }
    
    /**
     * The drag delta from downX/downY is added to the anchor offset in selection.
     * startScrollX/startScrollY are reused here to hold the current finger position.
     */
    private boolean handleSelectTouch(MotionEvent event) {
        switch(event.getActionMasked()) {
        case MotionEvent.ACTION_MOVE:
            // Update selection rectangle during drag
            if(state == InteractionState.sta_sel && selection != null) {
                startScrollX = event.getX();
                startScrollY = event.getY();
                float[] pt0 = new float[2];
                float[] pt1 = new float[2];
                pt0[0] = selection.offsetX;
                pt0[1] = selection.offsetY;
                pt1[0] = pt0[0] + startScrollX - downX;
                pt1[1] = pt0[1] + startScrollY - downY;
                // pageItems is indexed relative to currentPage, so the selected page must still be
                // among the visible items.
                pageItems[selection.page - currentPage].setSelectionRange(pt0, pt1);
                if(callback != null) callback.onRedraw();
            }
            break;
            
        case MotionEvent.ACTION_UP:
            // Complete text selection on touch up
            if(state == InteractionState.sta_sel) {
                if(selection != null) {
                    startScrollX = event.getX();
                    startScrollY = event.getY();
                    float[] pt0 = new float[2];
                    float[] pt1 = new float[2];
                    pt0[0] = selection.offsetX;
                    pt0[1] = selection.offsetY;
                    pt1[0] = pt0[0] + startScrollX - downX;
                    pt1[1] = pt0[1] + startScrollY - downY;
                    pageItems[selection.page - currentPage].setSelectionRange(pt0, pt1);
                    if(callback != null) {
                        callback.onRedraw();
                        callback.onSelectEnd(pageItems[selection.page - currentPage].getSelectedText());
                    }
                }
                state = InteractionState.sta_none;
            }
            break;
        }
        return true;
    }
    
    /**
     * annotRect is kept in page-relative pixels. It is shifted by the scroll and page top here for
     * hit testing in view coordinates.
     */
    private boolean handleAnnotTouch(MotionEvent event) {
        boolean ret = true;
        int annox0 = pageGap / 2 - scrollX;
        int annoy0 = pageTop(selection.page) + pageGap / 2 - scrollY;
        float annox = annotRect[0] + annox0;
        float annoy = annotRect[1] + annoy0;
        float annox1 = annotRect[2] + annox0;
        float annoy1 = annotRect[3] + annoy0;
        float x = event.getX();
        float y = event.getY();
        switch(event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // Check if touch is inside annotation
            if(x < annox || x > annox1 || y < annoy || y > annoy1) {
                // Touch outside annotation - exit annotation mode
                state = InteractionState.sta_none;
                if(annotListener != null) annotListener.invalidateView();
                if(callback != null) callback.onRedraw();
            } else {
                // Start dragging annotation
                downX = x;
                downY = y;
                if(callback != null) callback.onRedraw();
            }
            break;
            
        case MotionEvent.ACTION_MOVE:
            // Move annotation
            {
                float dx = x - downX;
                float dy = y - downY;
                annotRect[0] += dx;
                annotRect[1] += dy;
                annotRect[2] += dx;
                annotRect[3] += dy;
                downX = x;
                downY = y;
                if(callback != null) callback.onRedraw();
            }
            break;
            
        case MotionEvent.ACTION_UP:
            // Finish moving annotation
            {
                float dx = x - downX;
                float dy = y - downY;
                annotRect[0] += dx;
                annotRect[1] += dy;
                annotRect[2] += dx;
                annotRect[3] += dy;
                downX = x;
                downY = y;
                // Releasing the finger commits the moved rectangle through commitEdit, which
                // writes annotRect to the page and leaves annotation mode.
                commitEdit();
            }
            break;
            
        default:
            ret = false;
        }
        return ret;
    }
    
    /**
     * annotIndex is 0 between strokes and 1 during a stroke. Strokes on the same page accumulate
     * in one Ink object.
     */
    private boolean handleInkTouch(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch(event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            if(annotIndex == 0) {
                PagePosition pos = locatePoint(scrollX + (int)x, scrollY + (int)y);
                if(currentInk != null) {
                    // A stroke starting on another page first commits the existing ink to its
                    // page, then starts a new Ink for the new page.
                    if(selection.page != pos.page) {
                        // Different page - finalize current ink and start new one
                        PageView dst = pageItems[selection.page - currentPage];
                        // The ink points are in view coordinates. This offset converts them to
                        // page-relative pixels for the page the ink was started on.
                        float dst_x = scrollX - pageGap / 2;
                        float dst_y = scrollY - pageTop(selection.page) - pageGap / 2;
                        dst.addInkAnnot(currentInk, dst_x, dst_y);
                        currentInk.a();
                        currentInk = null;
                        annotIndex = 0;
                        taskRunner.postCancelAndRender(dst);
                        if(callback != null) callback.onRedraw();
                        // The ink width is Global.c scaled by the current zoom.
                        currentInk = new Ink(Global.c * scale);
                        selection = pos;
                    }
                    // Continue with same ink on the same page
                } else {
                    // Create new ink
                    currentInk = new Ink(Global.c * scale);
                    selection = pos;
                }
                currentInk.a(x, y);
                annotIndex = 1;
                if(callback != null) callback.onRedraw();
            }
            break;
            
        case MotionEvent.ACTION_MOVE:
            // Add points to current ink stroke
            if(annotIndex == 1) {
                currentInk.b(x, y);
                if(callback != null) callback.onRedraw();
            }
            break;
            
        case MotionEvent.ACTION_UP:
            // Complete ink stroke
            if(annotIndex == 1) {
                currentInk.c(x, y);
                annotIndex = 0;
                if(callback != null) callback.onRedraw();
            }
            break;
        }
        return true;
    }
    
   
    /**
     * The start corner is kept in downX/downY and the moving corner in zoomCenterX/zoomCenterY.
     * Drawing and committing normalize the two corners into a proper rectangle.
     */
    private boolean handleRectTouch(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch(event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // Start drawing rectangle
            if(annotIndex == 0) {
                selection = locatePoint(scrollX + (int)x, scrollY + (int)y);
                annotIndex = 1;
                downX = x;
                downY = y;
                zoomCenterX = x;
                zoomCenterY = y;
                if(callback != null) callback.onRedraw();
            }
            break;
            
        case MotionEvent.ACTION_MOVE:
            // Update rectangle size
            if(annotIndex == 1) {
                zoomCenterX = x;
                zoomCenterY = y;
                if(callback != null) callback.onRedraw();
            }
            break;
            
        case MotionEvent.ACTION_UP:
            // Complete rectangle
            if(annotIndex == 1) {
                zoomCenterX = x;
                zoomCenterY = y;
                // Releasing the finger commits the rectangle to the page under the start point.
                commitEdit();
            }
            break;
        }
        return true;
    }
    
   
    /**
     * Returns true when any visible page reports isRendering.
     */
    final boolean hasPendingPage() {
        boolean ret = false;
        for(int i = 0; i < visibleCount; i++) {
            if(pageItems[i].isRendering()) {
                ret = true;
                break;
            }
        }
        return ret;
    }
    
    /**
     * Recomputes zoom limits, page size bounds and total content size for the current scale. It
     * also closes all page views, so a scrollTo is needed afterwards to repopulate them.
     */
    private void computeLayout() {
        if(document != null) {
            int page_cnt = document.b();
            float dw = document.b(0);
            float dh = document.c(0);
            for(int page = 1; page < page_cnt; page++) {
                float tw = document.b(page);
                float th = document.c(page);
                if(dw < tw) dw = tw;
                if(dh < th) dh = th;
            }
             // Calculate minimum zoom to fit the widest page
            minZoom = (viewWidth - pageGap) / dw;
            // Set maximum zoom as multiple of minimum
            if(viewWidth > viewHeight)
                maxZoom = minZoom * Global.g * 0.75f;
            else
                maxZoom = minZoom * Global.g;
            
            if(scale < minZoom) scale = minZoom;
            if(scale > maxZoom) scale = maxZoom;
            // Release any existing page views
            if(pageItems != null) {
                for(int i = 0; i < visibleCount; i++) {
                    taskRunner.postClose(pageItems[i]);
                    pageItems[i] = null;
                }
            }
            // Calculate page size bounds and total size
            maxPageWidth = minPageWidth = (int)(document.b(0) * scale);
            maxPageHeight = minPageHeight = (int)(document.c(0) * scale);
            contentHeight = minPageHeight + pageGap;
            int height;
            // Measure all pages with current scale
            for(int page = 1; page < page_cnt; page++) {
                int width = (int)(document.b(page) * scale);
                height = (int)(document.c(page) * scale);
                if(minPageWidth > width) minPageWidth = width; 
                if(minPageHeight > height) minPageHeight = height; 
                if(maxPageWidth < width) maxPageWidth = width; 
                if(maxPageHeight < height) maxPageHeight = height; 
                contentHeight += height + pageGap;
            }
            contentWidth = maxPageWidth + pageGap;
            // Keep the smallest page slot at least 4 pixels high
            if(minPageHeight + pageGap < 4) minPageHeight = 4 - pageGap;
            // Create array for visible page views (2x screen capacity)
            pageItems = new PageView[(viewHeight / (minPageHeight + pageGap) + 8) * 2];
            int i = pageItems.length;
            while(i > 0) { i--; pageItems[i] = null; }
            visibleCount = 0;
        }
    }
    
    @Override
    public void close() {
        // Pending edits are committed before the page views and threads are torn down.
        commitEdit();
        for(int i = 0; i < visibleCount; i++) {
            taskRunner.postClose(pageItems[i]);
        }
        if(document != null) {
            taskRunner.destroy();
            ticker.stopTicking();
        }
        if(pageBitmap != null) {
            pageBitmap.recycle();
        }
        viewWidth = viewHeight = 0; // the next resize makes a new bitmap
        document = null;
        annotListener = null;
        callback = null;
    }
    
    /**
     * Navigate to a specific page
     * @param page 0-based page index
     */
    @Override
    public void setPage(int page) {
        // Navigation is ignored while a gesture or edit mode is active.
        if(state == InteractionState.sta_none) {
            if(scale <= 0) {
                // Handle invalid scale
                currentPage = page;
                if(callback != null) callback.onPageChanged(page);
            } else {
                // Navigate to page's top
                scrollTo(scrollX, pageTop(page));
                if(callback != null) callback.onRedraw();
            }
        }
    }
    
    @Override
    public void resize(int width, int height) {
        // The view size is tracked from these values. Nothing changes unless the size actually
        // differs.
        if(this.viewWidth != width || viewHeight != height) {
            // Recycle previous bitmap if it exists
            if(pageBitmap != null) {
                pageBitmap.recycle();
            }
            viewWidth = viewHeight = 0; // no bitmap until a size comes
            if(width > 0 && height > 0) {
                pageBitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
                this.viewWidth = width;
                viewHeight = height;
                if(document != null) {
                    commitEdit();
                    // The position is saved in unscaled page units, so it survives the scale reset
                    // and the new minZoom.
                    PagePosition pos = locatePoint(scrollX, scrollY);
                    
                    // Convert view coordinates to document coordinates
                    pos.offsetX = (int)(pos.offsetX / scale);
                    pos.offsetY = (int)(pos.offsetY / scale);
                    
                    // Scale is set low so computeLayout clamps it up to the new minZoom, meaning a
                    // resize always returns to fit-width.
                    scale = 0.2f;
                    computeLayout();
                    
                    // Convert back to view coordinates
                    pos.offsetX = (int)(pos.offsetX * scale);
                    pos.offsetY = (int)(pos.offsetY * scale);
                    
                    scrollTo(pos.offsetX, pos.offsetY + pageTop(pos.page));
                }
            }
        }
    }
    
    /**
     * 
     * @param context context used for the gesture detector
     * @param doc PDF document
     * @param back_color background color of reader, (ARGB) <br/>
     * @param page_gap display gap between pages in pixels
     */
    @Override
    public void open(Context context, Document doc, int back_color, int page_gap) {
        backColor = back_color;
        pageGap = page_gap;
        
        // Any previously opened document is released first; the listeners the host has set stay.
        AnnotListener annot = annotListener;
        ReaderCallback event = callback;
        close();
        annotListener = annot;
        callback = event;
        
        document = doc;
        currentPage = 0;
        
        // Initialize search helper
        searchHelper = new TextSearcher();
        
        handler = new PageViewHandler(this);
        
        taskRunner = new RenderThread(handler);
        taskRunner.start();
        
        ticker = new TickTimer(handler);
        ticker.startTicking();
        
        // A GestureDetector that takes a context is tried first, with the context-free constructor
        // used if that throws.
        try {
            // Prefer the constructor taking a context
            gestureDetector = new GestureDetector(context, new PageViewGestureListener(this));
        } catch (Exception e) {
            // Fall back to legacy version without context
            gestureDetector = new GestureDetector(new PageViewGestureListener(this));
        }
        
        // Reset scroll position
        scrollX = 0;
        scrollY = 0;
        scale = 0.2f;
        
        computeLayout();
        
        // This fills pageItems for the first screen; computeLayout leaves it empty.
        scrollTo(0, 0);
        
        // Notify UI to update
        if(callback != null) callback.onRedraw();
    }
    
    
    @Override
    public void drawOn(Canvas canvas) {
        if(document != null && viewWidth > 0) {
            // During a pinch the last rendered bitmap is scaled around the focus point instead of
            // re-rendering pages.
            if(state == InteractionState.sta_zoom) {
                // During zoom gesture - render zoomed preview
                float mat_scale = currentSpan / startSpan * scale;
                
                if(mat_scale < minZoom) mat_scale = minZoom;
                if(mat_scale > maxZoom) mat_scale = maxZoom;
                
                // Convert to relative scale for preview rendering
                mat_scale /= scale;
                
                // Create transformation matrix
                final Matrix matrix = new Matrix();
                
                // Apply scale centered on zoom focus point
                matrix.setScale(mat_scale, mat_scale, zoomCenterX, zoomCenterY);
                
                // Draw the zoomed preview
                canvas.drawBitmap(pageBitmap, matrix, null);
            } else {
                PagePosition pos = locatePoint(scrollX, scrollY);
                int x0 = -pos.offsetX;
                int py = -pos.offsetY;
                DrawArea overlay = null;
                // Pages are composed into pageBitmap through a native lock. Every Global.drawRect
                // and drawToBitmap call must happen before the unlock.
                int bmp = Global.lockBitmap(pageBitmap);
                
                RenderParams[] params = new RenderParams[visibleCount];
                float[] annot_rect = null;
                Global.drawRect(bmp, backColor, x0 - pageGap / 2, 0, pageGap / 2, viewHeight, 1);
                for(int now_count = 0; now_count < visibleCount; now_count++) {
                    // This fills the gap strip above each page with the background color.
                    Global.drawRect(bmp, backColor, 0, py - pageGap, viewWidth, pageGap, 1);
                    params[now_count] = new RenderParams();
                    // Collect per-page render info for the listener
                    params[now_count].canvas = canvas;
                    params[now_count].left = x0;
                    params[now_count].top = py;
                    params[now_count].right = pageItems[now_count].width + x0;
                    params[now_count].bottom = pageItems[now_count].height + py;
                    // ready is true when the page is not rendering.
                    params[now_count].ready = !pageItems[now_count].isRendering();
                    params[now_count].timestamp = pageItems[now_count].renderTime;
                    params[now_count].scale = pageItems[now_count].zoom;
                    params[now_count].pageIndex = currentPage + now_count;
                    
                    // Draw the page content into the main bitmap
                    pageItems[now_count].drawToBitmap(bmp, x0, py);
                    
                    int x1 = x0 + pageItems[now_count].width;
                    int pw = viewWidth - x1;
                    
                    // Fill the area right of the page with background color
                    Global.drawRect(bmp, backColor, x1, py, pw, pageItems[now_count].height, 1);
                    
                    // Draw any search highlights on this page
                    if(searchHelper.getPageIndex() == pos.page + now_count)
                        searchHelper.drawHighlights(bmp, pageItems[now_count], x0, py);
                    
                    // Draw any text selection rectangles that might be present
                    DrawArea overlay0 = pageItems[now_count].drawSelection(bmp, x0, py);
                    // Only the last page that returns a selection overlay is kept.
                    if(overlay0 != null)
                        overlay = overlay0;
                    
                    // Process annotation rectangles if in annotation editing mode
                    if(state == InteractionState.sta_annot && selection.page == currentPage + now_count) {
                        annot_rect = new float[4];
                        annot_rect[0] = annotRect[0] + x0;
                        annot_rect[1] = annotRect[1] + py;
                        annot_rect[2] = annotRect[2] + x0;
                        annot_rect[3] = annotRect[3] + py;
                    }
                    
                    // Move to next page position
                    py += document.c(pos.page + now_count) * scale + pageGap;
                }
                // Fill the bottom area after all pages with background color
                Global.drawRect(bmp, backColor, 0, py - pageGap, viewWidth, viewHeight - (py - pageGap), 1);
                
                // When Global.m is set, the composed bitmap is inverted before display.
                if(Global.m)
                    Global.invertBmp(bmp);
                Global.unlockBitmap(pageBitmap, bmp);
                canvas.drawBitmap(pageBitmap, 0, 0, null);
                
                // 绘制批注矩形边框
                if(annot_rect != null) {
                    canvas.drawRect(annot_rect[0], annot_rect[1], annot_rect[2], annot_rect[3], paint);
                }
                
                // 如果在绘制矩形模式，绘制当前矩形
                if(state == InteractionState.sta_rect) {
                    float[] rect_pos = new float[4];
                    
                    // 规范化矩形坐标
                    if(downX > zoomCenterX) {
                        rect_pos[0] = zoomCenterX;
                        rect_pos[2] = downX;
                    } else {
                        rect_pos[2] = zoomCenterX;
                        rect_pos[0] = downX;
                    }
                    
                    if(downY > zoomCenterY) {
                        rect_pos[1] = zoomCenterY;
                        rect_pos[3] = downY;
                    } else {
                        rect_pos[3] = zoomCenterY;
                        rect_pos[1] = downY;
                    }
                    
                    canvas.drawRect(rect_pos[0], rect_pos[1], rect_pos[2], rect_pos[3], paint);
                }
                
                // 如果在墨迹绘制模式，绘制当前墨迹
                if(state == InteractionState.sta_ink && currentInk != null) {
                    currentInk.a(canvas);
                }
                
                // 通知监听器绘制覆盖内容
                if(callback != null) {
                    if(overlay != null)
                        overlay.canvas = canvas;
                    callback.onOverlayDraw(overlay);
                    for(int i = 0; i < visibleCount; i++) {
                        callback.onRenderInfo(params[i]);
                    }
                }
            }
        }
    }
    
    @Override
    public void setAnnotListener(AnnotListener listener) {
        annotListener = listener;
    }
    @Override
    public void setEventListener(ReaderCallback listener) {
        callback = listener;
    }
    
    /**
     * Starts a text search from the current page
     * @param text text to find
     * @param matchCase match case
     * @param wholeWord match whole words only
     */
    @Override
    public void findStart(String text, boolean matchCase, boolean wholeWord) {
        searchHelper.startSearch(document, currentPage, text, matchCase, wholeWord);
       
    }

    /**
     * Zooms to a multiple of the minimum zoom, keeping the given point in place.
     *
     * @param zoom zoom ratio relative to the minimum zoom
     * @param xc X coordinate to center on
     * @param yc Y coordinate to center on
     * @param drawnow wait for the pages to be ready
     * @return false when another interaction is in progress
     */
    public boolean zoomAt(float zoom, float xc, float yc,
            boolean drawnow) {
        boolean ret = false;
        if(state == InteractionState.sta_none) {
            // zoom is relative to minZoom, so 1 means fit-width.
            float mat_scale = minZoom * zoom;
            if(mat_scale > maxZoom) mat_scale = maxZoom;
            if(scale != mat_scale){
                PagePosition pos = locatePoint(scrollX + (int)xc, scrollY + (int)yc);
                
                // Adjust position for new scale
                pos.offsetX = (int)(pos.offsetX * mat_scale / scale);
                pos.offsetY = (int)(pos.offsetY * mat_scale / scale);
                
                scale = mat_scale;
                computeLayout();
                
                // Calculate new scroll position
                scrollX = pos.offsetX + pageGap / 2;
                scrollY = pos.offsetY + pageTop(pos.page) + pageGap / 2;
                scrollTo(scrollX - (int)xc, scrollY - (int)yc);
                
                if(drawnow){
                    for(int i = 0; i < visibleCount; i++) {
                        pageItems[i].waitReady();
                    }
                }
                
                if(callback!=null) callback.onRedraw();
            }
            // The result is true whenever the view was idle, even if the scale did not change.
            ret = true;
        }
        return ret;
    }
    
    /**
     * handle touch event.
     *
     * @param event event
     * @return touch result
     **/
    @Override
    public boolean onTouch(MotionEvent event) {
        if(document==null || viewWidth<=0 || viewHeight<=0) return false;
        // An active edit mode handles the event first. Gesture detection, zoom, selection and pan
        // get it only when that handler declines.
        if(state==InteractionState.sta_annot && handleAnnotTouch(event)) return true;
        if(state==InteractionState.sta_ink && handleInkTouch(event)) return true;
        if(state==InteractionState.sta_rect && handleRectTouch(event)) return true;
        if(gestureDetector.onTouchEvent(event)) return true;
        if(state==InteractionState.sta_zoom) return handleZoomTouch(event);
        if(state==InteractionState.sta_sel || state==InteractionState.sta_sel_prepare) return handleSelectTouch(event);
        return handlePanTouch(event);
    }
    
    /**
     * Sets the value of the selected text field
     * 
     * @param text
     * @return whether the text was set
     */
    @Override
    public boolean setEditText(String text) {
        boolean ret = false;
        
        // Only try to set if we're in annotation mode with a selection
        if(state == InteractionState.sta_annot && selection != null) {
            PageView view = pageItems[selection.page - currentPage];
            
            // Try to set the text
            if(view.setEditText(annotIndex, text)) {
                // Notify listeners of changes
                if(annotListener != null) {
                    annotListener.refreshAnnots();
                    annotListener.invalidateView();
                }
                ret = true;
            }
        }
        
        return ret;
    }
    
    @Override
    public int find(int dir) {
        int ret = 0;
        // moveCursor returns 1 for a hit, which scrolls to it, and 0 for no more results. Any
        // other value queues the search on the render thread.
        int search_status = searchHelper.moveCursor(dir);
        if(search_status == 1){
            if(callback!=null) callback.onFound(true);
            scrollToSearchHit();
        }else if(search_status == 0){
            if(callback!=null) {
                callback.onFound(false);
                callback.onRedraw();
            }
            ret = -1;
        }else{
            taskRunner.postSearch(searchHelper);
            ret = 1;
        }
        
        return ret;
    }
    
    /**
     * get the opened document of editor.
     *
     * @return current document
     **/
    @Override
    public Document getDocument() {
        return document;
    }
    
    /**
     * Selects an item of the selected combo box
     * 
     * @param item The text of the item to select
     * @return Whether the item was selected
     */
    @Override
    public boolean setComboItem(String item) {
        boolean ret = false;
        
        // Only try to set if we're in annotation mode with a selection
        if(state == InteractionState.sta_annot && selection != null) {
            PageView view = pageItems[selection.page - currentPage];
            
            // Try to select the item
            if(view.setComboItem(annotIndex, item)) {
                // Notify listeners of changes
                if(annotListener != null) {
                    annotListener.refreshAnnots();
                    annotListener.invalidateView();
                }
                ret = true;
            }
        }
        
        return ret;
    }
    @Override
    public void prevPage() {
        // This steps back one page, and does nothing on the first page.
        if(currentPage > 0) setPage(currentPage - 1);
    }
    
    /**
     * Adds a markup of the given type over the selected text of the visible pages and re-renders
     * the pages it applies to.
     *
     * @param type 		markup type passed to each page view
     * @return 	true if any page changed
     */
    @Override
    public boolean addMarkup(int type) {
        boolean ret1 = false;
        
        for(int i = 0; i < visibleCount; i++) {
            if(pageItems[i] == null) continue;
            if( pageItems[i].highlightSelection(type)) {
                taskRunner.postCancelAndRender(pageItems[i]);
                // Each page is re-rendered synchronously so the result is visible before
                // returning.
                pageItems[i].waitReady();
                ret1 = true;
            }
        }
        if( ret1) {
            if(annotListener != null) {
                annotListener.refreshAnnots();
                annotListener.invalidateView();
            }
        }
        
        return ret1;
    }

    
    /**
     * goto next page.
     **/
    @Override
    public void nextPage() {
        // This steps forward one page and stops at the last page.
        if(currentPage < document.b() - 1)
            setPage(currentPage + 1);
    }
    
    /**
     * get current visible page index of editor.
     *
     * @return page index
     **/
    @Override
    public int getCurrentPage() {
        int ret = -1;
        if(document != null) {
            // ret is the top of currentPage in view coordinates. If less than a quarter of the
            // view height of that page is still showing, the next page counts as current.
            ret = -locatePoint(scrollX, scrollY).offsetY;
            if(visibleCount > 0 && ret + pageItems[0].height < viewHeight / 4) ret = currentPage + 1;
            else ret = currentPage;
        }
        return ret;
    }
    
    /**
     * Gets the current annotation listener
     * @return The current annotation listener, or null if none is set
     */
    @Override
    public AnnotListener getAnnotListener() {
        return annotListener;
    }
    
    /**
     * Gets the current event listener
     * @return The current event listener, or null if none is set
     */
    @Override
    public ReaderCallback getEventListener() {
        return callback;
    }
    
    
    /**
     * get the document position at the current scroll offset
     * @return position
     */
    @Override
    public  PagePosition getPosition() {
        return locatePoint(scrollX, scrollY);
    }
    
    /**
     * Starts ink drawing mode
     */
    @Override
    public void startInk() {
        // Finish any pending edit
        commitEdit();
        
        // Switch to ink drawing mode
        state = InteractionState.sta_ink;
        currentInk = null;
        annotIndex = 0;
    }
    
    /**
     * Performs the action of the selected annotation
     */
    @Override
    public void performAnnot() {
        if(selection != null && state == InteractionState.sta_annot) {
            // Get the page view containing the annotation
            PageView pv = pageItems[selection.page - currentPage];
            
            // Get annotation properties
            int link_page = pv.getAnnotDest(annotIndex);
            String link_uri = pv.getAnnotUri(annotIndex);
            String annot_sound = pv.getAnnotSound(annotIndex);
            String annot_movie = pv.getAnnotMovie(annotIndex);
            String annot_rendition = pv.getAnnotRendition(annotIndex);
            String annot_remote_link = pv.getAnnotRemoteLink(annotIndex);
            
            boolean reset_action =pv.isResetAction(annotIndex);
            String f_name = pv.getFieldName(annotIndex);
            
            // Handle form field editing
            if(reset_action) {
            	 // The result of this call is not used.
            	 pv.doResetAction(annotIndex);
                    
                    // Apply changes and redraw
                    taskRunner.postCancelAndRender(pv);
                    if(annotListener != null)
                        annotListener.refreshAnnots();
               
            }
            
            // Notify about field edit event through listener
            if(f_name != null && callback != null) {
                String f_value = pv.getFieldValue(annotIndex);
                callback.onFieldEdit(f_name, f_value);
            }
            
            // Leave annotation mode
            commitEdit();
            
            // Handle internal link navigation
            if(link_page >= 0) {
                setPage(link_page);
            }
            
            // Handle URI links (external)
            if(link_uri != null && callback != null) 
                callback.onUriOpen(link_uri);
            
            // Each path below is moved under Global.n, keeping only its file name
            int pos = -1;
            
            if(annot_sound != null) {
                // The last backslash, slash or colon marks where the file name starts. If none is
                // found, pos stays -1 and the whole string is kept.
                pos = annot_sound.lastIndexOf('\\');
                if(pos < 0) pos = annot_sound.lastIndexOf('/');
                if(pos < 0) pos = annot_sound.lastIndexOf(':');
                String fname = annot_sound.substring(pos + 1);
                annot_sound = Global.n + "/" + fname;
                pv.saveAnnotSound(annotIndex, annot_sound);
                if(callback != null) callback.onPlaySound(annot_sound);
            } 
            
            if(annot_movie != null) {
                // rect is passed as a zeroed array of four values.
                int[] rect = new int[4];
                pos = annot_movie.lastIndexOf('\\');
                if(pos < 0) pos = annot_movie.lastIndexOf('/');
                if(pos < 0) pos = annot_movie.lastIndexOf(':');
                String fname = annot_movie.substring(pos + 1);
                annot_movie = Global.n + "/" + fname;
                pv.saveAnnotMovie(annotIndex, rect, annot_movie);
                if(callback != null) callback.onPlayMovie(rect, annot_movie);
            }
            
            if(annot_rendition != null) {
                pos = annot_rendition.lastIndexOf('\\');
                if(pos < 0) pos = annot_rendition.lastIndexOf('/');
                if(pos < 0) pos = annot_rendition.lastIndexOf(':');
                String fname = annot_rendition.substring(pos + 1);
                annot_rendition = Global.n + "/" + fname;
                pv.saveAnnotRendition(annotIndex, annot_rendition);
                if(callback != null) callback.onOpenRendition(annot_rendition);
            }
            
            if(annot_remote_link != null) {
                pos = annot_remote_link.lastIndexOf('\\');
                if(pos < 0) pos = annot_remote_link.lastIndexOf('/');
                if(pos < 0) pos = annot_remote_link.lastIndexOf(':');
                String fname = annot_remote_link.substring(pos + 1);
                annot_remote_link = Global.n + "/" + fname;
                pv.saveAnnotRemoteLink(annotIndex, annot_remote_link);
                if(callback != null) callback.onOpenRemoteLink(annot_remote_link);
                
            }
        }
    }
    
    /**
     * Reads a value of the selected annotation
     * @return the value, or null if no annotation is selected
     */
    @Override
    public String getAnnotText() {
        String ret = null;
        // Check if we're in annotation mode with a selection
          if(state == InteractionState.sta_annot && selection != null) {
            // Get the page view for the selected page
            PageView view = pageItems[selection.page - currentPage];
            ret = view.getAnnotText(annotIndex);
        }
        return ret;
    }
    
    /**
     * Gets the content of the selected annotation
     * @return The annotation content, or null if no annotation is selected
     */
    @Override
    public String getAnnotSubject() {
        String ret = null;
        // Check if we're in annotation mode with a selection
         if(state == InteractionState.sta_annot && selection != null) {
            // Get the page view for the selected page
            PageView view = pageItems[selection.page - currentPage];
            ret = view.getAnnotSubject(annotIndex);
        }
        return ret;
    }
    
    /**
     * Starts rectangle drawing mode.
     **/
    @Override
    public void startRect() {
        commitEdit();
        state = InteractionState.sta_rect;
        annotIndex = 0;
        // annotRect is cleared, so the draw path uses the corner fields instead.
        annotRect = null;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Global.d);
        paint.setStrokeWidth(2 * scale);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Off-screen corners keep a stale rectangle from being drawn before the first touch.
        downX = -10;
        zoomCenterX = -10;
        downY = -10;
        zoomCenterY = -10;
    }
    
    @Override
    public void cancelEdit() {
        // Handle cancel during annotation mode
        if(state == InteractionState.sta_annot) {
            int now = selection.page - currentPage;
            PageView pv = pageItems[now];
            // The result of this call is not used.
            pv.removeAnnot(annotIndex);
            state = InteractionState.sta_none;
            taskRunner.postCancelAndRender(pv);
            
            if(callback != null)
                callback.onRedraw();
            
            if(annotListener != null) {
                annotListener.refreshAnnots();
                annotListener.invalidateView();
            }
        }
        
        // Cancel rectangle mode
        if(state == InteractionState.sta_rect) {
            annotRect = null;
            state = InteractionState.sta_none;
            annotIndex = 0;
            if(callback != null)
                callback.onRedraw();
            if(annotListener != null)
                annotListener.invalidateView();
        }
        
        // Cancel ink drawing
        if(state == InteractionState.sta_ink) {
            if(currentInk != null) {
                currentInk.a();
                currentInk = null;
            }
            annotIndex = 0;
            state = InteractionState.sta_none;
            if(callback != null)
                callback.onRedraw();
            if(annotListener != null)
                annotListener.invalidateView();
        }
    }
    
    /**
     * Applies pending changes of the current mode and returns to the normal state
     * Handles different modes of operation (annotation, ink, area)
     */
    @Override
    public void commitEdit() {
        // Handle annotation mode
        if(state == InteractionState.sta_annot) {
            PageView pv = pageItems[selection.page - currentPage];
            pv.setAnnotRect(annotIndex, annotRect);
            taskRunner.postCancelAndRender(pv);
            if(callback != null)
                callback.onRedraw();
            state = InteractionState.sta_none;
            if(annotListener != null) {
                annotListener.refreshAnnots();
                annotListener.invalidateView();
            }
        }
        
        // Handle ink mode
        if(state == InteractionState.sta_ink) {
            if(currentInk != null) {
                // The ink is committed only while its page is still in the visible range.
                // Otherwise it stays pending and the mode still exits.
                if(selection.page >= currentPage && selection.page < currentPage + visibleCount) {
                    PageView dst = pageItems[selection.page - currentPage];
                    float dst_x = scrollX - pageGap / 2;
                    float dst_y = scrollY - pageTop(selection.page) - pageGap / 2;
                    dst.addInkAnnot(currentInk, dst_x, dst_y);
                    currentInk.a();
                    currentInk = null;
                    annotIndex = 0;
                    taskRunner.postCancelAndRender(dst);
                    if(callback != null)
                        callback.onRedraw();
                    if(annotListener != null)
                        annotListener.refreshAnnots();
                }
            }
            state = InteractionState.sta_none;
            if(annotListener != null)
                annotListener.invalidateView();
        }
        
        // Handle area mode
        if(state == InteractionState.sta_rect) {
            if(selection != null && selection.page >= currentPage && selection.page < currentPage + visibleCount) {
                PageView dst = pageItems[selection.page - currentPage];
                float[] tmp_pos = new float[4];
                float dst_x = scrollX - pageGap / 2;
                float dst_y = scrollY - pageTop(selection.page) - pageGap / 2;
                if(downX > zoomCenterX) {
                    tmp_pos[0] = zoomCenterX + dst_x;
                    tmp_pos[2] = downX + dst_x;
                } else {
                    tmp_pos[2] = zoomCenterX + dst_x;
                    tmp_pos[0] = downX + dst_x;
                }
                if(downY > zoomCenterY) {
                    tmp_pos[1] = zoomCenterY + dst_y;
                    tmp_pos[3] = downY + dst_y;
                } else {
                    tmp_pos[3] = zoomCenterY + dst_y;
                    tmp_pos[1] = downY + dst_y;
                }
                // The stroke width is two pixels at the current zoom, matching the preview paint.
                dst.addAnnotAt(tmp_pos, 2 * scale);
                annotIndex = 0;
                taskRunner.postCancelAndRender(dst);
                if(callback != null)
                    callback.onRedraw();
                if(annotListener != null)
                    annotListener.refreshAnnots();
            }
            state = InteractionState.sta_none;
            if(annotListener != null)
                annotListener.invalidateView();
        }
        state = InteractionState.sta_none;
    }
    
    @Override
    public RenderThread getRenderThread() {
        return taskRunner;
    }
    
    public void scrollToSearchHit() {
        // Get search result data
        int pageIndex = searchHelper.getPageIndex();
        if(pageIndex >= 0 && pageIndex < document.b()) {
            // Get hit rectangle in PDF coordinates
            float[] rect = searchHelper.getHitRect();
            if(rect != null) {
                // Convert PDF coordinates to device coordinates
                rect[0] *= scale;
                // PDF y grows upward, so it is flipped against the page height before scaling to
                // view pixels.
                rect[1] = (document.c(pageIndex) - rect[1]) * scale;
                // The hit is aimed at a quarter of the view in from the top-left corner.
                int w = viewWidth / 4;
                int h = viewHeight / 4;
                
                int x = (int)rect[0] - w;
                int y = (int)rect[1] - h + pageTop(pageIndex);
                // Keep the current offset when the hit is already in view, otherwise shift just enough
                if(x > scrollX) {
                    if( x < scrollX + (viewWidth-w*2)) {
                        x = scrollX;
                    } else {
                        x = x - (viewWidth-w*2);
                    }
                }
                if(y > scrollY) {
                    if(y < scrollY + (viewHeight-h*2)) {
                        y = scrollY;
                    } else {
                        y = y - (viewHeight-h*2);
                    }
                }
                
                // Update scroll position
                scrollTo(x, y);
                
                if(callback != null)
                    callback.onRedraw();
            }
        }
  
    }
    
}
