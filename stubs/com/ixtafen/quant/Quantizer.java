// Publisher helper (quant library): reduces a picture to at most colorCount opaque colours taken from
// the picture itself (median-cut palette), optionally with Floyd-Steinberg dithering. The result is a
// new ARGB_8888 bitmap of the same size; pixels under half alpha become fully transparent.
package com.ixtafen.quant;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Quantizer {

    public static Bitmap quantize(Context context, Bitmap source, QuantizeConfig config) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<Integer, Integer> histogram = new HashMap<>();
        for (int pixel : pixels) {
            if (pixel >>> 24 >= 128) {
                Integer count = histogram.get(pixel & 0xFFFFFF);
                histogram.put(pixel & 0xFFFFFF, count == null ? 1 : count + 1);
            }
        }
        int[] palette = palette(histogram, config.colorCount);
        map(pixels, width, height, palette, config.dither);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /** Median cut over the distinct colours, weighted by how often each occurs. */
    private static int[] palette(Map<Integer, Integer> histogram, int count) {
        List<int[]> boxes = new ArrayList<>();
        int[] colors = new int[histogram.size()];
        int n = 0;
        for (int color : histogram.keySet()) {
            colors[n++] = color;
        }
        Arrays.sort(colors);
        if (colors.length > 0) {
            boxes.add(colors);
        }
        while (boxes.size() < count) {
            int best = -1;
            int bestRange = 0;
            for (int i = 0; i < boxes.size(); i++) {
                int range = range(boxes.get(i), widestChannel(boxes.get(i)));
                if (boxes.get(i).length > 1 && range > bestRange) {
                    best = i;
                    bestRange = range;
                }
            }
            if (best < 0) {
                break;
            }
            int[] box = boxes.remove(best);
            int shift = widestChannel(box);
            Integer[] sorted = new Integer[box.length];
            for (int i = 0; i < box.length; i++) {
                sorted[i] = box[i];
            }
            Arrays.sort(sorted, (x, y) -> {
                int d = ((x >> shift) & 0xFF) - ((y >> shift) & 0xFF);
                return d != 0 ? d : Integer.compare(x, y);
            });
            long total = 0;
            for (int c : sorted) {
                total += histogram.get(c);
            }
            long running = 0;
            int cut = 1;
            for (int i = 0; i < sorted.length - 1; i++) {
                running += histogram.get(sorted[i]);
                cut = i + 1;
                if (running * 2 >= total) {
                    break;
                }
            }
            int[] low = new int[cut];
            int[] high = new int[sorted.length - cut];
            for (int i = 0; i < sorted.length; i++) {
                if (i < cut) low[i] = sorted[i];
                else high[i - cut] = sorted[i];
            }
            boxes.add(low);
            boxes.add(high);
        }
        int[] palette = new int[boxes.size()];
        for (int i = 0; i < palette.length; i++) {
            long r = 0, g = 0, b = 0, w = 0;
            for (int c : boxes.get(i)) {
                int weight = histogram.get(c);
                r += (long) ((c >> 16) & 0xFF) * weight;
                g += (long) ((c >> 8) & 0xFF) * weight;
                b += (long) (c & 0xFF) * weight;
                w += weight;
            }
            palette[i] = (int) ((r + w / 2) / w) << 16 | (int) ((g + w / 2) / w) << 8 | (int) ((b + w / 2) / w);
        }
        return palette;
    }

    private static int widestChannel(int[] box) {
        int best = 16;
        int bestRange = -1;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int range = range(box, shift);
            if (range > bestRange) {
                best = shift;
                bestRange = range;
            }
        }
        return best;
    }

    private static int range(int[] box, int shift) {
        int min = 255, max = 0;
        for (int c : box) {
            int v = (c >> shift) & 0xFF;
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        return max - min;
    }

    /** Replaces each opaque pixel by its nearest palette colour, spreading the error when dithering. */
    private static void map(int[] pixels, int width, int height, int[] palette, float dither) {
        float[] error = new float[(width + 2) * 3 * 2];
        Map<Integer, Integer> nearest = new HashMap<>();
        for (int y = 0; y < height; y++) {
            int cur = (y & 1) * (width + 2) * 3;
            int next = ((y + 1) & 1) * (width + 2) * 3;
            Arrays.fill(error, next, next + (width + 2) * 3, 0f);
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                if (pixels[i] >>> 24 < 128 || palette.length == 0) {
                    pixels[i] = 0;
                    continue;
                }
                int e = cur + (x + 1) * 3;
                int r = clamp(((pixels[i] >> 16) & 0xFF) + error[e]);
                int g = clamp(((pixels[i] >> 8) & 0xFF) + error[e + 1]);
                int b = clamp((pixels[i] & 0xFF) + error[e + 2]);
                int rgb = r << 16 | g << 8 | b;
                Integer index = nearest.get(rgb);
                if (index == null) {
                    index = nearestIndex(palette, r, g, b);
                    nearest.put(rgb, index);
                }
                int p = palette[index];
                pixels[i] = 0xFF000000 | p;
                if (dither > 0f) {
                    float[] diff = {(r - ((p >> 16) & 0xFF)) * dither, (g - ((p >> 8) & 0xFF)) * dither, (b - (p & 0xFF)) * dither};
                    for (int k = 0; k < 3; k++) {
                        error[e + 3 + k] += diff[k] * 7 / 16;
                        error[next + x * 3 + k] += diff[k] * 3 / 16;
                        error[next + (x + 1) * 3 + k] += diff[k] * 5 / 16;
                        error[next + (x + 2) * 3 + k] += diff[k] / 16;
                    }
                }
            }
        }
    }

    private static int nearestIndex(int[] palette, int r, int g, int b) {
        int best = 0;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < palette.length; i++) {
            int dr = r - ((palette[i] >> 16) & 0xFF);
            int dg = g - ((palette[i] >> 8) & 0xFF);
            int db = b - (palette[i] & 0xFF);
            int distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                best = i;
                bestDistance = distance;
            }
        }
        return best;
    }

    private static int clamp(float value) {
        return value < 0 ? 0 : value > 255 ? 255 : Math.round(value);
    }
}
