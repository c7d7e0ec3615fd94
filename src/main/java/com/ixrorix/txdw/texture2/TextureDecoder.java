/*
 * Turns a texture payload in one of several pixel formats into Android bitmaps, one mip level per
 * call. The constructor fixes the block geometry for the format and builds the list of levels with
 * their byte ranges, plus totalSize and firstMipSize; unpackPayload and both decode methods then
 * rely on these. Each decode call first strips the payload header and, for the "SA" platform with
 * RLE set, expands run-length entries. It then copies one level's bytes out and hands them to a
 * per-format converter. Block-compressed formats go through native txdt routines, which also
 * receive a Base64 SHA digest of the app's signing certificate; plain formats are unpacked to ARGB
 * here, using the channel-expansion tables.
 */
package com.ixrorix.txdw.texture2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.ixrorix.txdw.txdt;
import com.ixrorix.txdw.texture.MipmapLevel;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class TextureDecoder {

    /**
     * Selects the block geometry, the RLE block size and the converter; matching is the exact,
     * case-sensitive match of a String switch.
     */
    private String format;
    /**
     * Multiplier in each level's size, (w * h / blockPixels) * depth, and the base of the RLE
     * block size in unpackPayload.
     */
    private int depth;
    private int width;
    private int height;
    private String platform;
    private boolean rleCompressed;
    private boolean hasMipmaps;
    private Context context;

    /**
     * Sum of all level sizes, or only level 0's size when hasMipmaps is false; it is the exact
     * length of the RLE output buffer.
     */
    private int totalSize;
    /**
     * Pixels per block for the format; an unmatched format leaves it 0, so the first level-size
     * division in the constructor throws ArithmeticException.
     */
    private int blockPixels = 0;
    /**
     * Floor on any level's byte size, so a level smaller than one block still takes a whole block.
     */
    private int blockBytes = 4;
    /**
     * Byte size of level 0, set by the first loop pass only; decode copies exactly this many
     * bytes.
     */
    private int firstMipSize = 0;
    /**
     * Passed to every native decompress call; keeps this initial value if the signature lookup
     * fails before any hash is stored.
     */
    private String signatureHash = "dxt";

    /**
     * Levels from full size down to 1x1, each with start and end byte offsets in the unpacked
     * data; filled only by the constructor.
     */
    private List<MipmapLevel> mipmaps = new ArrayList<MipmapLevel>();

    //-----------------lookup tables expanding 5-, 4- and 6-bit channels to 8 bits ----------------
    private static int expand5[] = new int[]{
            0, 8, 16, 24, 32, 41, 49, 57,
            65, 74, 82, 90, 98, 106, 115, 123,
            131, 139, 148, 156, 164, 172, 180, 189,
            197, 205, 213, 222, 230, 238, 246, 255};

    /**
     * 16 entries, one per 4-bit value; RGBA4444 uses it for all four channels.
     */
    private static int expand4[] = new int[]{
            0, 17, 34, 51, 68, 85, 102, 119,
            136, 153, 170, 187, 204, 221, 238, 255};

    /**
     * 64 entries, one per 6-bit value; only RGB565 green uses it, while red and blue go through
     * expand5.
     */
    private static int expand6[] = new int[]{
            0, 4, 8, 12, 16, 20, 24, 28,
            32, 36, 40, 44, 48, 52, 56, 60,
            64, 68, 72, 76, 80, 85, 89, 93,
            97, 101, 105, 109, 113, 117, 121, 125,
            129, 133, 137, 141, 145, 149, 153, 157,
            161, 165, 170, 174, 178, 182, 186, 190,
            194, 198, 202, 206, 210, 214, 218, 222,
            226, 230, 234, 238, 242, 246, 250, 255};

    public TextureDecoder(String format, int depth, int width, int height, boolean rleCompressed, boolean hasMipmaps, String platform, Context context) {
        // hash of the app signature, handed to the native decoders
        try {
            // Any exception here, from the package lookup or the digest, is swallowed, and
            // construction carries on with whatever signatureHash holds at that point.
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // "SHA" is the SHA-1 alias, giving 20 bytes, which Base64.DEFAULT turns into 28
                // characters plus a trailing newline.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                signatureHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);

            }
            // Runs after the loop, so when nothing throws, the stored hash is the first
            // signature's, whatever the loop computed last.
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(info.signatures[0].toByteArray());
            signatureHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
        } catch (Exception e) {
        }
        this.context = context;
        this.format = format;
        this.depth = depth;
        this.width = width;
        this.height = height;
        this.platform = platform;
        this.rleCompressed = rleCompressed;
        this.hasMipmaps = hasMipmaps;

        // Sets pixels and bytes per block; uncompressed formats count one pixel per block, so
        // there blockBytes is the byte size of one pixel.
        switch (format) {
            case "LUM8":
                blockPixels = 1;
                blockBytes = 1;
                break;
            case "LUM16":
                blockPixels = 1;
                blockBytes = 2;
                break;
            case "DXT5":
                blockPixels = 16;
                blockBytes = 16;
                break;
            case "DXT1":
                blockPixels = 16;
                blockBytes = 8;
                break;
            case "ETC1":
                blockPixels = 16;
                blockBytes = 8;
                break;
            case "PVRTC2":
                blockPixels = 32;
                blockBytes = 32;
                break;
            case "PVRTC4":
                blockPixels = 16;
                blockBytes = 32;
                break;
            case "RGBA4444":
                blockPixels = 1;
                blockBytes = 2;
                break;
            case "RGBA5551":
                blockPixels = 1;
                blockBytes = 2;
                break;
            case "RGBA8888":
                blockPixels = 1;
                blockBytes = 4;
                break;
            case "RGB565":
                blockPixels = 1;
                blockBytes = 2;
                break;
        }


        // w and h walk down the mip chain; offset is where the next level starts in the unpacked
        // data.
        int w = width;
        int h = height;
        int offset = 0;

        // Non-square DXT1, DXT5 and ETC1 textures round a dimension below 4 up to 4 while the
        // level covers at least one block. Example: DXT1 16x2 has area 32 >= 16, so h becomes 4
        // and the level is stored as 16x4 with size (64 / 16) * depth; the next pass halves the
        // rounded values to 8x2.
        if ((format.equals("DXT1") || format.equals("DXT5") || format.equals("ETC1")) && width != height) {
            // Runs until both dimensions reach 0; a dimension that hits 0 first is held at 1, so
            // thin textures still step down to 1x1.
            while (w >= 1 || h >= 1) {
                if (w < 1) w = 1;
                if (h < 1) h = 1;
                if (w * h >= blockPixels) {
                    if (w < 4) w = 4;
                }
                if (w * h >= blockPixels) {
                    if (h < 4) h = 4;
                }
                // Integer division drops partial blocks: a 2x2 DXT5 level gives (4 / 16) * depth =
                // 0, which the next line raises to 16.
                int size = (w * h / blockPixels) * depth;
                if (size < blockBytes) size = blockBytes;
                if (firstMipSize == 0) firstMipSize = size;
                // Offsets are contiguous: each level ends where the next begins.
                mipmaps.add(new MipmapLevel(offset, offset + size, w, h));
                totalSize += size;
                offset += size;
                // Halving uses the rounded values, and integer division turns 1 into 0, which is
                // how the loop ends.
                w = w / 2;
                h = h / 2;
            }
        } else {
            // All other cases, including square compressed textures, keep the exact halved sizes.
            // Example: a 4x2 texture gives levels 4x2, 2x1 and 1x1 (h is held at 1 once it drops
            // to 0), then both sizes reach 0.
            while (w >= 1 || h >= 1) {
                if (w < 1) w = 1;
                if (h < 1) h = 1;
                int size = (w * h / blockPixels) * depth;
                if (size < blockBytes) size = blockBytes;
                if (firstMipSize == 0) firstMipSize = size;
                mipmaps.add(new MipmapLevel(offset, offset + size, w, h));
                totalSize += size;
                offset += size;
                w = w / 2;
                h = h / 2;
            }
        }

        // The level list still holds every level, so getMipmapCount and decodeMipmap see the full
        // chain even when the payload only has level 0.
        if (!hasMipmaps) totalSize = firstMipSize;
    }

    /**
     * Hands the block data to the native ETC decompressor with a w * h * 4 output buffer, then
     * packs each R, G, B, A byte quartet into one ARGB int.
     */
    private Bitmap decodeEtc1(byte[] data, int w, int h) {
        int[] colors;
        byte[] rgba = new byte[w * h * 4];
        // The returned array replaces the one allocated above, and the packing loop walks the
        // returned array's length.
        rgba = txdt.DecompressETC(data, rgba, w, h, signatureHash, w * h * 4, context);
        colors = new int[w * h];
        int o = 0;
        for (int b = 0; b < rgba.length; b += 4) {
            colors[o] = Color.argb(rgba[b + 3] & 0xFF, rgba[b] & 0xFF,
                    rgba[b + 1] & 0xFF, rgba[b + 2] & 0xFF);
            o++;
        }
        return Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * dxt is 0x04 from the DXT5 callers and 0x01 from the DXT1 callers; after the native call, the
     * bytes are packed to ARGB the same way as in decodeEtc1.
     */
    private Bitmap decodeDxt(byte[] data, int dxt, int w, int h) {
        int[] colors;
        byte[] rgba = new byte[w * h * 4];
        try {
            rgba = txdt.DecompressDXT(data, rgba, w, h, dxt, signatureHash, w * h * 4, context);
        } catch (Exception e) {
            // Passed on, as for the other formats, so the caller reports a failed decode.
            throw e;
        }
        colors = new int[w * h];
        int o = 0;
        for (int b = 0; b < rgba.length; b += 4) {
            colors[o] = Color.argb(rgba[b + 3] & 0xFF, rgba[b] & 0xFF,
                    rgba[b + 1] & 0xFF, rgba[b + 2] & 0xFF);
            o++;
        }
        return Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * twoBpp is true for PVRTC2 and false for PVRTC4; the output is packed like the other native
     * paths.
     */
    private Bitmap decodePvrtc(byte[] data, boolean twoBpp, int w, int h) {
        int[] colors;
        byte[] rgba = new byte[w * h * 4];
        rgba = txdt.DecompressPVR(data, rgba, w, h, twoBpp, false, signatureHash, w * h * 4, context);
        colors = new int[w * h];
        int o = 0;
        for (int b = 0; b < rgba.length; b += 4) {
            colors[o] = Color.argb(rgba[b + 3] & 0xFF, rgba[b] & 0xFF,
                    rgba[b + 1] & 0xFF, rgba[b + 2] & 0xFF);
            o++;
        }
        return Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Two bytes per pixel: the first is copied to red, green and blue, and the second becomes
     * alpha. Example: bytes 0x80, 0xFF give opaque grey (128, 128, 128).
     */
    private Bitmap decodeLum16(byte[] rgba, int w, int h) {
        int[] colors = new int[w * h];
        int o = 0;
        for (int b = 0; b < rgba.length; b += 2) {
            colors[o] = Color.argb(rgba[b + 1] & 0xFF, rgba[b] & 0xFF,
                    rgba[b] & 0xFF, rgba[b] & 0xFF);
            o++;
        }
        return Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Strips the header and, for "SA" payloads with RLE set, expands the runs; the offsets of the
     * returned data match the mipmaps list, starting at 0.
     */
    private byte[] unpackPayload(byte[] variantData) {
        byte[] variantDataUnpacked;
        int dataIndex = 0;
        // One RLE block is depth bytes, scaled per format below; formats not listed, such as DXT1,
        // DXT5, ETC1 and RGBA8888, keep depth unchanged.
        int blockSize = depth;
        int variantDataUnpackedIndex = 0;
        if (platform.equals("SA")) {
            if (rleCompressed) {
                switch (format) {
                    case "LUM8":
                        blockSize = blockSize * 4;
                        break;
                    case "LUM16":
                        blockSize = blockSize * 2;
                        break;
                    case "RGBA4444":
                        blockSize = blockSize * 2;
                        break;
                    case "RGBA5551":
                        blockSize = blockSize * 2;
                        break;
                    case "RGB565":
                        blockSize = blockSize * 2;
                        break;
                    case "PVRTC2":
                        blockSize = blockSize * 4;
                        break;
                    case "PVRTC4":
                        blockSize = blockSize * 2;
                        break;
                }
                // Output is exactly totalSize bytes; writes past that are dropped while the
                // counters still advance.
                variantDataUnpacked = new byte[totalSize];
                dataIndex = 16;
                byte duplicator = 0x00;
                // The first 16 bytes are header, and byte 12 of it is the marker that opens a run;
                // input shorter than 13 bytes throws ArrayIndexOutOfBoundsException here.
                duplicator = variantData[12];
                byte[] dataEntry = new byte[blockSize];
                int sizeCounter = 0;
                int outIndex = 0;

                //---- unpack ----
                while (dataIndex < variantData.length) {
                    // A marker byte starts a run: the next byte is an unsigned repeat count (0 to
                    // 255), and one block follows, so a literal block can never begin with the
                    // marker value. Example: blockSize 4, marker 0x7F, bytes 7F 03 AA BB CC DD
                    // write AA BB CC DD three times (12 bytes) and advance 6.
                    if (variantData[dataIndex] == duplicator) {
                        // A run or literal cut short by the end of input stops decoding; the
                        // padding step below then fills the tail.
                        if (dataIndex + 2 + blockSize > variantData.length) break;
                        int duplications = (variantData[dataIndex + 1] & 0xFF);
                        for (int i = 0; i < blockSize; i++) {
                            dataEntry[i] = variantData[dataIndex + 2 + i];
                        }
                        for (int i = 0; i < duplications; i++) {
                            int j = 0;
                            while (j < blockSize && outIndex < totalSize) {
                                variantDataUnpacked[outIndex] = dataEntry[j];
                                outIndex++;
                                j++;
                            }
                        }
                        // Counts every byte the entry describes, including any dropped at the
                        // totalSize cap, so the padding check compares totalSize with the
                        // described length.
                        sizeCounter += duplications * blockSize;
                        dataIndex += blockSize + 2;
                    } else {
                        if (dataIndex + blockSize > variantData.length) break;
                        for (int i = 0; i < blockSize; i++) {
                            dataEntry[i] = variantData[dataIndex + i];
                        }
                        int j = 0;

                        while (j < blockSize && outIndex < totalSize) {
                            variantDataUnpacked[outIndex] = dataEntry[j];
                            outIndex++;
                            j++;
                        }
                        sizeCounter += blockSize;
                        dataIndex += blockSize;
                    }
                }
                //-----size check ------
                if (totalSize != sizeCounter) {
                    while (totalSize > sizeCounter) {
                        int j = 0;
                        while (j < blockSize && outIndex < totalSize) {
                            variantDataUnpacked[outIndex] = dataEntry[j];
                            outIndex++;
                            j++;
                        }
                        sizeCounter += blockSize;
                    }
                }
            } else {
                // Uncompressed "SA" data: the 16-byte header is dropped and the rest copied; input
                // under 16 bytes throws NegativeArraySizeException.
                variantDataUnpacked = new byte[variantData.length - 16];
                dataIndex = 16;
                variantDataUnpackedIndex = 0;
                while (dataIndex < variantData.length) {
                    variantDataUnpacked[variantDataUnpackedIndex] = variantData[dataIndex];
                    variantDataUnpackedIndex++;
                    dataIndex++;
                }
            }
        } else {
            // Any other platform uses an 8-byte header; here the output length follows the input,
            // not totalSize.
            variantDataUnpacked = new byte[variantData.length - 8];
            dataIndex = 8;
            variantDataUnpackedIndex = 0;
            while (dataIndex < variantData.length) {
                variantDataUnpacked[variantDataUnpackedIndex] = variantData[dataIndex];
                variantDataUnpackedIndex++;
                dataIndex++;
            }
        }

        return variantDataUnpacked;
    }

    /**
     * One byte per pixel, copied to all three colour channels and fully opaque; the array must not
     * be longer than w * h, because each byte fills one colors slot.
     */
    private Bitmap decodeLum8(byte[] rgba, int w, int h) {
        int[] colors = new int[w * h];
        int o = 0;
        for (int b = 0; b < rgba.length; b++) {
            colors[o] = Color.argb(255, rgba[b] & 0xFF, rgba[b] & 0xFF, rgba[b] & 0xFF);
            o++;
        }
        return Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Each pixel is a little-endian 16-bit word: red in bits 15-11, green in 10-5, blue in 4-0.
     * Example: bytes 0x1F, 0xF8 form 0xF81F, giving r 31, g 0, b 31, which the tables turn into
     * opaque (255, 0, 255).
     */
    private Bitmap decodeRgb565(byte[] rgba, int w, int h) {
        int[] colors;
        colors = new int[w * h];
        int o = 0;
        for (int b = 0; b < rgba.length; b += 2) {
            int color565 = ((rgba[b + 1] & 0xFF) << 8) | (rgba[b] & 0xFF);
            int r = (color565 & 0xF800) >> 11;
            int g = (color565 & 0x7E0) >> 5;
            int blue = (color565 & 0x1F);
            colors[o] = Color.argb(255, expand5[r], expand6[g], expand5[blue]);
            o++;
        }
        return Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);
    }


    /**
     * Each pixel is a little-endian 16-bit word split into nibbles, red highest and alpha lowest.
     * Example: bytes 0x0F, 0xF0 form 0xF00F, giving r 15, g 0, b 0, a 15, so opaque (255, 0, 0).
     */
    private Bitmap decodeRgba4444(byte[] rgba, int w, int h) {
        int[] colors;
        colors = new int[w * h];
        int o = 0;
        for (int b = 0; b < rgba.length; b += 2) {
            int color4444 = ((rgba[b + 1] & 0xFF) << 8) | (rgba[b] & 0xFF);
            int r = (color4444 & 0xF000) >> 12;
            int g = (color4444 & 0xF00) >> 8;
            int b4 = (color4444 & 0xF0) >> 4;
            int a = color4444 & 0xF;
            colors[o] = Color.argb(expand4[a], expand4[r], expand4[g], expand4[b4]);
            o++;
        }
        return Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);

    }

    /**
     * Each pixel is a little-endian 16-bit word: red in bits 15-11, green in 10-6, blue in 5-1,
     * and bit 0 as alpha, which becomes 0 or 255 with nothing in between. Example: bytes 0x01,
     * 0x00 give opaque black, while 0x00, 0x00 give fully transparent black.
     */
    private Bitmap decodeRgba5551(byte[] rgba, int w, int h) {
        int[] colors;
        colors = new int[w * h];
        int o = 0;
        for (int b = 0; b < rgba.length; b += 2) {
            int color5551 = ((rgba[b + 1] & 0xFF) << 8) | (rgba[b] & 0xFF);
            int r = (color5551 & 0xF800) >> 11;
            int g = (color5551 & 0x7C0) >> 6;
            int b5 = (color5551 & 0x3E) >> 1;
            int a = (color5551 & 0x01) * 0xFF;
            colors[o] = Color.argb(a, expand5[r], expand5[g], expand5[b5]);
            o++;
        }
        return Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Four bytes per pixel in R, G, B, A order, repacked as ARGB ints.
     */
    private Bitmap decodeRgba8888(byte[] rgba, int w, int h) {
        int[] colors;
        colors = new int[w * h];
        int o = 0;
        for (int b = 0; b < rgba.length; b += 4) {
            colors[o] = Color.argb(rgba[b + 3] & 0xFF, rgba[b] & 0xFF,
                    rgba[b + 1] & 0xFF, rgba[b + 2] & 0xFF);
            o++;
        }
        return Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Counts the levels built by the constructor, which is the full chain even when hasMipmaps is
     * false.
     */
    public int getMipmapCount() {
        return mipmaps.size();
    }

    /**
     * Decodes level 0 at the texture's full width and height. The payload is unpacked again on
     * every call, so calling both decode methods repeats that work.
     */
    public Bitmap decode(byte[] variantData) {
        Logger.log("Create bitmap");
        // Returned unchanged if the format matches no case below.
        Bitmap bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        Logger.log("Decompress");
        variantData = unpackPayload(variantData);
        Logger.log("mipmap 0");
        // Needs the unpacked data to hold at least firstMipSize bytes; otherwise the copy throws
        // ArrayIndexOutOfBoundsException.
        byte[] mipmap = new byte[firstMipSize];
        for (int a = 0; a < firstMipSize; a++) {
            mipmap[a] = variantData[a];
        }
        Logger.log("load texture " + 0);
        switch (format) {
            case "LUM8":
                // With mipmaps, only level 0's bytes are decoded; without them, the whole unpacked
                // buffer goes to the converter.
                if (hasMipmaps)
                    bitmap = decodeLum8(mipmap, width, height);
                else
                    bitmap = decodeLum8(variantData, width, height);
                break;
            case "LUM16":
                if (hasMipmaps)
                    bitmap = decodeLum16(mipmap, width, height);
                else
                    bitmap = decodeLum16(variantData, width, height);
                break;
            case "DXT5":
                if (hasMipmaps)
                    bitmap = decodeDxt(mipmap, 0x04, width, height);
                else
                    bitmap = decodeDxt(variantData, 0x04, width, height);
                break;
            case "DXT1":
                if (hasMipmaps)
                    bitmap = decodeDxt(mipmap, 0x01, width, height);
                else
                    bitmap = decodeDxt(variantData, 0x01, width, height);
                break;
            case "ETC1":
                if (hasMipmaps)
                    bitmap = decodeEtc1(mipmap, width, height);
                else
                    bitmap = decodeEtc1(variantData, width, height);
                break;
            case "PVRTC2":
                if (hasMipmaps)
                    bitmap = decodePvrtc(mipmap, true, width, height);
                else
                    bitmap = decodePvrtc(variantData, true, width, height);
                break;
            case "PVRTC4":
                if (hasMipmaps)
                    bitmap = decodePvrtc(mipmap, false, width, height);
                else
                    bitmap = decodePvrtc(variantData, false, width, height);
                break;
            case "RGBA4444":
                if (hasMipmaps)
                    bitmap = decodeRgba4444(mipmap, width, height);
                else
                    bitmap = decodeRgba4444(variantData, width, height);
                break;
            case "RGBA5551":
                if (hasMipmaps)
                    bitmap = decodeRgba5551(mipmap, width, height);
                else
                    bitmap = decodeRgba5551(variantData, width, height);
                break;
            // RGB565 and RGBA8888 always use the level 0 copy, whatever hasMipmaps says.
            case "RGB565":
                bitmap = decodeRgb565(mipmap, width, height);
                break;
            case "RGBA8888":
                bitmap = decodeRgba8888(mipmap, width, height);
                break;
        }
        return bitmap;
    }

    /**
     * Decodes one level at that level's own width and height from the mipmaps list; for rounded
     * DXT or ETC1 levels these can differ from the plainly halved texture size.
     */
    public Bitmap decodeMipmap(byte[] variantData, int level) {
        Logger.log("Create bitmap");
        Bitmap bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        Logger.log("Decompress");
        variantData = unpackPayload(variantData);
        Logger.log("mipmap " + level);
        // level must be from 0 to getMipmapCount() - 1, or get throws IndexOutOfBoundsException.
        MipmapLevel mip = mipmaps.get(level);
        // The unpacked buffer must reach this level's end offset; an RLE buffer sized for level 0
        // only, as when hasMipmaps is false, does not, and the copy then throws.
        byte[] mipmap = new byte[mip.getEndOffset() - mip.getStartOffset()];
        int a = 0;
        for (int b = mip.getStartOffset(); b < mip.getEndOffset(); b++) {
            mipmap[a] = variantData[b];
            a++;
        }

        Logger.log("load texture " + level);
        switch (format) {
            case "LUM8":
                bitmap = decodeLum8(mipmap, mip.getWidth(), mip.getHeight());
                break;
            case "LUM16":
                bitmap = decodeLum16(mipmap, mip.getWidth(), mip.getHeight());
                break;
            case "DXT5":
                bitmap = decodeDxt(mipmap, 0x04, mip.getWidth(), mip.getHeight());
                break;
            case "DXT1":
                bitmap = decodeDxt(mipmap, 0x01, mip.getWidth(), mip.getHeight());
                break;
            case "ETC1":
                bitmap = decodeEtc1(mipmap, mip.getWidth(), mip.getHeight());
                break;
            case "PVRTC2":
                bitmap = decodePvrtc(mipmap, true, mip.getWidth(), mip.getHeight());
                break;
            case "PVRTC4":
                bitmap = decodePvrtc(mipmap, false, mip.getWidth(), mip.getHeight());
                break;
            case "RGBA4444":
                bitmap = decodeRgba4444(mipmap, mip.getWidth(), mip.getHeight());
                break;
            case "RGBA5551":
                bitmap = decodeRgba5551(mipmap, mip.getWidth(), mip.getHeight());
                break;
            case "RGB565":
                bitmap = decodeRgb565(mipmap, mip.getWidth(), mip.getHeight());
                break;
            case "RGBA8888":
                bitmap = decodeRgba8888(mipmap, mip.getWidth(), mip.getHeight());
                break;
        }
        return bitmap;
    }

    /**
     * Returns the internal list itself, so changes made through it alter the levels this decoder
     * uses.
     */
    public List<MipmapLevel> getMipmaps() {
        return mipmaps;
    }
}
