/*
 * A span that sets one asset font on the paint for both measuring and drawing, so layout widths
 * match the drawn glyphs.
 */
package com.dorravio.simchanger.utility;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws and measures the spanned text with the font loaded from the asset file fontName.
 */
public class TypefaceSpan extends MetricAffectingSpan {
    private final Typeface typeface;

    public TypefaceSpan(Context context, String fontName) {
        // Loaded once per span; a missing asset makes createFromAsset throw here.
        typeface = Typeface.createFromAsset(context.getAssets(), fontName);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
    }
}
