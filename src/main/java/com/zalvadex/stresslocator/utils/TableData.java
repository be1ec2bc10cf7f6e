package com.zalvadex.stresslocator.utils;

import android.graphics.Color;

/**
 * One cell of a table drawn by PdfCreator: its text, an optional second line (the caption of the
 * first column) and the background colour.
 */
public class TableData {
	public String line1 = "";
	/**
	 * null until PdfCreator fills in the caption.
	 */
	public String line2 = null;
	public int color = Color.WHITE;
}
