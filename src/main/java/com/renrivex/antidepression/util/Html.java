/*
 * Wraps the platform's Html.fromHtml in an instance method that turns help HTML into a Spanned.
 */
package com.renrivex.antidepression.util;

import android.text.Spanned;

/**
 * Turns the app's HTML help texts into styled text.
 */
public class Html {

    public Spanned format(String source) {
        return android.text.Html.fromHtml(source);
    }
}
