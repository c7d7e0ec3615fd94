package com.ixrorix.txdw;

import android.content.Context;

/**
 * Texture codecs for the mobile caches: S3TC (DXT1/3/5), ETC1 and PVRTC1, plus the name id and the
 * image hash written into entries and listings. Pixel buffers are RGBA8888 (R, G, B, A bytes per
 * pixel, row-major). Block data is the plain GL layout: 4x4 blocks row by row for DXT and ETC1,
 * Morton order for PVRTC. The sig and Context arguments come from the callers and are not used.
 */
public final class txdt {

    private static final int[] EXP5 = new int[32];
    private static final int[] EXP6 = new int[64];
    private static final float[] PERCEPTUAL = {0.2126f, 0.7152f, 0.0722f};
    private static final float[] UNIFORM = {1f, 1f, 1f, 1f};
    private static final int[][] ETC_TABLES = {
            {2, 8}, {5, 17}, {9, 29}, {13, 42}, {18, 60}, {24, 80}, {33, 106}, {47, 183}};
    private static final int[] BAYER = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};
    /** PVRTC modulation weights out of 8; PVR_PUNCH adds 16 for a punch-through (alpha 0) pixel. */
    private static final int[] PVR_MOD = {0, 3, 5, 8};
    private static final int[] PVR_PUNCH = {0, 4, 4 | 16, 8};

    static {
        for (int i = 0; i < 32; i++) EXP5[i] = (i << 3) | (i >> 2);
        for (int i = 0; i < 64; i++) EXP6[i] = (i << 2) | (i >> 4);
    }

    private txdt() {
    }

    // ------------------------------------------------------------------ hashes

    /**
     * Returns the 16-bit name hash the game uses (CacheRepository.hashName), high byte first.
     * TextureEncoder writes the two bytes swapped, so the header holds it little-endian.
     */
    public static byte[] GetTexName(byte[] nameBytes, String sig, Context ctx) {
        int hash = 0;
        for (byte b : nameBytes) hash += b + (hash << 5);
        hash += hash >> 5;
        return new byte[]{(byte) (hash >> 8), (byte) hash};
    }

    /** Returns the 64-bit FNV-1a hash of the pixel bytes; key is not used. */
    public static long GetTexImg(byte[] rgba, String key, Context ctx) {
        long hash = 0xcbf29ce484222325L;
        for (byte b : rgba) {
            hash ^= b & 0xFF;
            hash *= 0x100000001b3L;
        }
        return hash;
    }

    // ------------------------------------------------------------------ DXT

    /** Decodes DXT1 (type 1), DXT3 (type 2) or DXT5 (type 4) into w*h*4 RGBA bytes. */
    public static byte[] DecompressDXT(byte[] src, byte[] dst, int w, int h, int type, String sig,
                                       int outLen, Context ctx) {
        byte[] out = output(dst, w * h * 4, true);
        int bs = type == 1 ? 8 : 16, bx = (w + 3) / 4, by = (h + 3) / 4;
        int[] pal = new int[16], av = new int[8], blk = new int[64];
        for (int i = 0; i < bx * by && (i + 1) * bs <= src.length; i++) {
            int o = i * bs, c = type == 1 ? o : o + 8;
            int c0 = u16(src, c), c1 = u16(src, c + 2), bits = u32(src, c + 4);
            dxtPalette(c0, c1, type != 1 || c0 > c1, pal);
            for (int p = 0; p < 16; p++) System.arraycopy(pal, 4 * ((bits >>> 2 * p) & 3), blk, 4 * p, 4);
            if (type == 2) {
                for (int p = 0; p < 16; p++) blk[4 * p + 3] = ((src[o + p / 2] >> 4 * (p & 1)) & 15) * 17;
            } else if (type != 1) {
                dxtAlphas(src[o] & 0xFF, src[o + 1] & 0xFF, av);
                long ab = u32(src, o + 2) & 0xFFFFFFFFL | (long) u16(src, o + 6) << 32;
                for (int p = 0; p < 16; p++) blk[4 * p + 3] = av[(int) (ab >>> 3 * p) & 7];
            }
            putBlock(blk, out, i % bx, i / bx, w, h);
        }
        return out;
    }

    /**
     * Encodes DXT1, or DXT5 when flags has bit 4 (TextureEncoder passes quality + 1 or + 4).
     * Quality bits as in libsquish: 16 = range fit only (otherwise the fit is refined by least
     * squares), 64 = uniform colour metric (otherwise perceptual). DXT1 pixels with alpha under 128
     * become transparent. Returns the blocks from index 0, in dst when it is large enough.
     */
    public static byte[] CompressDXT(byte[] rgba, byte[] dst, int w, int h, int flags, String sig,
                                     int cap, Context ctx) {
        boolean dxt5 = (flags & 4) != 0, refine = (flags & 16) == 0;
        float[] wt = (flags & 64) != 0 ? UNIFORM : PERCEPTUAL;
        int bs = dxt5 ? 16 : 8, bx = (w + 3) / 4, by = (h + 3) / 4;
        byte[] out = output(dst, bx * by * bs, false);
        int[] blk = new int[64];
        for (int i = 0; i < bx * by; i++) {
            getBlock(rgba, i % bx, i / bx, w, h, blk);
            if (dxt5) {
                dxtAlpha(blk, out, i * bs);
                dxtColour(blk, false, refine, wt, out, i * bs + 8);
            } else {
                dxtColour(blk, true, refine, wt, out, i * bs);
            }
        }
        return out;
    }

    /** Fills pal with 4 RGBA colours from two RGB565 ends; !four: 3 colours and transparent black. */
    private static void dxtPalette(int c0, int c1, boolean four, int[] pal) {
        for (int e = 0; e < 2; e++) {
            int c = e == 0 ? c0 : c1;
            pal[4 * e] = EXP5[c >> 11];
            pal[4 * e + 1] = EXP6[(c >> 5) & 63];
            pal[4 * e + 2] = EXP5[c & 31];
        }
        for (int i = 0; i < 3; i++) {
            pal[8 + i] = four ? (2 * pal[i] + pal[4 + i]) / 3 : (pal[i] + pal[4 + i]) / 2;
            pal[12 + i] = four ? (pal[i] + 2 * pal[4 + i]) / 3 : 0;
        }
        pal[3] = pal[7] = pal[11] = 255;
        pal[15] = four ? 255 : 0;
    }

    /** Fills the 8 DXT5 alpha values for the two end alphas. */
    private static void dxtAlphas(int a0, int a1, int[] av) {
        av[0] = a0;
        av[1] = a1;
        if (a0 > a1) {
            for (int i = 1; i < 7; i++) av[i + 1] = ((7 - i) * a0 + i * a1) / 7;
        } else {
            for (int i = 1; i < 5; i++) av[i + 1] = ((5 - i) * a0 + i * a1) / 5;
            av[6] = 0;
            av[7] = 255;
        }
    }

    /** Writes the 8-byte DXT5 alpha part: block max and min, nearest of the 8 values per pixel. */
    private static void dxtAlpha(int[] blk, byte[] out, int o) {
        int lo = 255, hi = 0;
        for (int p = 0; p < 16; p++) {
            lo = Math.min(lo, blk[4 * p + 3]);
            hi = Math.max(hi, blk[4 * p + 3]);
        }
        int[] av = new int[8];
        dxtAlphas(hi, lo, av);
        long bits = 0;
        for (int p = 0; p < 16 && hi > lo; p++) {
            int best = 0;
            for (int k = 1; k < 8; k++) {
                if (Math.abs(av[k] - blk[4 * p + 3]) < Math.abs(av[best] - blk[4 * p + 3])) best = k;
            }
            bits |= (long) best << 3 * p;
        }
        out[o] = (byte) hi;
        out[o + 1] = (byte) lo;
        for (int i = 0; i < 6; i++) out[o + 2 + i] = (byte) (bits >>> 8 * i);
    }

    /**
     * Writes the 8-byte colour part of a block. Ends come from the extent of the pixels along their
     * principal axis; refine then re-fits them by least squares while that lowers the error.
     */
    private static void dxtColour(int[] blk, boolean punch, boolean refine, float[] wt, byte[] out, int o) {
        boolean three = false, any = false;
        for (int p = 0; p < 16; p++) {
            if (punch && blk[4 * p + 3] < 128) three = true;
            else any = true;
        }
        if (!any) {
            put32(out, o, 0);
            put32(out, o + 4, -1);
            return;
        }
        float[] e = new float[8];
        principalEnds(blk, 3, wt, punch, e);
        int[] fit = new int[3], next = new int[3];
        float err = dxtFit(blk, pack565(e, 0), pack565(e, 4), three, punch, wt, fit);
        for (int it = 0; refine && it < 3 && dxtLeastSquares(blk, fit, three, punch, e); it++) {
            float err2 = dxtFit(blk, pack565(e, 0), pack565(e, 4), three, punch, wt, next);
            if (err2 >= err) break;
            err = err2;
            System.arraycopy(next, 0, fit, 0, 3);
        }
        out[o] = (byte) fit[0];
        out[o + 1] = (byte) (fit[0] >> 8);
        out[o + 2] = (byte) fit[1];
        out[o + 3] = (byte) (fit[1] >> 8);
        put32(out, o + 4, fit[2]);
    }

    /** Orders the ends for the block mode and picks each pixel's index; fit = {c0, c1, bits}. */
    private static float dxtFit(int[] blk, int c0, int c1, boolean three, boolean punch, float[] wt,
                                int[] fit) {
        if (three ? c0 > c1 : c0 < c1) {
            int t = c0;
            c0 = c1;
            c1 = t;
        }
        int[] pal = new int[16];
        dxtPalette(c0, c1, !three, pal);
        int bits = 0;
        float err = 0;
        for (int p = 0; p < 16; p++) {
            if (punch && blk[4 * p + 3] < 128) {
                bits |= 3 << 2 * p;
                continue;
            }
            int best = 0;
            float bestErr = Float.MAX_VALUE;
            for (int k = 0; k < (three ? 3 : 4); k++) {
                float d = 0;
                for (int c = 0; c < 3; c++) {
                    float v = (pal[4 * k + c] - blk[4 * p + c]) * wt[c];
                    d += v * v;
                }
                if (d < bestErr) {
                    bestErr = d;
                    best = k;
                }
            }
            bits |= best << 2 * p;
            err += bestErr;
        }
        fit[0] = c0;
        fit[1] = c1;
        fit[2] = bits;
        return err;
    }

    /** Solves the ends that best fit the pixels for the indices in fit; false when they are degenerate. */
    private static boolean dxtLeastSquares(int[] blk, int[] fit, boolean three, boolean punch, float[] e) {
        float[] weight = three ? new float[]{1f, 0f, 0.5f, 0f} : new float[]{1f, 0f, 2f / 3, 1f / 3};
        float aa = 0, bb = 0, ab = 0;
        float[] ax = new float[3], bx = new float[3];
        for (int p = 0; p < 16; p++) {
            if (punch && blk[4 * p + 3] < 128) continue;
            float a = weight[(fit[2] >>> 2 * p) & 3], b = 1 - a;
            aa += a * a;
            bb += b * b;
            ab += a * b;
            for (int c = 0; c < 3; c++) {
                ax[c] += a * blk[4 * p + c];
                bx[c] += b * blk[4 * p + c];
            }
        }
        float det = aa * bb - ab * ab;
        if (Math.abs(det) < 1e-4f) return false;
        for (int c = 0; c < 3; c++) {
            e[c] = (ax[c] * bb - bx[c] * ab) / det;
            e[4 + c] = (bx[c] * aa - ax[c] * ab) / det;
        }
        return true;
    }

    /**
     * Puts the ends of the extent of the pixels in blk along their principal axis (weighted by wt,
     * first nc channels) in e[0..3] and e[4..7]. With punch, pixels with alpha under 128 are left out.
     */
    private static void principalEnds(int[] blk, int nc, float[] wt, boolean punch, float[] e) {
        float[] mean = new float[4], cov = new float[16], ax = {1f, 1f, 1f, 1f};
        int n = 0;
        for (int p = 0; p < blk.length / 4; p++) {
            if (punch && blk[4 * p + 3] < 128) continue;
            n++;
            for (int c = 0; c < nc; c++) mean[c] += blk[4 * p + c];
        }
        for (int c = 0; c < nc; c++) mean[c] /= n;
        for (int p = 0; p < blk.length / 4; p++) {
            if (punch && blk[4 * p + 3] < 128) continue;
            for (int i = 0; i < nc; i++) {
                for (int j = 0; j < nc; j++) {
                    cov[4 * i + j] += (blk[4 * p + i] - mean[i]) * wt[i] * (blk[4 * p + j] - mean[j]) * wt[j];
                }
            }
        }
        for (int it = 0; it < 8; it++) {
            float[] v = new float[4];
            float m = 0;
            for (int i = 0; i < nc; i++) {
                for (int j = 0; j < nc; j++) v[i] += cov[4 * i + j] * ax[j];
                m = Math.max(m, Math.abs(v[i]));
            }
            if (m == 0) break;
            for (int i = 0; i < nc; i++) ax[i] = v[i] / m;
        }
        float tmin = Float.MAX_VALUE, tmax = -Float.MAX_VALUE;
        for (int p = 0; p < blk.length / 4; p++) {
            if (punch && blk[4 * p + 3] < 128) continue;
            float t = 0;
            for (int c = 0; c < nc; c++) t += (blk[4 * p + c] - mean[c]) * wt[c] * ax[c];
            tmin = Math.min(tmin, t);
            tmax = Math.max(tmax, t);
        }
        for (int c = 0; c < nc; c++) {
            e[c] = mean[c] + tmax * ax[c] / wt[c];
            e[4 + c] = mean[c] + tmin * ax[c] / wt[c];
        }
    }

    private static int pack565(float[] e, int i) {
        return quant(e[i], 31) << 11 | quant(e[i + 1], 63) << 5 | quant(e[i + 2], 31);
    }

    // ------------------------------------------------------------------ ETC1

    /** Decodes ETC1 into w*h*4 RGBA bytes (alpha 255). */
    public static byte[] DecompressETC(byte[] src, byte[] dst, int w, int h, String sig, int outLen,
                                       Context ctx) {
        byte[] out = output(dst, w * h * 4, true);
        int bx = (w + 3) / 4, by = (h + 3) / 4;
        int[] blk = new int[64], base = new int[6];
        for (int i = 0; i < bx * by && i * 8 + 8 <= src.length; i++) {
            int hi = be32(src, i * 8), lo = be32(src, i * 8 + 4);
            for (int c = 0; c < 3; c++) {
                if ((hi & 2) != 0) {
                    int v = (hi >>> 27 - 8 * c) & 31, d = ((hi >>> 24 - 8 * c) & 7) << 29 >> 29;
                    base[c] = EXP5[v];
                    base[3 + c] = EXP5[(v + d) & 31];
                } else {
                    base[c] = ((hi >>> 28 - 8 * c) & 15) * 17;
                    base[3 + c] = ((hi >>> 24 - 8 * c) & 15) * 17;
                }
            }
            for (int p = 0; p < 16; p++) {
                int x = p & 3, y = p >> 2, s = (hi & 1) != 0 ? y / 2 : x / 2;
                int q = x * 4 + y, idx = ((lo >>> 16 + q) & 1) << 1 | ((lo >>> q) & 1);
                int m = ETC_TABLES[(hi >>> (s == 0 ? 5 : 2)) & 7][idx & 1] * (idx < 2 ? 1 : -1);
                for (int c = 0; c < 3; c++) blk[4 * p + c] = clamp(base[3 * s + c] + m);
                blk[4 * p + 3] = 255;
            }
            putBlock(blk, out, i % bx, i / bx, w, h);
        }
        return out;
    }

    /**
     * Encodes ETC1. Each block tries both flips in individual and differential mode, around the
     * quantised half-block averages; mode 2 and 3 (TextureEncoder's quality) widen that search by
     * 1 and 2 steps. dither (the "ETC dithering" option) adds an ordered dither before encoding.
     */
    public static byte[] CompressETC(byte[] rgba, byte[] dst, int w, int h, int mode, boolean dither,
                                     String sig, int cap, Context ctx) {
        int bx = (w + 3) / 4, by = (h + 3) / 4, radius = Math.max(0, mode - 1);
        byte[] out = output(dst, bx * by * 8, false);
        int[] blk = new int[64];
        for (int i = 0; i < bx * by; i++) {
            getBlock(rgba, i % bx, i / bx, w, h, blk);
            for (int p = 0; dither && p < 16; p++) {
                for (int c = 0; c < 3; c++) blk[4 * p + c] = clamp(blk[4 * p + c] + BAYER[p] / 2 - 4);
            }
            etcBlock(blk, radius, out, i * 8);
        }
        return out;
    }

    /** Encodes one block at out[o]: the lowest-error of both flips in individual and differential mode. */
    private static void etcBlock(int[] blk, int radius, byte[] out, int o) {
        long bestErr = Long.MAX_VALUE;
        int bestHi = 0, bestLo = 0, n = 2 * radius + 1;
        int[] res = new int[2];
        for (int flip = 0; flip < 2; flip++) {
            int[][] q4 = new int[2][3], q5 = new int[2][3];
            for (int s = 0; s < 2; s++) {
                int[] sum = new int[3];
                for (int p = 0; p < 16; p++) {
                    if (etcHalf(p, flip) != s) continue;
                    for (int c = 0; c < 3; c++) sum[c] += blk[4 * p + c];
                }
                for (int c = 0; c < 3; c++) {
                    q4[s][c] = quant(sum[c] / 8f, 15);
                    q5[s][c] = quant(sum[c] / 8f, 31);
                }
            }
            // individual mode: each half on its own 4-bit base
            long err = 0;
            int hi = flip, lo = 0;
            for (int s = 0; s < 2; s++) {
                long best = Long.MAX_VALUE;
                int bestBase = 0, bestT = 0, bestBits = 0;
                for (int d = -radius; d <= radius; d++) {
                    int r = clampTo(q4[s][0] + d, 15), g = clampTo(q4[s][1] + d, 15);
                    int b = clampTo(q4[s][2] + d, 15);
                    long e = etcFit(blk, flip, s, r * 17, g * 17, b * 17, res);
                    if (e < best) {
                        best = e;
                        bestBase = (r << 8) | (g << 4) | b;
                        bestT = res[0];
                        bestBits = res[1];
                    }
                }
                err += best;
                lo |= bestBits;
                int sh = s == 0 ? 0 : 4;
                hi |= (bestBase >> 8) << 28 - sh | (bestBase >> 4 & 15) << 20 - sh | (bestBase & 15) << 12 - sh;
                hi |= bestT << (s == 0 ? 5 : 2);
            }
            if (err < bestErr) {
                bestErr = err;
                bestHi = hi;
                bestLo = lo;
            }
            // differential mode: 5-bit bases, the second within -4..3 of the first
            long[][] errs = new long[2][n];
            int[][] tabs = new int[2][n], bitsOf = new int[2][n];
            for (int s = 0; s < 2; s++) {
                for (int k = 0; k < n; k++) {
                    int[] c = etcShift(q5[s], k - radius);
                    errs[s][k] = etcFit(blk, flip, s, EXP5[c[0]], EXP5[c[1]], EXP5[c[2]], res);
                    tabs[s][k] = res[0];
                    bitsOf[s][k] = res[1];
                }
            }
            for (int k0 = 0; k0 < n; k0++) {
                int[] c0 = etcShift(q5[0], k0 - radius);
                boolean paired = false;
                for (int k1 = 0; k1 <= n; k1++) {
                    int[] c1;
                    long e1;
                    int t1, b1;
                    if (k1 < n) {
                        c1 = etcShift(q5[1], k1 - radius);
                        if (!etcDeltaOk(c0, c1)) continue;
                        paired = true;
                        e1 = errs[1][k1];
                        t1 = tabs[1][k1];
                        b1 = bitsOf[1][k1];
                    } else if (paired) {
                        break;
                    } else {
                        // no pair in range: pull the second base into range of the first
                        c1 = new int[3];
                        for (int c = 0; c < 3; c++) c1[c] = c0[c] + Math.max(-4, Math.min(3, q5[1][c] - c0[c]));
                        e1 = etcFit(blk, flip, 1, EXP5[c1[0]], EXP5[c1[1]], EXP5[c1[2]], res);
                        t1 = res[0];
                        b1 = res[1];
                    }
                    long e = errs[0][k0] + e1;
                    if (e < bestErr) {
                        bestErr = e;
                        bestHi = flip | 2 | tabs[0][k0] << 5 | t1 << 2;
                        for (int c = 0; c < 3; c++) {
                            bestHi |= c0[c] << 27 - 8 * c | ((c1[c] - c0[c]) & 7) << 24 - 8 * c;
                        }
                        bestLo = bitsOf[0][k0] | b1;
                    }
                }
            }
        }
        for (int i = 0; i < 4; i++) {
            out[o + i] = (byte) (bestHi >>> 24 - 8 * i);
            out[o + 4 + i] = (byte) (bestLo >>> 24 - 8 * i);
        }
    }

    /** Half (0 or 1) of pixel p (row-major in the block) for the flip bit. */
    private static int etcHalf(int p, int flip) {
        return flip == 0 ? (p & 3) >> 1 : p >> 3;
    }

    private static int[] etcShift(int[] q, int d) {
        return new int[]{clampTo(q[0] + d, 31), clampTo(q[1] + d, 31), clampTo(q[2] + d, 31)};
    }

    private static boolean etcDeltaOk(int[] c0, int[] c1) {
        for (int c = 0; c < 3; c++) {
            if (c1[c] - c0[c] < -4 || c1[c] - c0[c] > 3) return false;
        }
        return true;
    }

    /** Best table for half s on base (r, g, b); res = {table, index bits}, returns the squared error. */
    private static long etcFit(int[] blk, int flip, int s, int r, int g, int b, int[] res) {
        long best = Long.MAX_VALUE;
        int[] cand = new int[12];
        for (int t = 0; t < 8; t++) {
            for (int idx = 0; idx < 4; idx++) {
                int m = ETC_TABLES[t][idx & 1] * (idx < 2 ? 1 : -1);
                cand[3 * idx] = clamp(r + m);
                cand[3 * idx + 1] = clamp(g + m);
                cand[3 * idx + 2] = clamp(b + m);
            }
            long err = 0;
            int bits = 0;
            for (int p = 0; p < 16 && err < best; p++) {
                if (etcHalf(p, flip) != s) continue;
                int bestIdx = 0, bestE = Integer.MAX_VALUE;
                for (int idx = 0; idx < 4; idx++) {
                    int dr = cand[3 * idx] - blk[4 * p], dg = cand[3 * idx + 1] - blk[4 * p + 1];
                    int db = cand[3 * idx + 2] - blk[4 * p + 2], e = dr * dr + dg * dg + db * db;
                    if (e < bestE) {
                        bestE = e;
                        bestIdx = idx;
                    }
                }
                int q = (p & 3) * 4 + (p >> 2);
                bits |= (bestIdx >> 1) << 16 + q | (bestIdx & 1) << q;
                err += bestE;
            }
            if (err < best) {
                best = err;
                res[0] = t;
                res[1] = bits;
            }
        }
        return best;
    }

    // ------------------------------------------------------------------ PVRTC

    /**
     * Decodes PVRTC1 at 4 bpp, or 2 bpp when twoBpp is set, into w*h*4 RGBA bytes. flag (always
     * false at the call site) is not used.
     */
    public static byte[] DecompressPVR(byte[] src, byte[] dst, int w, int h, boolean twoBpp, boolean flag,
                                       String sig, int outLen, Context ctx) {
        byte[] out = output(dst, w * h * 4, true);
        int bw = twoBpp ? 8 : 4, xb = pvrGrid(w, bw), yb = pvrGrid(h, 4), pw = xb * bw;
        int[] ca = pvrColours(src, xb, yb, false), cb = pvrColours(src, xb, yb, true);
        byte[] mod = pvrModulation(src, xb, yb, twoBpp);
        int[] a = new int[4], b = new int[4];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pvrLerp(ca, x, y, xb, yb, bw, a);
                pvrLerp(cb, x, y, xb, yb, bw, b);
                int m = mod[y * pw + x], k = m & 15, i = (y * w + x) * 4;
                for (int c = 0; c < 4; c++) out[i + c] = (byte) ((a[c] * (8 - k) + b[c] * k) / 8);
                if (m > 15) out[i + 3] = 0;
            }
        }
        return out;
    }

    /**
     * Encodes PVRTC1 4 bpp. Colours A and B of each block start at the ends of the 8x8 pixels
     * around it along their principal axis. Each pixel then takes the modulation closest to it
     * between the bilinearly upscaled A and B images, as the decoder computes them, and two passes
     * re-fit every block's A and B by least squares to the pixels they reach. Colour errors count
     * less where alpha is low, so alpha edges stay sharp. x0, x1, y0 and y1 are not used.
     */
    public static byte[] CompressPVR(byte[] rgba, byte[] dst, int w, int h, int x0, int x1, int y0, int y1,
                                     String sig, int cap, Context ctx) {
        int xb = pvrGrid(w, 4), yb = pvrGrid(h, 4), pw = xb * 4;
        byte[] out = output(dst, xb * yb * 8, false);
        int[] blk = new int[64], win = new int[256], a = new int[4], b = new int[4];
        int[] mod = new int[pw * yb * 4];
        float[] e = new float[8];
        for (int by = 0; by < yb; by++) {
            for (int bx = 0; bx < xb; bx++) {
                // start from the 8x8 pixels around the block, which its colours reach
                for (int p = 0; p < 64; p++) {
                    int x = (bx * 4 - 2 + (p & 7) + pw) % pw, y = (by * 4 - 2 + (p >> 3) + yb * 4) % (yb * 4);
                    for (int c = 0; c < 4; c++) win[4 * p + c] = rgba[pixel(x, y, w, h) + c] & 0xFF;
                }
                principalEnds(win, 4, UNIFORM, false, e);
                // the darker end is colour A in every block, so neighbours blend alike
                int lo = e[0] + e[1] + e[2] + e[3] < e[4] + e[5] + e[6] + e[7] ? 0 : 4;
                int word = pvrPack(e, lo, false) | pvrPack(e, 4 - lo, true) << 16;
                put32(out, pvrTwiddle(bx, by, xb, yb) * 8 + 4, word);
            }
        }
        int[] ca = pvrColours(out, xb, yb, false), cb = pvrColours(out, xb, yb, true);
        for (int pass = 0; ; pass++) {
            for (int by = 0; by < yb; by++) {
                for (int bx = 0; bx < xb; bx++) {
                    getBlock(rgba, bx, by, w, h, blk);
                    int bits = 0;
                    for (int p = 0; p < 16; p++) {
                        int x = bx * 4 + (p & 3), y = by * 4 + (p >> 2), best = 0, bestErr = Integer.MAX_VALUE;
                        pvrLerp(ca, x, y, xb, yb, 4, a);
                        pvrLerp(cb, x, y, xb, yb, 4, b);
                        for (int k = 0; k < 4; k++) {
                            int err = 0;
                            for (int c = 0; c < 4; c++) {
                                int d = (a[c] * (8 - PVR_MOD[k]) + b[c] * PVR_MOD[k]) / 8 - blk[4 * p + c];
                                err += d * d * (c == 3 ? 271 : blk[4 * p + 3] + 16);
                            }
                            if (err < bestErr) {
                                bestErr = err;
                                best = k;
                            }
                        }
                        bits |= best << 2 * p;
                        mod[y * pw + x] = PVR_MOD[best];
                    }
                    put32(out, pvrTwiddle(bx, by, xb, yb) * 8, bits);
                }
            }
            if (pass == 2) return out;
            for (int by = 0; by < yb; by++) {
                for (int bx = 0; bx < xb; bx++) pvrRefit(rgba, w, h, out, ca, cb, mod, bx, by, xb, yb);
            }
        }
    }

    /**
     * Re-fits colours A and B of block (bx, by) by least squares to the pixels they reach, for the
     * current modulation and the other blocks' colours; writes the colour word and updates ca, cb.
     */
    private static void pvrRefit(byte[] rgba, int w, int h, byte[] out, int[] ca, int[] cb, int[] mod,
                                 int bx, int by, int xb, int yb) {
        int pw = xb * 4, ph = yb * 4, k = (by * xb + bx) * 4;
        int[] a = new int[4], b = new int[4];
        float[] aa = new float[4], bb = new float[4], ab = new float[4], ar = new float[4], br = new float[4];
        float[] e = new float[8];
        for (int y = by * 4 - 1; y <= by * 4 + 5; y++) {
            for (int x = bx * 4 - 1; x <= bx * 4 + 5; x++) {
                int px = (x + pw) % pw, py = (y + ph) % ph;
                float wt = pvrWeight(px, bx, xb) * pvrWeight(py, by, yb) / 16f;
                if (wt == 0) continue;
                pvrLerp(ca, px, py, xb, yb, 4, a);
                pvrLerp(cb, px, py, xb, yb, 4, b);
                float t = mod[py * pw + px] / 8f, wa = wt * (1 - t), wb = wt * t;
                int i = pixel(px, py, w, h);
                for (int c = 0; c < 4; c++) {
                    // the target less what the other blocks give this pixel; colour counts by alpha
                    float r = (rgba[i + c] & 0xFF) - a[c] * (1 - t) - b[c] * t + wa * ca[k + c] + wb * cb[k + c];
                    float f = c == 3 ? 1f : ((rgba[i + 3] & 0xFF) + 16) / 271f;
                    aa[c] += f * wa * wa;
                    bb[c] += f * wb * wb;
                    ab[c] += f * wa * wb;
                    ar[c] += f * wa * r;
                    br[c] += f * wb * r;
                }
            }
        }
        for (int c = 0; c < 4; c++) {
            float det = aa[c] * bb[c] - ab[c] * ab[c];
            e[c] = det < 1e-3f ? ca[k + c] : (ar[c] * bb[c] - br[c] * ab[c]) / det;
            e[4 + c] = det < 1e-3f ? cb[k + c] : (br[c] * aa[c] - ar[c] * ab[c]) / det;
        }
        int word = pvrPack(e, 0, false) | pvrPack(e, 4, true) << 16;
        put32(out, pvrTwiddle(bx, by, xb, yb) * 8 + 4, word);
        pvrUnpack(word & 0xFFFF, false, ca, k);
        pvrUnpack(word >>> 16, true, cb, k);
    }

    /** Bilinear weight (0..4) of block b for pixel p along one side of nb 4-pixel blocks. */
    private static int pvrWeight(int p, int b, int nb) {
        int f = p - 2 + nb * 4, b0 = f / 4 % nb, wb = f % 4;
        return (b0 == b ? 4 - wb : 0) + ((b0 + 1) % nb == b ? wb : 0);
    }

    /** Blocks along one side: at least 2 and a power of two, as PVRTC1 addressing needs. */
    private static int pvrGrid(int size, int blockSize) {
        int n = 2;
        while (n * blockSize < size) n <<= 1;
        return n;
    }

    /** Morton index of block (x, y) in an xb by yb grid: y takes the low bit of each pair. */
    private static int pvrTwiddle(int x, int y, int xb, int yb) {
        int t = 0, s = 0;
        for (int bit = 1; bit < Math.min(xb, yb); bit <<= 1, s++) {
            if ((y & bit) != 0) t |= 1 << 2 * s;
            if ((x & bit) != 0) t |= 2 << 2 * s;
        }
        return t | ((xb > yb ? x : y) >> s) << 2 * s;
    }

    /** Colour A (or B) of every block as 8-bit RGBA, indexed (y * xb + x) * 4. */
    private static int[] pvrColours(byte[] src, int xb, int yb, boolean colourB) {
        int[] col = new int[xb * yb * 4];
        for (int y = 0; y < yb; y++) {
            for (int x = 0; x < xb; x++) {
                int off = pvrTwiddle(x, y, xb, yb) * 8 + 4;
                if (off + 4 > src.length) continue;
                int word = u32(src, off);
                pvrUnpack(colourB ? word >>> 16 : word & 0xFFFF, colourB, col, (y * xb + x) * 4);
            }
        }
        return col;
    }

    /** Expands the 16-bit colour A or B field v to 8-bit RGBA at col[i]. */
    private static void pvrUnpack(int v, boolean colourB, int[] col, int i) {
        int r, g, b, a;
        if ((v & 0x8000) != 0) {
            r = (v >> 10) & 31;
            g = (v >> 5) & 31;
            b = colourB ? v & 31 : x4to5((v >> 1) & 15);
            a = 15;
        } else {
            r = x4to5((v >> 8) & 15);
            g = x4to5((v >> 4) & 15);
            b = colourB ? x4to5(v & 15) : ((v >> 1) & 7) << 2 | ((v >> 1) & 7) >> 1;
            a = ((v >> 12) & 7) << 1;
        }
        col[i] = EXP5[r];
        col[i + 1] = EXP5[g];
        col[i + 2] = EXP5[b];
        col[i + 3] = a * 17;
    }

    /** Packs the RGBA colour at e[i] as PVRTC colour A (15 bits + opaque flag) or colour B (16 bits). */
    private static int pvrPack(float[] e, int i, boolean colourB) {
        if (e[i + 3] >= 247) {
            int b = colourB ? quant(e[i + 2], 31) : quant(e[i + 2], 15) << 1;
            return 0x8000 | quant(e[i], 31) << 10 | quant(e[i + 1], 31) << 5 | b;
        }
        int b = colourB ? quant(e[i + 2], 15) : quant(e[i + 2], 7) << 1;
        return quant(e[i + 3], 7) << 12 | quant(e[i], 15) << 8 | quant(e[i + 1], 15) << 4 | b;
    }

    private static int x4to5(int v) {
        return v << 1 | v >> 3;
    }

    /** Bilinear colour at pixel (x, y) between the four nearest block centres, wrapping at the edges. */
    private static void pvrLerp(int[] col, int x, int y, int xb, int yb, int bw, int[] out) {
        int fx = x - bw / 2 + xb * bw, fy = y - 2 + yb * 4;
        int x0 = fx / bw % xb, y0 = fy / 4 % yb, x1 = (x0 + 1) % xb, y1 = (y0 + 1) % yb;
        int wx = fx % bw, wy = fy % 4;
        for (int c = 0; c < 4; c++) {
            out[c] = (col[(y0 * xb + x0) * 4 + c] * (bw - wx) * (4 - wy)
                    + col[(y0 * xb + x1) * 4 + c] * wx * (4 - wy)
                    + col[(y1 * xb + x0) * 4 + c] * (bw - wx) * wy
                    + col[(y1 * xb + x1) * 4 + c] * wx * wy) / (bw * 4);
        }
    }

    /**
     * Modulation weight (0..8, +16 for punch-through) of every pixel of the padded image. 2 bpp
     * blocks with the mode bit store every other pixel and take the rest from their neighbours.
     */
    private static byte[] pvrModulation(byte[] src, int xb, int yb, boolean twoBpp) {
        int bw = twoBpp ? 8 : 4, pw = xb * bw, ph = yb * 4;
        byte[] mod = new byte[pw * ph];
        for (int by = 0; by < yb; by++) {
            for (int bx = 0; bx < xb; bx++) {
                int off = pvrTwiddle(bx, by, xb, yb) * 8;
                if (off + 8 > src.length) continue;
                int bits = u32(src, off), sub = 0;
                boolean modeBit = (src[off + 4] & 1) != 0;
                if (twoBpp && modeBit) {
                    sub = 1;
                    if ((bits & 1) != 0) {
                        sub = (bits & 1 << 20) != 0 ? 3 : 2;
                        bits = bits & ~(1 << 20) | (bits >>> 1) & 1 << 20;
                    }
                    bits = bits & ~1 | (bits >>> 1) & 1;
                }
                for (int y = 0; y < 4; y++) {
                    for (int x = 0; x < bw; x++) {
                        int v;
                        if (!twoBpp) {
                            int k = (bits >>> 2 * (y * 4 + x)) & 3;
                            v = modeBit ? PVR_PUNCH[k] : PVR_MOD[k];
                        } else if (!modeBit) {
                            v = ((bits >>> y * 8 + x) & 1) * 8;
                        } else if (((x ^ y) & 1) == 0) {
                            v = PVR_MOD[bits & 3];
                            bits >>>= 2;
                        } else {
                            v = -sub;
                        }
                        mod[(by * 4 + y) * pw + bx * bw + x] = (byte) v;
                    }
                }
            }
        }
        for (int y = 0; twoBpp && y < ph; y++) {
            for (int x = 0; x < pw; x++) {
                int v = mod[y * pw + x];
                if (v >= 0) continue;
                int l = mod[y * pw + (x + pw - 1) % pw], r = mod[y * pw + (x + 1) % pw];
                int u = mod[(y + ph - 1) % ph * pw + x], d = mod[(y + 1) % ph * pw + x];
                v = v == -1 ? (l + r + u + d + 2) / 4 : v == -2 ? (l + r + 1) / 2 : (u + d + 1) / 2;
                mod[y * pw + x] = (byte) v;
            }
        }
        return mod;
    }

    // ------------------------------------------------------------------ helpers

    /** dst when it fits (exactly, for decoders whose callers walk the whole array), else a new array. */
    private static byte[] output(byte[] dst, int n, boolean exact) {
        return dst != null && (exact ? dst.length == n : dst.length >= n) ? dst : new byte[n];
    }

    /** Reads 4x4 block (bx, by) as 16 RGBA ints, repeating the last row and column past the edges. */
    private static void getBlock(byte[] rgba, int bx, int by, int w, int h, int[] blk) {
        for (int p = 0; p < 16; p++) {
            int i = pixel(bx * 4 + (p & 3), by * 4 + (p >> 2), w, h);
            for (int c = 0; c < 4; c++) blk[4 * p + c] = rgba[i + c] & 0xFF;
        }
    }

    /** Index in an RGBA buffer of pixel (x, y), clamped to the w x h image. */
    private static int pixel(int x, int y, int w, int h) {
        return (Math.min(y, h - 1) * w + Math.min(x, w - 1)) * 4;
    }

    /** Writes the part of 4x4 block (bx, by) that lies inside the image. */
    private static void putBlock(int[] blk, byte[] out, int bx, int by, int w, int h) {
        for (int p = 0; p < 16; p++) {
            int x = bx * 4 + (p & 3), y = by * 4 + (p >> 2);
            if (x >= w || y >= h) continue;
            for (int c = 0; c < 4; c++) out[(y * w + x) * 4 + c] = (byte) blk[4 * p + c];
        }
    }

    private static int quant(float v, int max) {
        return clampTo(Math.round(v * max / 255f), max);
    }

    private static int clampTo(int v, int max) {
        return v < 0 ? 0 : Math.min(v, max);
    }

    private static int clamp(int v) {
        return clampTo(v, 255);
    }

    private static int u16(byte[] b, int o) {
        return (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8;
    }

    private static int u32(byte[] b, int o) {
        return u16(b, o) | u16(b, o + 2) << 16;
    }

    private static int be32(byte[] b, int o) {
        return (b[o] & 0xFF) << 24 | (b[o + 1] & 0xFF) << 16 | (b[o + 2] & 0xFF) << 8 | (b[o + 3] & 0xFF);
    }

    private static void put32(byte[] b, int o, int v) {
        for (int i = 0; i < 4; i++) b[o + i] = (byte) (v >>> 8 * i);
    }
}
