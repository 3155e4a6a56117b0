/*
 * Gives a paragraph a left margin on its first lineCount lines only, leaving room for an image
 * beside them. It draws nothing itself.
 */
package com.renrivex.antidepression.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

/**
 * Indents the first lineCount lines by margin pixels, so the text wraps beside an image.
 */
public class ImageTextSpan implements LeadingMarginSpan.LeadingMarginSpan2 {

    private final int mLineCount;
    private final int mMargin;

    public ImageTextSpan(int lineCount, int margin) {
        mLineCount = lineCount;
        mMargin = margin;
    }

    @Override
    public int getLeadingMarginLineCount() {
        return mLineCount;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // The platform passes first as true for the lines counted by getLeadingMarginLineCount;
        // with lineCount 3 and margin 100, three lines are indented by 100 px and the rest by 0.
        return first ? mMargin : 0;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline,
            int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
    }
}
