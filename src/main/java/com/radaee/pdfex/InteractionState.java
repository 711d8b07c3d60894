package com.radaee.pdfex;

/**
 * page interactive state
 */
public enum InteractionState {
    /**
     * none interactive
     */
	sta_none,
    /**
     * hold screen
     */
	sta_hold,
    /**
     * selection prepare
     */
	sta_sel_prepare,
    /**
     * text selection
     */
	sta_sel,
    /**
     * zooming
     */
	sta_zoom,
    /**
     * annotation selected
     */
	sta_annot,
    /**
     * ink annot
     */
	sta_ink,
    /**
     * rectangle annot
     */
	sta_rect,
    /**
     * page scrolling
     */
	sta_scroll
}
