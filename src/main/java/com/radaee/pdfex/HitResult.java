package com.radaee.pdfex;

/**
 * Only pageIndex, annot and hit offsets are initialised; the rest start at Java's zero.
 */
class HitResult {
	final PdfPageView4 owner;
	int pageIndex, column, row, charIndex, hitX, hitY;
	float startX, startY;
	PageView annot;
	HitResult(PdfPageView4 view) {
		owner = view;
		pageIndex = 0;
		annot = null;
		hitX = 0;
		hitY = 0;
	}
}
