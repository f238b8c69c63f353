/*
 * A span that forces a given typeface, pixel text size, color and optional strike-through onto its
 * text. It applies the same settings when drawing and when measuring, so the measured width
 * matches what is drawn.
 */
package com.pm.pixelart.models;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class CustomTypefaceSpan extends MetricAffectingSpan {

    private final int color;
    private final Typeface typeface;
    private final float textSize;
    private final boolean strike;

    /**
     * The three-argument form leaves strike-through off.
     */
    public CustomTypefaceSpan(Typeface typeface, float textSize, int color) {
        this.typeface = typeface;
        this.textSize = textSize;
        this.color = color;
        this.strike = false;
    }

    public CustomTypefaceSpan(Typeface typeface, float textSize, int color, boolean strike) {
        this.typeface = typeface;
        this.textSize = textSize;
        this.color = color;
        this.strike = strike;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        applyCustomTypeFace(tp, this.typeface, this.textSize, this.color, this.strike);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyCustomTypeFace(paint, this.typeface, this.textSize, this.color, this.strike);
    }

    /**
     * The size is in pixels, as Paint.setTextSize expects, so callers convert from dp first.
     */
    private static void applyCustomTypeFace(Paint paint, Typeface tf, float size, int color, boolean strike) {
        paint.setTextSize(size);
        paint.setTypeface(tf);
        paint.setColor(color);
        paint.setStrikeThruText(strike);
    }
}
