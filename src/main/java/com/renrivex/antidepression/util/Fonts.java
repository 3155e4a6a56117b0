/*
 * Caches three typefaces in static fields. Each is created from assets/fonts on its first request,
 * and the same instance is returned afterwards. The context is used only for that first load.
 */
package com.renrivex.antidepression.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app's typefaces, loaded once from assets/fonts.
 */
public final class Fonts {

    private static Typeface sFont;
    private static Typeface sFontBold;
    private static Typeface sFontItalic;

    public static Typeface getTfFont(Context context) {
        // createFromAsset throws if the font file is missing; the field then stays null, so the
        // next call tries again.
        if (sFont == null) {
            sFont = load(context, "DejaVuSans.ttf");
        }
        return sFont;
    }

    public static Typeface getTfFontBold(Context context) {
        if (sFontBold == null) {
            sFontBold = load(context, "DejaVuSans-Bold.ttf");
        }
        return sFontBold;
    }

    public static Typeface getTfFontItalic(Context context) {
        if (sFontItalic == null) {
            sFontItalic = load(context, "DejaVuSans-Oblique.ttf");
        }
        return sFontItalic;
    }

    private static Typeface load(Context context, String name) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/" + name);
    }
}
