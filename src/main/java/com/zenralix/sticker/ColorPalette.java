/*
 * Finds a bitmap's main colours in one pass. from wraps the bitmap in a Builder. generate
 * downsamples it, sorts sufficiently opaque pixels into 4096 coarse buckets, averages each bucket
 * and sorts the averages by pixel count. The resulting ColorPalette only reads that sorted list.
 * Each getter falls back to the caller's default when too few swatches exist, for example for a
 * fully transparent bitmap.
 */
package com.zenralix.sticker;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The main colours of a bitmap: pixels are grouped into coarse colour buckets (4 bits a channel)
 * and ranked by how many pixels each holds. Primary is the largest bucket, secondary the next one
 * and accent the most saturated of the larger buckets. Transparent pixels are left out.
 */
public class ColorPalette {
    /**
     * Longest side that is sampled; larger bitmaps are scaled down first, keeping their aspect
     * ratio.
     */
    private static final int MAX_SIDE = 100;
    /**
     * Only the eight most populous swatches compete for the accent, so a tiny saturated speck
     * cannot win.
     */
    private static final int ACCENT_CANDIDATES = 8;

    /**
     * Each entry is {average colour, pixel count}, sorted by count, largest first.
     */
    private final List<int[]> swatches;

    private ColorPalette(List<int[]> swatches) {
        this.swatches = swatches;
    }

    public static Builder from(Bitmap bitmap) {
        return new Builder(bitmap);
    }

    public int getPrimaryColor(int defaultColor) {
        return swatches.size() > 0 ? swatches.get(0)[0] : defaultColor;
    }

    public int getSecondaryColor(int defaultColor) {
        return swatches.size() > 1 ? swatches.get(1)[0] : defaultColor;
    }

    public int getAccentColor(int defaultColor) {
        int accent = defaultColor;
        // Starting below zero lets the first candidate win even at saturation 0 (grey). Because
        // the test is strict, ties keep the earlier, more populous swatch.
        float bestSaturation = -1;
        float[] hsv = new float[3];
        for (int i = 0; i < swatches.size() && i < ACCENT_CANDIDATES; i++) {
            Color.colorToHSV(swatches.get(i)[0], hsv);
            if (hsv[1] > bestSaturation) {
                bestSaturation = hsv[1];
                accent = swatches.get(i)[0];
            }
        }
        return accent;
    }

    public static class Builder {
        private final Bitmap bitmap;

        Builder(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public ColorPalette generate() {
            Bitmap sample = bitmap;
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if (width > MAX_SIDE || height > MAX_SIDE) {
                // Example: 400x200 gives scale 0.25 and a 100x50 sample. max(1, ...) keeps a thin
                // side such as the 3 in 1000x3 from rounding 0.3 down to 0.
                float scale = (float) MAX_SIDE / Math.max(width, height);
                width = Math.max(1, Math.round(width * scale));
                height = Math.max(1, Math.round(height * scale));
                // filter false picks nearest pixels, so no blended colours are invented.
                sample = Bitmap.createScaledBitmap(bitmap, width, height, false);
            }
            int[] pixels = new int[width * height];
            sample.getPixels(pixels, 0, width, 0, 0, width, height);
            // Only the scaled copy is recycled; the caller's bitmap stays usable.
            if (sample != bitmap) {
                sample.recycle();
            }

            // bucket -> {sum r, sum g, sum b, count}
            Map<Integer, long[]> buckets = new HashMap<>();
            for (int pixel : pixels) {
                // Pixels below half opacity are skipped so transparent margins do not form a
                // swatch.
                if (Color.alpha(pixel) < 128) {
                    continue;
                }
                int r = Color.red(pixel);
                int g = Color.green(pixel);
                int b = Color.blue(pixel);
                // The top four bits of each channel form a 12-bit key. For example, r=200, g=100,
                // b=30 give (12<<8)|(6<<4)|1 = 3169.
                int key = ((r >> 4) << 8) | ((g >> 4) << 4) | (b >> 4);
                long[] bucket = buckets.get(key);
                if (bucket == null) {
                    bucket = new long[4];
                    buckets.put(key, bucket);
                }
                bucket[0] += r;
                bucket[1] += g;
                bucket[2] += b;
                bucket[3]++;
            }

            List<int[]> swatches = new ArrayList<>();
            for (long[] bucket : buckets.values()) {
                int count = (int) bucket[3];
                // Averaging within the bucket gives the colour actually seen rather than the
                // bucket's corner. count is at least 1, because a bucket exists only once a pixel
                // has been added.
                int color = Color.rgb((int) (bucket[0] / count), (int) (bucket[1] / count), (int) (bucket[2] / count));
                swatches.add(new int[]{color, count});
            }
            Collections.sort(swatches, new Comparator<int[]>() {
                @Override
                public int compare(int[] a, int[] b) {
                    // Sorts by count, largest first; the subtraction cannot overflow because a
                    // sample holds at most 100x100 pixels. The sort is stable, so equal counts
                    // keep the HashMap's iteration order, which is not defined.
                    return b[1] - a[1];
                }
            });
            return new ColorPalette(swatches);
        }
    }
}
