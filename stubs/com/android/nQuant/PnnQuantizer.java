/*
 * Stand-in for the nQuant library's PnnQuantizer (nQuant is not served by any registry): a small
 * replacement written for this project.
 */
package com.android.nQuant;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Pairwise nearest-neighbour colour quantizer. The picture's colours, weighted by their counts,
 * are merged two at a time, always the pair whose merge costs least (n1*n2/(n1+n2) * distance^2),
 * until the wanted number of colours is left. Distance is RGB here; subclasses may measure it in
 * another space by overriding coordinates.
 */
public class PnnQuantizer {

    /** More distinct colours than this are first bucketed, dropping low bits of each channel. */
    private static final int MAX_CLUSTERS = 4096;

    protected final int width;
    protected final int height;
    protected final int[] pixels;

    public PnnQuantizer(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Colour space position used for distances. Plain RGB here.
     */
    protected double[] coordinates(double r, double g, double b) {
        return new double[]{r, g, b};
    }

    /**
     * Reduces the picture to at most nMaxColors opaque colours. Dithering is not supported: every
     * pixel gets its nearest palette colour.
     */
    public QuantizeResult convert(int nMaxColors, boolean dither) {
        int[] palette = buildPalette(nMaxColors);

        double[][] paletteCoords = new double[palette.length][];
        for (int i = 0; i < palette.length; i++)
            paletteCoords[i] = coordinates((palette[i] >> 16) & 0xFF, (palette[i] >> 8) & 0xFF, palette[i] & 0xFF);

        // Nearest palette colour, worked out once per distinct picture colour.
        HashMap<Integer, Integer> nearest = new HashMap<>();
        int[] out = new int[pixels.length];
        for (int p = 0; p < pixels.length; p++) {
            int rgb = pixels[p] & 0xFFFFFF;
            Integer colour = nearest.get(rgb);
            if (colour == null) {
                double[] c = coordinates((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
                int best = 0;
                double bestDist = Double.MAX_VALUE;
                for (int i = 0; i < palette.length; i++) {
                    double d = dist2(c, paletteCoords[i]);
                    if (d < bestDist) {
                        bestDist = d;
                        best = i;
                    }
                }
                colour = palette[best];
                nearest.put(rgb, colour);
            }
            out[p] = colour;
        }

        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.setPixels(out, 0, width, 0, 0, width, height);
        Bitmap paletteImage = Bitmap.createBitmap(palette.length, 1, Bitmap.Config.ARGB_8888);
        paletteImage.setPixels(palette, 0, palette.length, 0, 0, palette.length, 1);
        return new QuantizeResult(image, paletteImage);
    }

    private int[] buildPalette(int nMaxColors) {
        // Starting clusters: the distinct colours, or buckets of them when there are too many.
        // A cluster keeps its count and channel sums, so its colour is the count-weighted mean.
        HashMap<Integer, Integer> index = new HashMap<>();
        int shift = 0;
        while (true) {
            index.clear();
            for (int pixel : pixels) {
                int key = (((pixel >> 16) & 0xFF) >> shift) << 16 | (((pixel >> 8) & 0xFF) >> shift) << 8 | ((pixel & 0xFF) >> shift);
                if (!index.containsKey(key))
                    index.put(key, index.size());
            }
            if (index.size() <= MAX_CLUSTERS)
                break;
            shift++;
        }

        int k = index.size();
        double[] n = new double[k], sr = new double[k], sg = new double[k], sb = new double[k];
        for (int pixel : pixels) {
            int r = (pixel >> 16) & 0xFF, g = (pixel >> 8) & 0xFF, b = pixel & 0xFF;
            int i = index.get((r >> shift) << 16 | (g >> shift) << 8 | (b >> shift));
            n[i]++;
            sr[i] += r;
            sg[i] += g;
            sb[i] += b;
        }
        double[][] coords = new double[k][];
        for (int i = 0; i < k; i++)
            coords[i] = coordinates(sr[i] / n[i], sg[i] / n[i], sb[i] / n[i]);

        // alive[0..m) lists the clusters left; pos[i] is cluster i's place in it. nn[i] is the
        // cheapest partner of cluster i and cost[i] the cost of that merge.
        int m = k;
        int[] alive = new int[k], pos = new int[k], nn = new int[k];
        double[] cost = new double[k];
        for (int i = 0; i < k; i++) {
            alive[i] = i;
            pos[i] = i;
        }
        for (int i = 0; i < k; i++)
            findNearest(i, alive, m, n, coords, nn, cost);

        List<Integer> stale = new ArrayList<>();
        while (m > nMaxColors) {
            int a = alive[0];
            for (int p = 1; p < m; p++) {
                if (cost[alive[p]] < cost[a])
                    a = alive[p];
            }
            int b = nn[a];

            // b joins a and leaves the list.
            n[a] += n[b];
            sr[a] += sr[b];
            sg[a] += sg[b];
            sb[a] += sb[b];
            coords[a] = coordinates(sr[a] / n[a], sg[a] / n[a], sb[a] / n[a]);
            int last = alive[m - 1];
            alive[pos[b]] = last;
            pos[last] = pos[b];
            m--;

            // a gets a new partner; the others may now prefer a, and those that pointed at a or b
            // look again.
            cost[a] = Double.MAX_VALUE;
            stale.clear();
            for (int p = 0; p < m; p++) {
                int i = alive[p];
                if (i == a)
                    continue;
                double c = mergeCost(a, i, n, coords);
                if (c < cost[a]) {
                    cost[a] = c;
                    nn[a] = i;
                }
                if (nn[i] == a || nn[i] == b) {
                    stale.add(i);
                } else if (c < cost[i]) {
                    cost[i] = c;
                    nn[i] = a;
                }
            }
            for (int i : stale)
                findNearest(i, alive, m, n, coords, nn, cost);
        }

        // Palette in order of the colours' first appearance in the picture.
        Arrays.sort(alive, 0, m);
        int[] palette = new int[m];
        for (int p = 0; p < m; p++) {
            int i = alive[p];
            palette[p] = 0xFF000000 | (int) Math.round(sr[i] / n[i]) << 16 | (int) Math.round(sg[i] / n[i]) << 8 | (int) Math.round(sb[i] / n[i]);
        }
        return palette;
    }

    private static void findNearest(int i, int[] alive, int m, double[] n, double[][] coords, int[] nn, double[] cost) {
        cost[i] = Double.MAX_VALUE;
        for (int p = 0; p < m; p++) {
            int j = alive[p];
            if (j == i)
                continue;
            double c = mergeCost(i, j, n, coords);
            if (c < cost[i]) {
                cost[i] = c;
                nn[i] = j;
            }
        }
    }

    private static double mergeCost(int i, int j, double[] n, double[][] coords) {
        return n[i] * n[j] / (n[i] + n[j]) * dist2(coords[i], coords[j]);
    }

    private static double dist2(double[] c1, double[] c2) {
        double d0 = c1[0] - c2[0], d1 = c1[1] - c2[1], d2 = c1[2] - c2[2];
        return d0 * d0 + d1 * d1 + d2 * d2;
    }
}
