package com.cyvatix.idphoto.edit;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Beauty filter for the edit screen, computed on the CPU with getPixels/setPixels (the name is
 * kept from the GPU version it replaces). value0 (0..1) smooths skin: the picture is blurred and
 * blended back in, strongly where it differs little from the blur (skin texture) and not at all
 * across strong edges (eyes, hair, outline). value1 (0..1) brightens with a curve that lifts the
 * mid-tones and leaves black and white where they are. Alpha is copied unchanged.
 */
public class GPUImageBeautyFilter {

    /** Colour difference (0..255) from the blur above which a pixel counts as an edge. */
    private static final float EDGE_THRESHOLD = 40f;
    /** How far value1 = 1 lifts the mid-tones: 0.5 becomes about 0.5 + 0.25 * 0.6 = 0.65. */
    private static final float MAX_BRIGHTEN = 0.6f;

    /** Returns a new bitmap of the same size; the source is not changed. */
    static Bitmap getGPUImage(Context context, Bitmap src, float value0, float value1) {
        int w = src.getWidth();
        int h = src.getHeight();
        float smooth = clamp01(value0);
        float bright = clamp01(value1);
        if (smooth == 0f && bright == 0f) {
            Bitmap.Config config = src.getConfig() != null ? src.getConfig() : Bitmap.Config.ARGB_8888;
            return src.copy(config, true);
        }

        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);

        if (smooth > 0f) {
            smooth(pixels, w, h, smooth);
        }
        if (bright > 0f) {
            brighten(pixels, bright);
        }

        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /**
     * The blur works on premultiplied colour so transparent pixels (an erased background) do not
     * darken the edges of the subject. Two box passes approximate a gaussian.
     */
    private static void smooth(int[] pixels, int w, int h, float amount) {
        int n = w * h;
        int[] premul = new int[n];
        for (int i = 0; i < n; i++) {
            int c = pixels[i];
            int a = c >>> 24;
            int r = ((c >> 16) & 0xFF) * a / 255;
            int g = ((c >> 8) & 0xFF) * a / 255;
            int b = (c & 0xFF) * a / 255;
            premul[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        // About 0.5% of the longer side: 10 px for a 1080x1900 photo.
        int radius = Math.max(1, Math.round(Math.max(w, h) / 200f));
        int[] tmp = new int[n];
        boxBlur(premul, tmp, w, h, radius, true);
        boxBlur(tmp, premul, w, h, radius, false);
        boxBlur(premul, tmp, w, h, radius, true);
        boxBlur(tmp, premul, w, h, radius, false);
        int[] blurred = premul;

        for (int i = 0; i < n; i++) {
            int c = pixels[i];
            int a = c >>> 24;
            int bc = blurred[i];
            int ba = bc >>> 24;
            if (a == 0 || ba == 0) {
                continue;
            }
            int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
            int br = Math.min(255, ((bc >> 16) & 0xFF) * 255 / ba);
            int bg = Math.min(255, ((bc >> 8) & 0xFF) * 255 / ba);
            int bb = Math.min(255, (bc & 0xFF) * 255 / ba);
            float diff = (Math.abs(br - r) + Math.abs(bg - g) + Math.abs(bb - b)) / 3f;
            float k = 1f - diff / EDGE_THRESHOLD;
            if (k <= 0f) {
                continue;
            }
            float t = amount * k;
            r = Math.round(r + (br - r) * t);
            g = Math.round(g + (bg - g) * t);
            b = Math.round(b + (bb - b) * t);
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
    }

    /**
     * One box-blur pass of the given radius along rows (horizontal) or columns, with a running
     * sum per channel; edge pixels are repeated past the border.
     */
    private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        int step = horizontal ? 1 : w;
        int window = 2 * radius + 1;
        int half = window / 2; // rounds the averages to nearest instead of down
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * w : line;
            int sa = 0, sr = 0, sg = 0, sb = 0;
            for (int k = -radius; k <= radius; k++) {
                int c = in[start + clamp(k, len) * step];
                sa += c >>> 24;
                sr += (c >> 16) & 0xFF;
                sg += (c >> 8) & 0xFF;
                sb += c & 0xFF;
            }
            for (int x = 0; x < len; x++) {
                out[start + x * step] = (((sa + half) / window) << 24) | (((sr + half) / window) << 16)
                        | (((sg + half) / window) << 8) | ((sb + half) / window);
                int cOut = in[start + clamp(x - radius, len) * step];
                int cIn = in[start + clamp(x + radius + 1, len) * step];
                sa += (cIn >>> 24) - (cOut >>> 24);
                sr += ((cIn >> 16) & 0xFF) - ((cOut >> 16) & 0xFF);
                sg += ((cIn >> 8) & 0xFF) - ((cOut >> 8) & 0xFF);
                sb += (cIn & 0xFF) - (cOut & 0xFF);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }

    /** x -> x + s * x * (1 - x): monotonic for s <= 1, fixes 0 and 1, lifts the middle most. */
    private static void brighten(int[] pixels, float amount) {
        float s = amount * MAX_BRIGHTEN;
        int[] lut = new int[256];
        for (int v = 0; v < 256; v++) {
            float x = v / 255f;
            lut[v] = Math.min(255, Math.round((x + s * x * (1f - x)) * 255f));
        }
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            pixels[i] = (c & 0xFF000000) | (lut[(c >> 16) & 0xFF] << 16)
                    | (lut[(c >> 8) & 0xFF] << 8) | lut[c & 0xFF];
        }
    }
}
