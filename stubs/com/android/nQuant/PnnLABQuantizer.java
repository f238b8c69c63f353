/*
 * Stand-in for the nQuant library's PnnLABQuantizer (nQuant is not served by any registry): a small
 * replacement written for this project.
 */
package com.android.nQuant;

/**
 * PnnQuantizer that measures colour distance in CIELAB (sRGB, D65 white).
 */
public class PnnLABQuantizer extends PnnQuantizer {

    public PnnLABQuantizer(String path) {
        super(path);
    }

    @Override
    protected double[] coordinates(double r, double g, double b) {
        double lr = linear(r), lg = linear(g), lb = linear(b);
        double x = f((0.4124 * lr + 0.3576 * lg + 0.1805 * lb) / 0.95047);
        double y = f(0.2126 * lr + 0.7152 * lg + 0.0722 * lb);
        double z = f((0.0193 * lr + 0.1192 * lg + 0.9505 * lb) / 1.08883);
        return new double[]{116 * y - 16, 500 * (x - y), 200 * (y - z)};
    }

    private static double linear(double c) {
        c /= 255;
        return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    private static double f(double t) {
        return t > 216.0 / 24389 ? Math.cbrt(t) : (24389.0 / 27 * t + 16) / 116;
    }
}
