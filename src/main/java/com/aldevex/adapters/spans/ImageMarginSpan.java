/*
 * Gives a paragraph a leading margin on its first lines only, so the text wraps beside an image
 * laid out next to it. Android's text layout asks getLeadingMarginLineCount how many lines count
 * as first, then asks getLeadingMargin for each line.
 */
package com.aldevex.adapters.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

/**
 * Indents the first lines of a paragraph so the text flows around an image beside it: the first
 * lineCount lines get a leading margin of width pixels, the rest none.
 */
public class ImageMarginSpan implements LeadingMarginSpan.LeadingMarginSpan2 {

    private final int width;
    private final int lineCount;

    public ImageMarginSpan(int width, int lineCount) {
        this.width = width;
        this.lineCount = lineCount;
    }

    @Override
    public int getLeadingMarginLineCount() {
        // For example, with width 120 and lineCount 3, lines one to three start 120 pixels in and
        // line four starts at zero.
        return lineCount;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // For a LeadingMarginSpan2, first is true for the first getLeadingMarginLineCount() lines.
        return first ? width : 0;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
                                  CharSequence text, int start, int end, boolean first, Layout layout) {
        // The image is a separate view; nothing is drawn in the margin.
    }
}
