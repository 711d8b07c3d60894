package com.radaee.pdfex;

/**
 * Only slot, pageView and hit offsets are initialised; the rest start at Java's zero.
 */
class HitResult {
	final PdfPageView4 owner;
	int slot, pageY, pageX, pageNo, hitX, hitY;
	float startX, startY;
	PageView pageView;
	HitResult(PdfPageView4 view) {
		owner = view;
		slot = 0;
		pageView = null;
		hitX = 0;
		hitY = 0;
	}
}
