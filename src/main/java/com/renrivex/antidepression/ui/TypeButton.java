/*
 * A Button that, right after construction, swaps its typeface for one from Fonts, chosen by
 * whether the current style is bold, italic or neither.
 */
package com.renrivex.antidepression.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.renrivex.antidepression.util.Fonts;

public class TypeButton extends Button {
    public TypeButton(Context context) {
        super(context);
        init(context);
    }

    public TypeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TypeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The typeface follows the button's text style: bold, italic or else regular.
     */
    private void init(Context context) {
        // By the time init runs the super constructor has applied any textStyle from the layout; a
        // null typeface falls to the regular font, and bold wins over italic, so a bold-italic
        // button gets the bold font.
        Typeface style = getTypeface();
        if (style != null && style.isBold())
            setTypeface(Fonts.getTfFontBold(context));
        else if (style != null && style.isItalic())
            setTypeface(Fonts.getTfFontItalic(context));
        else
            setTypeface(Fonts.getTfFont(context));
    }
}
