package com.radaee.pdfex;

public class PagePosition
{
	/**
	 * position offset x
	 */
	public int offsetX;
	/**
	 * position offset y
	 */
	public int offsetY;
	/**
	 * page index
	 */
	public int page;
	/**
	 * Defaults to the first page with no offset.
	 */
	public PagePosition()
	{	
		page = 0;
		offsetX = 0;
		offsetY = 0;
	}
}
