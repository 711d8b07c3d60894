/*
 * Declares an empty public class with no fields, constructors or methods of its own.
 */
package com.radaee.pdfex;

public class Placeholder
{
	
}
