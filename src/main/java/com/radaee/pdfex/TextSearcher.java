/*
 * Finds occurrences of a text in a Document one page at a time, keeping one open Page and its
 * search handle, with hitIndex as the cursor into that page's hitCount matches. startSearch sets
 * the text and start page and closes any open page. moveCursor steps the cursor and returns -1
 * when the open page is used up, after which advanceSearch, run on a worker thread, opens pages in
 * the chosen direction until one has a match or the document ends. waitForSignal and notifySignal
 * pair the caller with that worker: the notifySignal at the end of advanceSearch either wakes a
 * waiter or leaves resumePending so the next wait returns at once. drawHighlights and release wait
 * for an unfinished search before touching the page.
 */
package com.radaee.pdfex;

import android.graphics.Paint;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;

/**
 * 文字搜索器。<p/>
 * 封装PDF文本搜索功能，支持正向和反向检索、区分大小写设定、整词匹配设定。
 * 通过线程等待/唤醒机制与后台搜索线程同步。
 */
public class TextSearcher {
    /**
     * 当前搜索文本
     */
    private String searchText = null;
    /**
     * 是否区分大小写
     */
    private boolean caseSensitive = false;
    /**
     * 是否匹配整词
     */
    private boolean wholeWords = false;
    /**
     * 当前搜索的页码
     */
    private int pageIndex = -1;
    /**
     * 当前匹配点在页面中的位置
     */
    private int hitIndex = -1;
    /**
     * 当前页面的匹配点数量
     */
    private int hitCount = 0;
    /**
     * 当前搜索的页面对象
     */
    private Page page = null;
    /**
     * 搜索源文档对象
     */
    private Document document = null;
    /**
     * 当前搜索结果的句柄
     */
    private int hitHandle = 0;
    /**
     * 当前搜索的方向。负值表示反向搜索，其他值表示正向搜索。
     */
    private int direction = 0;
    /**
     * 搜索完成标志。为false时表示后台线程仍需继续检索。
     */
    private boolean finished = true;

    /**
     * 恢复信号标志。
     */
    private boolean resumePending = false;
    /**
     * 线程挂起信号标志。
     */
    private boolean waiting = false;

    /**
     * 高亮搜索结果的画笔
     */
    private Paint highlightPaint = new Paint();

    /**
     * 文字搜索器构造方法。
     */
    protected TextSearcher() {
        //设置高亮搜索匹配点的画笔颜色。
        highlightPaint.setARGB(0x40, 0, 0, 0xFF);
    }

    /**
     * Dropping both flags under the lock discards a resume recorded earlier, so the next
     * waitForSignal blocks until a new notifySignal.
     */
    private synchronized void resetSignals() {
        resumePending = false;
        waiting = false;
    }

    /**
     * 同步恢复等待。
     */
    private synchronized void waitForSignal() {
        // A signal that arrived first is consumed and the call returns without blocking; otherwise
        // waiting is set so notifySignal knows to call notify.
        try {
            if (resumePending) {
                resumePending = false;
            } else {
                waiting = true;
                wait();
                waiting = false;
            }
        } catch (Exception e) {
        }
    }

    /**
     * 唤醒等待中的线程；若无线程等待，则记录恢复信号。
     */
    private synchronized void notifySignal() {
        // Recording resumePending covers a worker that finishes before the caller starts waiting,
        // so that wakeup is not lost.
        if (waiting) {
            notify();
        } else {
            resumePending = true;
        }
    }

    /**
     * 开始/恢复线程的文字搜索工作。<p/>
     * 在子线程中被执行，根据startSearch设定的搜索文本，当前的光标位置以及是否设定大小写等参数进行检索。
     *
     * @return 找到匹配点时返回1，否则返回0。
     */
    protected int advanceSearch() {
        //文档总页面数
        int pageCount = document.b();
        //循环遍历所有的页面
        int result = 1;
        // result stays 1 when the loop stops on a page that holds a match.
        if (direction < 0) {
            // Runs until a page holds a match at hitIndex, the first page is passed, or release
            // sets finished to stop the worker early.
            while (((page == null) || (hitIndex < 0)) && (pageIndex >= 0) && !finished) {
                //如果当前页面对象为空，则需要初始化相关的数据
                if (page == null) {
                    // A start page past the end is pulled back to the last page, e.g. pageIndex 12
                    // in a 10-page document becomes 9.
                    if (pageIndex >= pageCount)
                        pageIndex = pageCount - 1;
                    //加载PDF页面
                    page = document.a(pageIndex);
                    page.d();
                    //进行页面文字检索，获取其对象句柄
                    hitHandle = page.a(searchText, caseSensitive, wholeWords);
                    //获取当前页面中的匹配点数量
                    if (hitHandle == 0)
                        hitCount = 0;
                    else
                        hitCount = page.b(hitHandle);
                    //初始化当前匹配点下标
                    //反向设定当前下标
                    hitIndex = hitCount - 1;
                }
                //在当前页面循环
                if (hitIndex < 0) {
                    //关闭文字检索对象。
                    if (hitHandle != 0) {
                        // The handle is closed before the page, and setting page to null makes the
                        // next pass load the page before this one.
                        page.c(hitHandle);
                        hitHandle = 0;
                    }
                    page.a();
                    //销毁页面对象
                    page = null;
                    hitCount = 0;
                    //准备进入下一页进行检索工作
                    pageIndex--;
                }
            }
            //判断结束条件
            if (finished || (pageIndex < 0)) {
                //关闭检索句柄
                if (hitHandle != 0) {
                    page.c(hitHandle);
                    hitHandle = 0;
                }
                //关闭页面对象
                if (page != null) {
                    page.a();
                    page = null;
                }
                // Closing the page and handle leaves hitHandle 0, so drawHighlights and getHitRect
                // show nothing for a search that ended or was stopped.
                result = 0;
            }
        } else {
            // Forward search mirrors the backward loop, stepping pages until hitIndex falls
            // inside hitCount.
            while (((page == null) || (hitIndex >= hitCount)) && (pageIndex < pageCount) && !finished) {
                //如果当前页面对象为空，则需要初始化相关的数据
                if (page == null) {
                    // A negative start page is raised to page 0.
                    if (pageIndex < 0)
                        pageIndex = 0;
                    //加载PDF页面
                    page = document.a(pageIndex);
                    page.d();
                    //进行页面文字检索，获取其对象句柄
                    hitHandle = page.a(searchText, caseSensitive, wholeWords);
                    //获取当前页面中的匹配点数量
                    if (hitHandle == 0)
                        hitCount = 0;
                    else
                        hitCount = page.b(hitHandle);
                    //初始化当前匹配点下标
                    hitIndex = 0;
                }
                //在当前页面循环
                if (hitIndex >= hitCount) {
                    //关闭文字检索对象。
                    if (hitHandle != 0) {
                        // The handle is closed before the page, and setting page to null makes the
                        // next pass load the page after this one.
                        page.c(hitHandle);
                        hitHandle = 0;
                    }
                    //释放PDF页面
                    page.a();
                    //销毁页面对象
                    page = null;
                    hitCount = 0;
                    //准备进入下一页进行检索工作
                    pageIndex++;
                }
            }
            //判断结束条件
            if (finished || (pageIndex >= pageCount)) {
                //关闭检索句柄
                if (hitHandle != 0) {
                    page.c(hitHandle);
                    hitHandle = 0;
                }
                //关闭页面对象
                if (page != null) {
                    page.a();
                    page = null;
                }
                // As in the backward case, closing everything here leaves no match for
                // drawHighlights or getHitRect.
                result = 0;
            }
        }
        //根据线程暂停标志设定线程唤醒标志，让线程继续执行。
        notifySignal();
        return result;
    }

    /**
     * 移动光标到当前匹配点的上一个/下一个匹配结果。<p/>
     * 设置相关的前置条件参数，执行后，finished即表示当前查询是否完成。
     *
     * @param direction 搜索方向，设定为负数为搜索上一个，否则为搜索下一个。
     * @return 返回负数表示需要后台线程继续检索；返回0表示文本为空或没有更多结果；
     * 返回正数表示已移动到有效的匹配点。
     */
    protected int moveCursor(int direction) {
        int result = 0;
        //如果当前搜索文本是空的，无效。
        if (searchText != null) {
            //如果前一个查询仍未完成，必须等待线程的结束或暂停标志。
            if (!finished)
                waitForSignal();
            //设置当前的搜索方向。
            this.direction = direction;
            //重置恢复和挂起标志
            resetSignals();
            //如果当前页面对象为空，表明未进行检索工作。
            if (page == null) {
                //需要由线程开始新的检索工作。
                finished = false;
                // With no page open, clearing finished lets advanceSearch start from the pageIndex
                // that startSearch set.
                result = -1;
            } else {
                //如果当前页面对象存在，则对文本下标进行增加或减少。
                finished = true;
                // E.g. hitIndex 0 on page 3 drops to -1 and the worker must continue on page 2;
                // the same step on page 0 returns 0 with finished left true.
                if (direction < 0) {
                    //反向搜索。
                    if (hitIndex >= 0)
                        hitIndex--;
                    if (hitIndex < 0) {
                        if (pageIndex > 0) {
                            //已到达了本页第一个搜索点，需要继续搜索（等待一个线程）。
                            finished = false;
                            result = -1;
                        }
                    } else
                        result = 1;
                } else {
                    //正向搜索。
                    if (hitIndex < hitCount)
                        hitIndex++;
                    // Past the last match on this page: continue on later pages only if any
                    // exist; on the last page the result stays 0.
                    if (hitIndex >= hitCount) {
                        // E.g. with hitCount 3, hitIndex 2 becomes 3 and the worker resumes on the
                        // next page, unless this is the last page.
                        if (pageIndex < document.b() - 1) {
                            //已到达了本页最后一个搜索点，需要继续搜索（等待一个线程）。
                            finished = false;
                            result = -1;
                        }
                    } else
                        result = 1;
                }
            }
        }
        return result;
    }

    /**
     * 在绘制完成PDF内容后，使用高亮笔刷重新绘制出匹配区域的位置。
     * 在查询尚未结束的情况下调用将会同步等待查询工作完成。
     *
     * @param canvas_handle       绘制图像的句柄
     * @param pv                  包含PDF字形转换矩阵的PDF页面显示对象。
     * @param scroll_x            水平滚动量。
     * @param scroll_y            垂直滚动量。
     */
    protected void drawHighlights(int canvas_handle, PageView pv, int scroll_x, int scroll_y) {
        //如果查询尚未结束，则同步等待。
        if (!finished) {
            // finished is set after the wait so later calls do not wait again.
            waitForSignal();
            finished = true;
        }
        // Nothing to draw unless hitIndex points at a valid match in the open hit handle.
        if ((searchText == null) || (hitHandle == 0) || (hitIndex < 0) || (hitIndex >= hitCount))
            return;
        // fr comes from page.c(hitHandle, hitIndex), and to lies searchText.length() past it, so
        // fr up to to - 1 are the character indices that get outlined.
        int fr = page.c(hitHandle, hitIndex), to = fr + searchText.length();
        // rc is passed to page.a for each index, last holds the run being merged, and rcv receives
        // the run after Global.b.
        float rc[] = new float[4], last[] = new float[4], rcv[] = new float[4];
        page.a(fr, rc);
        last[0] = rc[0];
        last[1] = rc[1];
        last[2] = rc[2];
        last[3] = rc[3];
        for (fr++; fr < to; fr++) {
            page.a(fr, rc);
            // chw is half the box height; a box with the same top and bottom that overlaps last or
            // sits within chw of it is merged, e.g. last 10 to 20 and rc 22 to 30 with chw 4 merge
            // into 10 to 30, while rc starting at 25 starts a new run.
            float chw = (rc[3] - rc[1]) / 2;
            if (last[1] != rc[1] ||
                    last[3] != rc[3] ||
                    last[2] + chw <= rc[0] ||
                    last[0] - chw >= rc[2]) {
                // The finished run goes through Global.b with pv.matrix into rcv, and drawRect
                // gets its left and top shifted by scroll_x and scroll_y.
                Global.b(pv.matrix, last, rcv);
                Global.drawRect(canvas_handle, Global.e, (int)(scroll_x + rcv[0]), (int)(scroll_y + rcv[1]), (int)(rcv[2] - rcv[0]), (int)(rcv[3] - rcv[1]), 0);
                last[0] = rc[0];
                last[1] = rc[1];
                last[2] = rc[2];
                last[3] = rc[3];
            } else {
                if (last[0] > rc[0])
                    last[0] = rc[0];
                if (last[2] < rc[2])
                    last[2] = rc[2];
            }
        }
        // The open run is drawn after the loop, so a one-character match still gets one rectangle.
        Global.b(pv.matrix, last, rcv);
        Global.drawRect(canvas_handle, Global.e, (int)(scroll_x + rcv[0]), (int)(scroll_y + rcv[1]), (int)(rcv[2] - rcv[0]), (int)(rcv[3] - rcv[1]), 0);
    }

    /**
     * 设置查询起始信息。
     *
     * @param doc            搜索的文档对象。
     * @param current_page   搜索的起始页码。
     * @param key_word       查询的关键字。
     * @param _caseSensitive 是否区分大小写。
     * @param _wholeWords    是否匹配整词。
     */
    protected void startSearch(Document doc, int current_page, String key_word, boolean _caseSensitive, boolean _wholeWords) {
        searchText = key_word;
        caseSensitive = _caseSensitive;
        wholeWords = _wholeWords;
        document = doc;
        // No page is opened here; with page null and hitIndex -1, the next moveCursor returns -1
        // and leaves the work to advanceSearch.
        pageIndex = current_page;
        //如果页面对象有效，则需要清除其中的相关信息。
        if (page != null) {
            //关闭搜索句柄
            if (hitHandle != 0) {
                page.c(hitHandle);
                hitHandle = 0;
            }
            page.a();
            page = null;
        }
        //重置文本下标和数量信息。
        hitIndex = -1;
        hitCount = 0;
    }

    /**
     * 获取匹配出的字符的位置
     *
     * @return 一个四个浮点数的矩阵，表示所查找字符的坐标，如果没有查找则返回 null
     */
    protected float[] getHitRect() {
        // Only hitHandle is checked, so hitIndex must already point at a match when this is
        // called.
        if (hitHandle == 0) return null;
        // Only the single index fr is passed to page.a, unlike drawHighlights, which walks the
        // whole match.
        int fr = page.c(hitHandle, hitIndex);
        float rc[] = new float[4];
        page.a(fr, rc);
        return rc;
    }

    /**
     * 获取匹配的页码
     *
     * @return 当前搜索所在的页码
     */
    protected int getPageIndex() {
        return pageIndex;
    }

    /**
     * 销毁当前查询工作。将会同步等待工作完成。
     */
    protected void release() {
        //如果当前正在进行检索，则需要同步等待其完成。
        if (!finished) {
            //置结束标志，告知线程停止进一步处理查询。
            finished = true;
            //然后等待线程的完成。
            waitForSignal();
        }
        //然后再进入销毁流程。
        searchText = null;
        // Once the worker has signalled, the page and handle can be closed; searchText null then
        // makes moveCursor return 0 and drawHighlights draw nothing until startSearch runs again.
        if (page != null) {
            if (hitHandle != 0) {
                page.c(hitHandle);
                hitHandle = 0;
            }
            page.a();
            page = null;
        }
    }
}
