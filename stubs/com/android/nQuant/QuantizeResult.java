/*
 * Stand-in for the nQuant library's QuantizeResult (nQuant is not served by any registry): a small
 * replacement written for this project.
 */
package com.android.nQuant;

import android.graphics.Bitmap;

/**
 * Output of PnnQuantizer.convert.
 */
public class QuantizeResult {
    /** The picture's size, palette colours only. */
    public Bitmap quantized_image;
    /** One pixel per palette colour, in palette order. */
    public Bitmap quantized_palette;

    public QuantizeResult(Bitmap quantized_image, Bitmap quantized_palette) {
        this.quantized_image = quantized_image;
        this.quantized_palette = quantized_palette;
    }
}
