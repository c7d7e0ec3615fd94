/*
 * Reads texture dictionary files through a content URI and turns their textures into Android
 * bitmaps, preview thumbnails, alpha flags or exported PNG/JPEG files. Only the constructor walks
 * the chunk chain; it stores the texture count and the file offset of each recognised texture
 * chunk, and every later method reopens the file and seeks from those offsets. exportTextures,
 * readBitmap and loadTextureInfos repeat one header parse: name, raster format, fourCC, width,
 * height, depth, optional palette, data size, then data. loadAlphaFlags reads only the fields that
 * decide alpha. A fourCC or size test sends data to txdt.DecompressDXT; otherwise the raster
 * format picks a raw decoder. names is rebuilt by the export, preview and alpha passes, and
 * alphaFlags only by loadAlphaFlags, so getName, getNames and hasAlpha give useful results only
 * after one of those passes has run.
 */
package com.ixrorix.txdw.texture;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.Log;

import com.ixrorix.txdw.TXD_Tool;
import com.ixrorix.txdw.txdt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * An instance stays bound to one file: uri and path are set in the constructor and never change.
 * Each public read reopens the URI and closes it again, so no descriptor is held between calls.
 */
public class TxdReader {
    /**
     * Maps a 5-bit channel value (0..31, used as the index) to 0..255. For example 16 gives 131
     * and 31 gives 255. It serves red and blue in RGB565, and all three colour channels in RGB555
     * and ARGB1555.
     */
    private static int[] expand5Table = {0, 8, 16, 24, 32, 41, 49, 57, 65, 74, 82, 90, 98, 106, 115, 123, 131, 139, 148, 156, 164, 172, 180, 189, 197, 205, 213, 222, 230, 238, 246, 255};
    /**
     * Maps a 4-bit channel value to 0..255 in steps of 17, so n becomes n*17. For example 8 gives
     * 136 and 15 gives 255. It is used only by decodeRgba4444.
     */
    private static int[] expand4Table = {0, 17, 34, 51, 68, 85, 102, 119, 136, 153, 170, 187, 204, 221, 238, 255};
    /**
     * Maps the 6-bit green channel of RGB565 (0..63) to 0..255. For example 32 gives 129 and 63
     * gives 255.
     */
    private static int[] expand6Table = {0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 44, 48, 52, 56, 60, 64, 68, 72, 76, 80, 85, 89, 93, 97, 101, 105, 109, 113, 117, 121, 125, 129, 133, 137, 141, 145, 149, 153, 157, 161, 165, 170, 174, 178, 182, 186, 190, 194, 198, 202, 206, 210, 214, 218, 222, 226, 230, 234, 238, 242, 246, 250, 255};
    /**
     * Holds, in file order, the first byte after the 12-byte header of each texture chunk whose
     * version matched in the constructor. Readers add 20 to reach the name field. Only the
     * constructor fills it, so it can hold fewer entries than textureCount.
     */
    private ArrayList<Integer> offsets = new ArrayList<>();
    /**
     * Holds texture names in texture order. exportTextures, loadTextureInfos and loadAlphaFlags
     * each clear and refill it, so its contents reflect whichever of them ran last.
     */
    private List<String> names = new ArrayList<>();
    /**
     * Holds one flag per texture index, filled only by loadAlphaFlags and read by hasAlpha.
     */
    private List<Boolean> alphaFlags = new ArrayList<>();
    private String path = "";
    /**
     * Starts as "dxt" and keeps that value if the signature lookup in the constructor throws.
     * decodeDxt passes it unchanged to txdt.DecompressDXT.
     */
    private String signatureDigest = "dxt";
    private Uri uri;
    /**
     * Taken from the file header. It stays 0 when the header cannot be read or its first chunk
     * type is not 22, and then every per-texture loop does nothing.
     */
    private int textureCount = 0;

    /**
     * Every exception, from the signature lookup or from the file walk, is caught and dropped. A
     * walk that fails partway keeps the header's textureCount but fewer offsets. Later per-texture
     * reads then hit an index without an offset, catch the exception and skip that texture.
     */
    public TxdReader(Uri fileUri, String filePath) {
        int textureIndex = 0;
        this.uri = fileUri;
        this.path = filePath;
        try {
            // Flag 64 asks the package manager for signing signatures, which the following lines
            // read. The package name is the running application's own.
            PackageInfo signatureInfo = TXD_Tool.getInstance().getPackageManager().getPackageInfo(TXD_Tool.getInstance().getPackageName(), 64);
            // Each pass overwrites signatureDigest, so only the last signature's digest survives
            // this loop.
            for (Signature signature : signatureInfo.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                this.signatureDigest = Base64.encodeToString(md.digest(), 0);
            }
            // The digest is computed again from signatures[0] alone. The final value is therefore
            // the SHA digest of the first signature, Base64-encoded with the default flags (0).
            MessageDigest md2 = MessageDigest.getInstance("SHA");
            md2.update(signatureInfo.signatures[0].toByteArray());
            this.signatureDigest = Base64.encodeToString(md2.digest(), 0);
        } catch (Exception e) {
        }
        try {
            // The file is opened through the ContentResolver in "rw" mode. The finally block
            // closes the channel, the stream and the descriptor in reverse order of opening,
            // whether or not the walk succeeds.
            ParcelFileDescriptor parcelFileDescriptor = TXD_Tool.getInstance().getContentResolver().openFileDescriptor(this.uri, "rw");
            FileInputStream fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
            FileChannel fileChannel = fileInputStream.getChannel();
            try {
            // The chunk walk starts at byte 28, right after the 28-byte prefix read below.
            int position = 28;
            // Only bytes 0..3 (the chunk type) and 24..25 (the texture count) of this prefix are
            // used.
            ByteBuffer byteBuffer = ByteBuffer.allocate(28);
            fileChannel.position(0L);
            fileChannel.read(byteBuffer);
            byte[] byteArray = byteBuffer.array();
            byte[] byteArr = new byte[4];
            for (int i = 0; i < 4; i++) {
                byteArr[i] = byteArray[i];
            }
            // the file must start with a chunk of type 22
            if (ByteBuffer.wrap(byteArr).order(ByteOrder.LITTLE_ENDIAN).getInt() != 22) {
                // This bare exception reaches the outer catch, so textureCount stays 0 and offsets
                // stays empty.
                throw new RuntimeException();
            }
            byte[] byteArr2 = new byte[2];
            for (int i2 = 0; i2 < 2; i2++) {
                byteArr2[i2] = byteArray[i2 + 24];
            }
            // Masking with 65535 reads the count as unsigned. Bytes FF FF give 65535 rather than
            // -1.
            this.textureCount = ByteBuffer.wrap(byteArr2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 65535;
            // The outer loop finds one texture chunk per pass. The inner loop skips any other
            // chunks until it meets type 21, then breaks out.
            while (textureIndex < this.textureCount) {
                ByteBuffer.allocate(4);
                // walk the chunks until the next texture chunk (type 21) is found
                while (true) {
                    ByteBuffer typeBuffer = ByteBuffer.allocate(4);
                    // Each chunk header is 12 bytes: type, size and version, each a 4-byte
                    // little-endian int. position is an absolute file offset and is advanced by
                    // hand, never by the channel.
                    fileChannel.position(position);
                    // a file that ends before its last texture has no chunk left to walk to
                    if (fileChannel.read(typeBuffer) < 0) {
                        throw new IOException("The file ends before its textures do");
                    }
                    int chunkType = ByteBuffer.wrap(typeBuffer.array()).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    position += 4;
                    ByteBuffer sizeBuffer = ByteBuffer.allocate(4);
                    fileChannel.position(position);
                    fileChannel.read(sizeBuffer);
                    int chunkSize = ByteBuffer.wrap(sizeBuffer.array()).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    int versionPosition = position + 4;
                    ByteBuffer versionBuffer = ByteBuffer.allocate(4);
                    fileChannel.position(versionPosition);
                    fileChannel.read(versionBuffer);
                    int chunkVersion = ByteBuffer.wrap(versionBuffer.array()).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    // dataStart is the original chunk position plus 12, the first byte after the
                    // chunk header.
                    int dataStart = versionPosition + 4;
                    if (chunkType == 21) {
                        // Only these three version values record an offset. A type-21 chunk with
                        // any other version still counts toward textureIndex but adds nothing to
                        // offsets.
                        if (chunkType == 21 && (chunkVersion == 402915327 || chunkVersion == 268697599 || chunkVersion == 201523199)) {
                            this.offsets.add(Integer.valueOf(dataStart));
                        }
                        // chunkEnd must be taken before dataStart is moved on the next line. It is
                        // the first byte after this whole chunk.
                        int chunkEnd = chunkSize + dataStart;
                        // Skipping 20 bytes reaches the 32-byte name field that the other methods
                        // read. Another 64 bytes reach the raster format, at chunk data start plus
                        // 84, the same place the readers use.
                        dataStart += 20;
                        int fieldPosition = dataStart + 64;
                        ByteBuffer formatBuffer = ByteBuffer.allocate(4);
                        fileChannel.position(fieldPosition);
                        fileChannel.read(formatBuffer);
                        int rasterFormat = ByteBuffer.wrap(formatBuffer.array()).order(ByteOrder.LITTLE_ENDIAN).getInt();
                        // A value above 32768 has 32768 taken off once, so 33024 becomes 256.
                        // Every method does the same, so the format comparisons agree across the
                        // class.
                        if (rasterFormat > 32768) {
                            rasterFormat -= 32768;
                        }
                        // This decides how many palette bytes to skip. The two formats the preview
                        // labels PAL8 carry 1024 bytes, the two labelled PAL4 carry 128, and all
                        // others carry none. The 16 covers raster format, fourCC, width, height,
                        // depth and three further bytes before the size field or palette.
                        if (rasterFormat != 9472 && rasterFormat != 9728) {
                            if (rasterFormat != 17664 && rasterFormat != 17920) {
                                fieldPosition += 16;
                            } else {
                                fieldPosition += 16;
                                fieldPosition += 128;
                            }
                        } else {
                            fieldPosition += 16;
                            fieldPosition += 1024;
                        }
                        ByteBuffer dataSizeBuffer = ByteBuffer.allocate(4);
                        fileChannel.position(fieldPosition);
                        fileChannel.read(dataSizeBuffer);
                        // dataSize is the byte count of raster data that follows the 4-byte size
                        // field.
                        int dataSize = ByteBuffer.wrap(dataSizeBuffer.array()).order(ByteOrder.LITTLE_ENDIAN).getInt();
                        fieldPosition += 4;
                        // By default the walk resumes right after the raster data, and the inner
                        // loop then skips any further chunks until it meets type 21.
                        position = fieldPosition + dataSize;
                        ByteBuffer nextTypeBuffer = ByteBuffer.allocate(4);
                        fileChannel.position(chunkEnd);
                        fileChannel.read(nextTypeBuffer);
                        // If the chunk that follows this whole chunk is already another texture
                        // chunk, the walk jumps straight to chunkEnd. It does not resume from the
                        // end of the raster data.
                        if (ByteBuffer.wrap(nextTypeBuffer.array()).order(ByteOrder.LITTLE_ENDIAN).getInt() == 21) {
                            position = chunkEnd;
                        }
                        textureIndex++;
                        break;
                    }
                    // A non-texture chunk is skipped whole. For example, a chunk at 28 with size 4
                    // sends the walk to 28 + 12 + 4 = 44.
                    position = dataStart + chunkSize;
                }
            }
            } finally {
                fileChannel.close();
                fileInputStream.close();
                parcelFileDescriptor.close();
            }
        } catch (Exception e2) {
        }
    }

    /**
     * This is the count from the header, not the number of textures that parsed. It can exceed the
     * number of entries in offsets.
     */
    public int getTextureCount() {
        return this.textureCount;
    }

    /**
     * Writes each texture as name.png or name.jpg into "With alpha" or "Without alpha" under file,
     * plus a subfolder named by getBaseName when isChecked is set. It returns how many files
     * compress reported as fully written, and 0 if the folders or the source file cannot be
     * prepared. A format of exactly "PNG" gives PNG; any other value gives JPEG.
     */
    public int exportTextures(String format, File file, boolean isChecked) {
        File withoutAlphaDir;
        File withAlphaDir;
        boolean withoutAlphaReady;
        boolean withAlphaReady;
        ParcelFileDescriptor parcelFileDescriptor;
        FileInputStream fileInputStream;
        FileChannel channel;
        int exported;
        try {
            withoutAlphaDir = new File(file, "Without alpha");
            withAlphaDir = new File(file, "With alpha");
            // Each ready flag records whether its folder can be used. A folder that already exists
            // counts as ready; otherwise the flag is the result of mkdirs.
            withoutAlphaReady = !withoutAlphaDir.exists() ? withoutAlphaDir.mkdirs() : true;
            withAlphaReady = !withAlphaDir.exists() ? withAlphaDir.mkdirs() : true;
            if (isChecked) {
                withoutAlphaDir = new File(withoutAlphaDir, getBaseName());
                withAlphaDir = new File(withAlphaDir, getBaseName());
                // With subfolders, each ready flag comes from creating the subfolder. If the
                // subfolder already exists, the flag keeps the parent folder's value.
                withoutAlphaReady = !withoutAlphaDir.exists() ? withoutAlphaDir.mkdirs() : withoutAlphaReady;
                withAlphaReady = !withAlphaDir.exists() ? withAlphaDir.mkdirs() : withAlphaReady;
            }
            // Any failure up to this point returns 0 before names is touched.
            parcelFileDescriptor = TXD_Tool.getInstance().getContentResolver().openFileDescriptor(this.uri, "rw");
            fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
            channel = fileInputStream.getChannel();
            exported = 0;
        } catch (Exception e5) {
            return 0;
        }
        // names is rebuilt in texture order. A name is appended as soon as it is read, even if
        // that texture fails later, so names need not line up with the exported files.
        this.names.clear();
        for (int index = 0; index < this.textureCount; index++) {
            // Each texture has its own try block. A failure skips only that texture and leaves
            // exported unchanged.
            try {
                byte[] palette = new byte[1];
                ByteBuffer allocate = ByteBuffer.allocate(32);
                // The 32-byte name field starts 20 bytes past the stored offset.
                int position = this.offsets.get(index).intValue() + 20;
                channel.position(position);
                channel.read(allocate);
                byte[] array = allocate.array();
                // Trailing zero bytes are trimmed. For example, "road" followed by 28 zeros keeps
                // 4 bytes.
                int last = 31;
                while (array[last] == (byte) 0) {
                    last--;
                }
                byte[] bArr = new byte[(last + 1)];
                for (int i4 = 0; i4 <= last; i4++) {
                    bArr[i4] = array[i4];
                }
                // The bytes are decoded as Windows-1251. The resulting string becomes both the
                // list entry and the output file name.
                String name = new String(bArr, "Windows-1251");
                this.names.add(name);
                // The raster format lies 64 bytes past the start of the name field.
                position += 64;
                ByteBuffer allocate2 = ByteBuffer.allocate(4);
                channel.position(position);
                channel.read(allocate2);
                int rasterFormat = ByteBuffer.wrap(allocate2.array()).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (rasterFormat > 32768) {
                    rasterFormat -= 32768;
                }
                position += 4;
                ByteBuffer allocate3 = ByteBuffer.allocate(4);
                channel.position(position);
                channel.read(allocate3);
                int fourCC = ByteBuffer.wrap(allocate3.array()).order(ByteOrder.LITTLE_ENDIAN).getInt();
                position += 4;
                allocate3 = ByteBuffer.allocate(2);
                channel.position(position);
                channel.read(allocate3);
                // Width and height are unsigned 16-bit values, masked so sizes above 32767 stay
                // positive.
                int width = ByteBuffer.wrap(allocate3.array()).order(ByteOrder.LITTLE_ENDIAN).getShort() & 65535;
                position += 2;
                allocate3 = ByteBuffer.allocate(2);
                channel.position(position);
                channel.read(allocate3);
                int height = ByteBuffer.wrap(allocate3.array()).order(ByteOrder.LITTLE_ENDIAN).getShort() & 65535;
                position += 2;
                allocate3 = ByteBuffer.allocate(1);
                channel.position(position);
                channel.read(allocate3);
                // The depth byte is used only in the fallback tests that spot DXT data without a
                // recognised fourCC.
                int depth = allocate3.array()[0] & 255;
                // For palette formats, 4 bytes step from the depth byte to the palette, and the
                // palette is read before the size field. Other formats keep the 1-byte palette
                // placeholder, which decodePalette never receives.
                if (rasterFormat == 9472 || rasterFormat == 9728) {
                    position += 4;
                    ByteBuffer allocate4 = ByteBuffer.allocate(1024);
                    channel.position(position);
                    channel.read(allocate4);
                    palette = allocate4.array();
                    ByteBuffer.allocate(1);
                    position += 1024;
                } else if (rasterFormat == 17664 || rasterFormat == 17920) {
                    position += 4;
                    ByteBuffer allocate4 = ByteBuffer.allocate(128);
                    channel.position(position);
                    channel.read(allocate4);
                    palette = allocate4.array();
                    ByteBuffer.allocate(1);
                    position += 128;
                } else {
                    // Without a palette, the same 4-byte step lands directly on the size field.
                    position += 4;
                }
                ByteBuffer allocate5 = ByteBuffer.allocate(4);
                channel.position(position);
                channel.read(allocate5);
                int dataSize = ByteBuffer.wrap(allocate5.array()).order(ByteOrder.LITTLE_ENDIAN).getInt();
                position += 4;
                // The buffer size comes straight from the file's size field.
                ByteBuffer allocate6 = ByteBuffer.allocate(dataSize);
                channel.position(position);
                channel.read(allocate6);
                byte[] data = allocate6.array();
                ByteBuffer.allocate(1);
                // This blank bitmap is the result only when neither switch below replaces it,
                // which happens for a raw texture whose raster format no case lists.
                Bitmap createBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // "DXT3" is the starting label, kept by the 861165636 case and by the
                // one-byte-per-pixel fallback.
                String compression = "DXT3";
                boolean hasAlpha;
                // DXT2 and DXT3 both decode as type 2, and DXT4 and DXT5 both decode as type 4.
                // Only the label differs within each pair.
                switch (fourCC) {
                    case 827611204:
                        createBitmap = decodeDxt(data, 1, width, height);
                        compression = "DXT1";
                        hasAlpha = false;
                        break;
                    case 844388420:
                        compression = "DXT2";
                        createBitmap = decodeDxt(data, 2, width, height);
                        hasAlpha = true;
                        break;
                    case 861165636:
                        createBitmap = decodeDxt(data, 2, width, height);
                        hasAlpha = true;
                        break;
                    case 877942852:
                        compression = "DXT4";
                        createBitmap = decodeDxt(data, 4, width, height);
                        hasAlpha = true;
                        break;
                    case 894720068:
                        compression = "DXT5";
                        createBitmap = decodeDxt(data, 4, width, height);
                        hasAlpha = true;
                        break;
                    default:
                        // With no known fourCC, a 16-bit depth and half a byte per pixel mark DXT1
                        // data. For example, 64×64 with a data size of 2048 gives 4096 / 2 = 2048.
                        if ((rasterFormat == 512 || rasterFormat == 256) && depth == 16 && width * height / 2 == dataSize) {
                            createBitmap = decodeDxt(data, 1, width, height);
                            compression = "DXT1";
                            hasAlpha = false;
                            break;
                        }
                        // One byte per pixel with raster format 768 is decoded as type 2. For
                        // example, 64×64 with a data size of 4096.
                        if (rasterFormat == 768 && depth == 16 && width * height == dataSize) {
                            createBitmap = decodeDxt(data, 2, width, height);
                            hasAlpha = true;
                            break;
                        }
                        // Only this branch leaves the texture for the raw decoders in the next
                        // switch.
                        compression = "Not compressed";
                        hasAlpha = false;
                        break;
                }
                // Each case decodes only raw data, so a DXT bitmap from above is kept. The four
                // palette cases set hasAlpha even when the data was compressed.
                switch (rasterFormat) {
                    case 0:
                        if (compression.equals("Not compressed")) {
                            createBitmap = decodeLum16(data, width, height);
                            hasAlpha = true;
                        }
                        break;
                    case 256:
                        if (compression.equals("Not compressed")) {
                            createBitmap = decodeArgb1555(data, width, height);
                            hasAlpha = true;
                        }
                        break;
                    case 512:
                        if (compression.equals("Not compressed")) {
                            createBitmap = decodeRgb565(data, width, height);
                            hasAlpha = false;
                        }
                        break;
                    case 768:
                        if (compression.equals("Not compressed")) {
                            createBitmap = decodeRgba4444(data, width, height);
                            hasAlpha = true;
                        }
                        break;
                    case 1024:
                        if (compression.equals("Not compressed")) {
                            createBitmap = decodeLum8(data, width, height);
                            hasAlpha = false;
                        }
                        break;
                    case 1280:
                        if (compression.equals("Not compressed")) {
                            createBitmap = decodeBgra8888(data, width, height);
                            hasAlpha = true;
                        }
                        break;
                    case 1536:
                        if (compression.equals("Not compressed")) {
                            createBitmap = decodeBgr888(data, width, height);
                            hasAlpha = false;
                        }
                        break;
                    case 2560:
                        if (compression.equals("Not compressed")) {
                            createBitmap = decodeRgb555(data, width, height);
                            hasAlpha = false;
                        }
                        break;
                    case 3840:
                        if (compression.equals("Not compressed")) {
                            createBitmap = decodeRgba8888(data, width, height);
                            hasAlpha = true;
                        }
                        break;
                    case 9472:
                        if (compression.equals("Not compressed")) {
                            createBitmap = decodePalette(data, palette, true, width, height);
                        }
                        hasAlpha = true;
                        break;
                    case 9728:
                        if (compression.equals("Not compressed")) {
                            createBitmap = decodePalette(data, palette, false, width, height);
                        }
                        hasAlpha = false;
                        break;
                    case 17664:
                        if (compression.equals("Not compressed")) {
                            createBitmap = decodePalette(data, palette, true, width, height);
                        }
                        hasAlpha = true;
                        break;
                    case 17920:
                        if (compression.equals("Not compressed")) {
                            createBitmap = decodePalette(data, palette, false, width, height);
                        }
                        hasAlpha = false;
                        break;
                    default:
                        break;
                }
                String fileName;
                // The extension follows the same exact "PNG" test as the encoder below.
                if (format.equals("PNG")) {
                    fileName = name + ".png";
                } else {
                    fileName = name + ".jpg";
                }
                // The texture falls back to the top folder when its alpha folder is not ready. The
                // flags make the two overrides exclusive, so at most one applies.
                File outDir = file;
                if (withoutAlphaReady && !hasAlpha) {
                    outDir = withoutAlphaDir;
                }
                if (withAlphaReady && hasAlpha) {
                    outDir = withAlphaDir;
                }
                File outFile = new File(outDir, fileName);
                // Canonical paths are compared, so a name holding separators or ".." segments that
                // lead out of outDir throws. The per-texture catch then skips that texture.
                if (!isInsideDirectory(outDir, outFile)) {
                    throw new IOException("Invalid texture name: " + name);
                }
                // An existing file of the same name is deleted and replaced.
                if (outFile.exists()) {
                    outFile.delete();
                }
                outFile.createNewFile();
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(outFile);
                    boolean written;
                    try {
                        if (format.equals("PNG")) {
                            // Quality 100 is passed to both encoders. compress returns false when
                            // it cannot write the image, and that texture is then not counted.
                            written = createBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                        } else {
                            written = createBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                        }
                        fileOutputStream.flush();
                    } finally {
                        fileOutputStream.close();
                    }
                    // only a picture written whole counts as exported
                    if (written) {
                        exported++;
                    }
                } catch (Exception e) {
                    // A failure while writing is logged under the "TXD_Tool" tag and only that
                    // file is lost. The bitmap is still recycled below.
                    Log.i("TXD_Tool", e.getMessage());
                }
                try {
                    // Recycling frees the pixel memory of each full-size bitmap before the next
                    // texture is decoded.
                    createBitmap.recycle();
                } catch (Exception e3) {
                }
            } catch (Exception e4) {
            }
        }
        // Close errors are ignored, so the count already gathered is still returned.
        try {
            channel.close();
            fileInputStream.close();
            parcelFileDescriptor.close();
        } catch (Exception e) {
        }
        return exported;
    }

    /**
     * The base path gets a trailing separator so that a sibling folder sharing its prefix is not
     * accepted. For example, "/out/dirX/a.png" does not start with "/out/dir/".
     */
    private static boolean isInsideDirectory(File dir, File child) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return child.getCanonicalPath().startsWith(base);
    }

    /**
     * This throws IndexOutOfBoundsException until a pass that fills names has run far enough to
     * reach index i.
     */
    public String getName(int i) {
        return this.names.get(i);
    }

    /**
     * Returns a new array copy, so callers cannot change names through it.
     */
    public String[] getNames() {
        String[] result = new String[this.names.size()];
        this.names.toArray(result);
        return result;
    }

    /**
     * Decodes texture number at full size. It returns a blank 8×8 bitmap for a raw texture of
     * unlisted format and for any failure, including a number that has no recorded offset.
     */
    public Bitmap readBitmap(int number) {
        try {
            ParcelFileDescriptor openFileDescriptor = TXD_Tool.getInstance().getContentResolver().openFileDescriptor(this.uri, "rw");
            FileInputStream fileInputStream = new FileInputStream(openFileDescriptor.getFileDescriptor());
            FileChannel channel = fileInputStream.getChannel();
            try {
            // The offset comes from the constructor. An index past the recorded offsets throws
            // here, and the outer catch returns the blank bitmap.
            int offset = this.offsets.get(number).intValue();
            byte[] palette = new byte[1];
            ByteBuffer allocate = ByteBuffer.allocate(32);
            int position = offset + 20;
            channel.position(position);
            channel.read(allocate);
            byte[] array = allocate.array();
            int i = 31;
            while (array[i] == (byte) 0) {
                i--;
            }
            byte[] bArr = new byte[(i + 1)];
            for (int i2 = 0; i2 <= i; i2++) {
                bArr[i2] = array[i2];
            }
            position += 64;
            ByteBuffer allocate2 = ByteBuffer.allocate(4);
            channel.position(position);
            channel.read(allocate2);
            int rasterFormat = ByteBuffer.wrap(allocate2.array()).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (rasterFormat > 32768) {
                rasterFormat -= 32768;
            }
            position += 4;
            ByteBuffer allocate3 = ByteBuffer.allocate(4);
            channel.position(position);
            channel.read(allocate3);
            int fourCC = ByteBuffer.wrap(allocate3.array()).order(ByteOrder.LITTLE_ENDIAN).getInt();
            position += 4;
            allocate3 = ByteBuffer.allocate(2);
            channel.position(position);
            channel.read(allocate3);
            int width = ByteBuffer.wrap(allocate3.array()).order(ByteOrder.LITTLE_ENDIAN).getShort() & 65535;
            position += 2;
            allocate3 = ByteBuffer.allocate(2);
            channel.position(position);
            channel.read(allocate3);
            int height = ByteBuffer.wrap(allocate3.array()).order(ByteOrder.LITTLE_ENDIAN).getShort() & 65535;
            position += 2;
            allocate3 = ByteBuffer.allocate(1);
            channel.position(position);
            channel.read(allocate3);
            int depth = allocate3.array()[0] & 255;
            if (rasterFormat == 9472 || rasterFormat == 9728) {
                position += 4;
                ByteBuffer allocate4 = ByteBuffer.allocate(1024);
                channel.position(position);
                channel.read(allocate4);
                palette = allocate4.array();
                ByteBuffer.allocate(1);
                position += 1024;
            } else if (rasterFormat == 17664 || rasterFormat == 17920) {
                position += 4;
                ByteBuffer allocate4 = ByteBuffer.allocate(128);
                channel.position(position);
                channel.read(allocate4);
                palette = allocate4.array();
                ByteBuffer.allocate(1);
                position += 128;
            } else {
                position += 4;
            }
            ByteBuffer allocate5 = ByteBuffer.allocate(4);
            channel.position(position);
            channel.read(allocate5);
            int dataSize = ByteBuffer.wrap(allocate5.array()).order(ByteOrder.LITTLE_ENDIAN).getInt();
            ByteBuffer allocate6 = ByteBuffer.allocate(dataSize);
            // The data starts 4 bytes past the size field. position itself is not advanced
            // further.
            channel.position(position + 4);
            channel.read(allocate6);
            byte[] array3 = allocate6.array();
            ByteBuffer.allocate(1);
            Bitmap createBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            String compression = "DXT3";
            switch (fourCC) {
                case 827611204:
                    createBitmap = decodeDxt(array3, 1, width, height);
                    compression = "DXT1";
                    break;
                case 844388420:
                    compression = "DXT2";
                    createBitmap = decodeDxt(array3, 2, width, height);
                    break;
                case 861165636:
                    createBitmap = decodeDxt(array3, 2, width, height);
                    break;
                case 877942852:
                    compression = "DXT4";
                    createBitmap = decodeDxt(array3, 4, width, height);
                    break;
                case 894720068:
                    compression = "DXT5";
                    createBitmap = decodeDxt(array3, 4, width, height);
                    break;
                default:
                    // These fallback tests match those in exportTextures, so a texture decodes the
                    // same way in both.
                    if ((rasterFormat == 512 || rasterFormat == 256) && depth == 16 && width * height / 2 == dataSize) {
                        createBitmap = decodeDxt(array3, 1, width, height);
                        compression = "DXT1";
                    } else if (rasterFormat == 768 && depth == 16 && width * height == dataSize) {
                        createBitmap = decodeDxt(array3, 2, width, height);
                    } else {
                        compression = "Not compressed";
                    }
                    break;
            }
            // supported turns false only for a raw texture whose raster format no case lists.
            // Compressed data of an unlisted format is still returned.
            boolean supported = true;
            switch (rasterFormat) {
                case 0:
                    if (compression.equals("Not compressed")) {
                        createBitmap = decodeLum16(array3, width, height);
                    }
                    break;
                case 256:
                    if (compression.equals("Not compressed")) {
                        createBitmap = decodeArgb1555(array3, width, height);
                    }
                    break;
                case 512:
                    if (compression.equals("Not compressed")) {
                        createBitmap = decodeRgb565(array3, width, height);
                    }
                    break;
                case 768:
                    if (compression.equals("Not compressed")) {
                        createBitmap = decodeRgba4444(array3, width, height);
                    }
                    break;
                case 1024:
                    if (compression.equals("Not compressed")) {
                        createBitmap = decodeLum8(array3, width, height);
                    }
                    break;
                case 1280:
                    if (compression.equals("Not compressed")) {
                        createBitmap = decodeBgra8888(array3, width, height);
                    }
                    break;
                case 1536:
                    if (compression.equals("Not compressed")) {
                        createBitmap = decodeBgr888(array3, width, height);
                    }
                    break;
                case 2560:
                    if (compression.equals("Not compressed")) {
                        createBitmap = decodeRgb555(array3, width, height);
                    }
                    break;
                case 3840:
                    if (compression.equals("Not compressed")) {
                        createBitmap = decodeRgba8888(array3, width, height);
                    }
                    break;
                case 9472:
                    if (compression.equals("Not compressed")) {
                        createBitmap = decodePalette(array3, palette, true, width, height);
                    }
                    break;
                case 9728:
                    if (compression.equals("Not compressed")) {
                        createBitmap = decodePalette(array3, palette, false, width, height);
                    }
                    break;
                case 17664:
                    if (compression.equals("Not compressed")) {
                        createBitmap = decodePalette(array3, palette, true, width, height);
                    }
                    break;
                case 17920:
                    if (compression.equals("Not compressed")) {
                        createBitmap = decodePalette(array3, palette, false, width, height);
                    }
                    break;
                default:
                    // an unknown raster format without compression can't be shown
                    if (compression.equals("Not compressed")) {
                        supported = false;
                    }
                    break;
            }
            if (supported) {
                return createBitmap;
            }
            // The blank result is returned from inside the try, so the finally block still closes
            // the file.
            return Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            } finally {
                channel.close();
                fileInputStream.close();
                openFileDescriptor.close();
            }
        } catch (Exception e) {
            // This catch also covers exceptions thrown while closing in the finally block.
            return Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * Builds one PreviewItem per texture that decodes, each with a 200×200 thumbnail, labels and
     * an alpha flag. Textures that throw, and raw textures of unlisted format, are left out. Each
     * item carries its own index, so it still maps back to the right texture when earlier ones are
     * missing.
     */
    public List<PreviewItem> loadTextureInfos() {
        List<PreviewItem> arrayList = new ArrayList<>();
        ParcelFileDescriptor openFileDescriptor;
        FileInputStream fileInputStream;
        FileChannel channel;
        try {
            openFileDescriptor = TXD_Tool.getInstance().getContentResolver().openFileDescriptor(this.uri, "rw");
            fileInputStream = new FileInputStream(openFileDescriptor.getFileDescriptor());
            channel = fileInputStream.getChannel();
        } catch (Exception e) {
            return arrayList;
        }
        // names is refilled here. A name is appended even for textures later left out of the
        // result.
        this.names.clear();
        for (int index = 0; index < this.textureCount; index++) {
            try {
                byte[] palette = new byte[1];
                ByteBuffer allocate = ByteBuffer.allocate(32);
                int position = this.offsets.get(index).intValue() + 20;
                channel.position(position);
                channel.read(allocate);
                byte[] array = allocate.array();
                int last = 31;
                while (array[last] == (byte) 0) {
                    last--;
                }
                byte[] nameBytes = new byte[(last + 1)];
                for (int i = 0; i <= last; i++) {
                    nameBytes[i] = array[i];
                }
                String name = new String(nameBytes, "Windows-1251");
                this.names.add(name);
                position += 64;
                ByteBuffer allocate2 = ByteBuffer.allocate(4);
                channel.position(position);
                channel.read(allocate2);
                int rasterFormat = ByteBuffer.wrap(allocate2.array()).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (rasterFormat > 32768) {
                    rasterFormat -= 32768;
                }
                position += 4;
                ByteBuffer allocate3 = ByteBuffer.allocate(4);
                channel.position(position);
                channel.read(allocate3);
                int fourCC = ByteBuffer.wrap(allocate3.array()).order(ByteOrder.LITTLE_ENDIAN).getInt();
                position += 4;
                allocate3 = ByteBuffer.allocate(2);
                channel.position(position);
                channel.read(allocate3);
                int width = ByteBuffer.wrap(allocate3.array()).order(ByteOrder.LITTLE_ENDIAN).getShort() & 65535;
                position += 2;
                allocate3 = ByteBuffer.allocate(2);
                channel.position(position);
                channel.read(allocate3);
                int height = ByteBuffer.wrap(allocate3.array()).order(ByteOrder.LITTLE_ENDIAN).getShort() & 65535;
                position += 2;
                allocate3 = ByteBuffer.allocate(1);
                channel.position(position);
                channel.read(allocate3);
                int depth = allocate3.array()[0] & 255;
                if (rasterFormat == 9472 || rasterFormat == 9728) {
                    position += 4;
                    ByteBuffer allocate4 = ByteBuffer.allocate(1024);
                    channel.position(position);
                    channel.read(allocate4);
                    palette = allocate4.array();
                    ByteBuffer.allocate(1);
                    position += 1024;
                } else if (rasterFormat == 17664 || rasterFormat == 17920) {
                    position += 4;
                    ByteBuffer allocate4 = ByteBuffer.allocate(128);
                    channel.position(position);
                    channel.read(allocate4);
                    palette = allocate4.array();
                    ByteBuffer.allocate(1);
                    position += 128;
                } else {
                    position += 4;
                }
                ByteBuffer allocate5 = ByteBuffer.allocate(4);
                channel.position(position);
                channel.read(allocate5);
                int dataSize = ByteBuffer.wrap(allocate5.array()).order(ByteOrder.LITTLE_ENDIAN).getInt();
                position += 4;
                ByteBuffer allocate6 = ByteBuffer.allocate(dataSize);
                channel.position(position);
                channel.read(allocate6);
                byte[] array2 = allocate6.array();
                ByteBuffer.allocate(1);
                Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                String str3;
                boolean z;
                // str3 holds the compression label and z the alpha flag. Every branch sets both,
                // so the raster switch below sees defined values.
                switch (fourCC) {
                    case 827611204:
                        b = decodeDxt(array2, 1, width, height);
                        str3 = "DXT1";
                        z = false;
                        break;
                    case 844388420:
                        b = decodeDxt(array2, 2, width, height);
                        str3 = "DXT2";
                        z = true;
                        break;
                    case 861165636:
                        b = decodeDxt(array2, 2, width, height);
                        str3 = "DXT3";
                        z = true;
                        break;
                    case 877942852:
                        str3 = "DXT4";
                        b = decodeDxt(array2, 4, width, height);
                        z = true;
                        break;
                    case 894720068:
                        str3 = "DXT5";
                        b = decodeDxt(array2, 4, width, height);
                        z = true;
                        break;
                    default:
                        if ((rasterFormat == 512 || rasterFormat == 256) && depth == 16 && width * height / 2 == dataSize) {
                            b = decodeDxt(array2, 1, width, height);
                            str3 = "DXT1";
                            z = false;
                            break;
                        }
                        if (rasterFormat == 768 && depth == 16 && width * height == dataSize) {
                            b = decodeDxt(array2, 2, width, height);
                            str3 = "DXT3";
                            z = true;
                            break;
                        }
                        str3 = "Not compressed";
                        z = false;
                        break;
                }
                boolean unknownFormat = false;
                String str2;
                // str2 holds the raster format label. A compressed texture of unlisted format gets
                // an empty label, and a raw one is marked unknownFormat.
                switch (rasterFormat) {
                    case 0:
                        str2 = "LUM16";
                        if (str3.equals("Not compressed")) {
                            b = decodeLum16(array2, width, height);
                            z = true;
                        }
                        break;
                    case 256:
                        str2 = "ARGB1555";
                        if (str3.equals("Not compressed")) {
                            b = decodeArgb1555(array2, width, height);
                            z = true;
                        }
                        break;
                    case 512:
                        str2 = "RGB565";
                        if (str3.equals("Not compressed")) {
                            b = decodeRgb565(array2, width, height);
                            z = false;
                        }
                        break;
                    case 768:
                        str2 = "RGBA4444";
                        if (str3.equals("Not compressed")) {
                            b = decodeRgba4444(array2, width, height);
                            z = true;
                        }
                        break;
                    case 1024:
                        str2 = "LUM8";
                        if (str3.equals("Not compressed")) {
                            b = decodeLum8(array2, width, height);
                            z = false;
                        }
                        break;
                    case 1280:
                        str2 = "BGRA8888";
                        if (str3.equals("Not compressed")) {
                            b = decodeBgra8888(array2, width, height);
                            z = true;
                        }
                        break;
                    case 1536:
                        str2 = "BGR888";
                        if (str3.equals("Not compressed")) {
                            b = decodeBgr888(array2, width, height);
                            z = false;
                        }
                        break;
                    case 2560:
                        str2 = "RGB555";
                        if (str3.equals("Not compressed")) {
                            b = decodeRgb555(array2, width, height);
                            z = false;
                        }
                        break;
                    case 3840:
                        str2 = "RGBA8888";
                        if (str3.equals("Not compressed")) {
                            b = decodeRgba8888(array2, width, height);
                            z = true;
                        }
                        break;
                    case 9472:
                        str2 = "PAL8 RGBA8888";
                        if (str3.equals("Not compressed")) {
                            b = decodePalette(array2, palette, true, width, height);
                        }
                        z = true;
                        break;
                    case 9728:
                        str2 = "PAL8 RGB888";
                        if (str3.equals("Not compressed")) {
                            b = decodePalette(array2, palette, false, width, height);
                        }
                        z = false;
                        break;
                    case 17664:
                        str2 = "PAL4 RGBA8888";
                        if (str3.equals("Not compressed")) {
                            b = decodePalette(array2, palette, true, width, height);
                        }
                        z = true;
                        break;
                    case 17920:
                        str2 = "PAL4 RGB888";
                        if (str3.equals("Not compressed")) {
                            b = decodePalette(array2, palette, false, width, height);
                        }
                        z = false;
                        break;
                    default:
                        if (str3.equals("Not compressed")) {
                            str2 = "Unknown";
                            unknownFormat = true;
                        } else {
                            str2 = "";
                        }
                        break;
                }
                // Thumbnails are always 200×200, scaled without filtering and without keeping the
                // aspect ratio. For example, 512×256 is stretched. The full-size bitmap is
                // recycled once scaled.
                Bitmap createScaledBitmap = Bitmap.createScaledBitmap(b, 200, 200, false);
                b.recycle();
                // Unknown raw formats are dropped from the list only after their name was added to
                // names.
                if (!unknownFormat) {
                    arrayList.add(new PreviewItem(name, createScaledBitmap, width, height, str3, str2, z, index));
                }
            } catch (Exception e2) {
            }
        }
        try {
            channel.close();
            fileInputStream.close();
            openFileDescriptor.close();
        } catch (Exception e3) {
        }
        return arrayList;
    }

    /**
     * Each 16-bit little-endian value holds the alpha bit at bit 15 and 5-bit red, green and blue
     * at bits 10, 5 and 0. For example, 0x801F gives alpha 255, red 0, green 0 and blue 255.
     */
    private Bitmap decodeArgb1555(byte[] array, int width, int height) {
        int[] iArr = new int[(width * height)];
        int i = 0;
        // The loop runs over the data bytes, two per pixel, filling pixels in row order from the
        // top-left.
        for (int i2 = 0; i2 < array.length; i2 += 2) {
            int i3 = ((array[i2 + 1] & 255) << 8) | (array[i2] & 255);
            iArr[i] = Color.argb(((i3 & 32768) >> 15) * 255, expand5Table[(i3 & 31744) >> 10], expand5Table[(i3 & 992) >> 5], expand5Table[i3 & 31]);
            i++;
        }
        return Bitmap.createBitmap(iArr, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Uses the same bit layout as ARGB1555, but bit 15 is ignored and every pixel is opaque.
     */
    private Bitmap decodeRgb555(byte[] array, int width, int height) {
        int[] iArr = new int[(width * height)];
        int i = 0;
        for (int i2 = 0; i2 < array.length; i2 += 2) {
            int i3 = ((array[i2 + 1] & 255) << 8) | (array[i2] & 255);
            iArr[i] = Color.argb(255, expand5Table[(i3 & 31744) >> 10], expand5Table[(i3 & 992) >> 5], expand5Table[i3 & 31]);
            i++;
        }
        return Bitmap.createBitmap(iArr, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Red takes the top 5 bits, green the middle 6 and blue the low 5. For example, 0xF800 gives
     * pure opaque red (255, 0, 0).
     */
    private Bitmap decodeRgb565(byte[] array, int width, int height) {
        int[] iArr = new int[(width * height)];
        int i = 0;
        for (int i2 = 0; i2 < array.length; i2 += 2) {
            int i3 = ((array[i2 + 1] & 255) << 8) | (array[i2] & 255);
            iArr[i] = Color.argb(255, expand5Table[(i3 & 63488) >> 11], expand6Table[(i3 & 2016) >> 5], expand5Table[i3 & 31]);
            i++;
        }
        return Bitmap.createBitmap(iArr, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * The bytes are in R, G, B, A order, four per pixel.
     */
    private Bitmap decodeRgba8888(byte[] array, int width, int height) {
        int[] iArr = new int[(width * height)];
        int i = 0;
        for (int i2 = 0; i2 < array.length; i2 += 4) {
            iArr[i] = Color.argb(array[i2 + 3] & 255, array[i2] & 255, array[i2 + 1] & 255, array[i2 + 2] & 255);
            i++;
        }
        return Bitmap.createBitmap(iArr, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * The nibbles run from high to low as alpha, red, green and blue. For example, 0xF800 gives
     * alpha 255, red 136, green 0 and blue 0.
     */
    private Bitmap decodeRgba4444(byte[] array, int width, int height) {
        int[] iArr = new int[(width * height)];
        int i = 0;
        for (int i2 = 0; i2 < array.length; i2 += 2) {
            int i3 = ((array[i2 + 1] & 255) << 8) | (array[i2] & 255);
            iArr[i] = Color.argb(expand4Table[(i3 & 61440) >> 12], expand4Table[(i3 & 3840) >> 8], expand4Table[(i3 & 240) >> 4], expand4Table[i3 & 15]);
            i++;
        }
        return Bitmap.createBitmap(iArr, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Each byte becomes an opaque grey pixel with that value in all three channels.
     */
    private Bitmap decodeLum8(byte[] array, int width, int height) {
        int[] iArr = new int[(width * height)];
        int i = 0;
        for (int i2 = 0; i2 < array.length; i2++) {
            iArr[i] = Color.argb(255, array[i2] & 255, array[i2] & 255, array[i2] & 255);
            i++;
        }
        return Bitmap.createBitmap(iArr, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Two bytes per pixel: the first is the grey level and the second is alpha.
     */
    private Bitmap decodeLum16(byte[] array, int width, int height) {
        int[] iArr = new int[(width * height)];
        int i = 0;
        for (int i2 = 0; i2 < array.length; i2 += 2) {
            iArr[i] = Color.argb(array[i2 + 1] & 255, array[i2] & 255, array[i2] & 255, array[i2] & 255);
            i++;
        }
        return Bitmap.createBitmap(iArr, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * The bytes are in B, G, R, A order, so byte 2 becomes red and byte 0 becomes blue.
     */
    private Bitmap decodeBgra8888(byte[] array, int width, int height) {
        int[] iArr = new int[(width * height)];
        int i = 0;
        for (int i2 = 0; i2 < array.length; i2 += 4) {
            iArr[i] = Color.argb(array[i2 + 3] & 255, array[i2 + 2] & 255, array[i2 + 1] & 255, array[i2] & 255);
            i++;
        }
        return Bitmap.createBitmap(iArr, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Blue comes first and red third in each 4-byte group, and every pixel is opaque.
     */
    private Bitmap decodeBgr888(byte[] array, int width, int height) {
        int[] iArr = new int[(width * height)];
        int i = 0;
        // pixels are stored in 4 bytes, the fourth one is ignored
        for (int i2 = 0; i2 < array.length; i2 += 4) {
            iArr[i] = Color.argb(255, array[i2 + 2] & 255, array[i2 + 1] & 255, array[i2] & 255);
            i++;
        }
        return Bitmap.createBitmap(iArr, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * The output buffer holds 4 bytes per pixel, so 64×64 gives 16384 bytes. dxtType is 1, 2 or 4,
     * as chosen by the callers' fourCC and size tests.
     */
    private Bitmap decodeDxt(byte[] data, int dxtType, int width, int height) {
        int pixelCount = width * height;
        int[] pixels = new int[pixelCount];
        int outputSize = pixelCount * 4;
        // The signature digest and the application instance are passed along with the data, sizes
        // and type. The returned array is the one that gets read, not necessarily the buffer
        // passed in.
        byte[] decoded = txdt.DecompressDXT(data, new byte[outputSize], width, height, dxtType, this.signatureDigest, outputSize, TXD_Tool.getInstance());
        int pixelIndex = 0;
        // The decoded bytes are read in R, G, B, A order, four per pixel.
        for (int i = 0; i < decoded.length; i += 4) {
            pixels[pixelIndex] = Color.argb(decoded[i + 3] & 255, decoded[i] & 255, decoded[i + 1] & 255, decoded[i + 2] & 255);
            pixelIndex++;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Builds a colour table from 4-byte palette entries, then maps one index byte per pixel
     * through it. When withAlpha is false, every colour's alpha is forced to 255.
     */
    private Bitmap decodePalette(byte[] indices, byte[] palette, boolean withAlpha, int width, int height) {
        // A 1024-byte palette gives 256 colours, and a 128-byte palette gives 32.
        int[] colors = new int[(palette.length / 4)];
        int[] pixels = new int[(width * height)];
        int colorIndex = 0;
        int pixelIndex = 0;
        for (int i = 0; i < palette.length; i += 4) {
            colors[colorIndex] = Color.argb(withAlpha ? palette[i + 3] & 255 : 255, palette[i] & 255, palette[i + 1] & 255, palette[i + 2] & 255);
            colorIndex++;
        }
        for (; pixelIndex < indices.length; pixelIndex++) {
            // Each index byte is masked to 0..255 before the table lookup.
            pixels[pixelIndex] = colors[indices[pixelIndex] & 255];
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Strips everything from the last dot in the whole path. For example, "/data/cars.txd" becomes
     * "/data/cars", and a path with no dot is returned unchanged.
     */
    public String getBaseName() {
        int dotIndex = this.path.lastIndexOf('.');
        if (dotIndex == -1) {
            return this.path;
        }
        return this.path.substring(0, dotIndex);
    }

    public String getPath() {
        return this.path;
    }

    /**
     * Valid only after loadAlphaFlags. Index i matches the texture index, because that method adds
     * exactly one flag per texture.
     */
    public boolean hasAlpha(int i) {
        return this.alphaFlags.get(i).booleanValue();
    }

    /**
     * Decides for each texture whether it has alpha without decoding any pixels, using the same
     * fourCC, size and raster format rules as exportTextures. It also rebuilds names.
     */
    public void loadAlphaFlags() {
        ParcelFileDescriptor openFileDescriptor;
        FileInputStream fileInputStream;
        FileChannel fileChannel;
        try {
            openFileDescriptor = TXD_Tool.getInstance().getContentResolver().openFileDescriptor(this.uri, "rw");
            fileInputStream = new FileInputStream(openFileDescriptor.getFileDescriptor());
            fileChannel = fileInputStream.getChannel();
        } catch (Exception e) {
            return;
        }
        // Both lists are cleared together, so repeat calls do not pile up entries.
        this.names.clear();
        this.alphaFlags.clear();
        for (int index = 0; index < this.textureCount; index++) {
            try {
                ByteBuffer allocate = ByteBuffer.allocate(32);
                int position = this.offsets.get(index).intValue() + 20;
                fileChannel.position(position);
                fileChannel.read(allocate);
                byte[] array = allocate.array();
                int last = 31;
                while (array[last] == (byte) 0) {
                    last--;
                }
                byte[] nameBytes = new byte[(last + 1)];
                for (int i4 = 0; i4 <= last; i4++) {
                    nameBytes[i4] = array[i4];
                }
                String name = new String(nameBytes, "Windows-1251");
                this.names.add(name);
                position += 64;
                ByteBuffer allocate2 = ByteBuffer.allocate(4);
                fileChannel.position(position);
                fileChannel.read(allocate2);
                int rasterFormat = ByteBuffer.wrap(allocate2.array()).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (rasterFormat > 32768) {
                    rasterFormat -= 32768;
                }
                position += 4;
                ByteBuffer allocate3 = ByteBuffer.allocate(4);
                fileChannel.position(position);
                fileChannel.read(allocate3);
                int fourCC = ByteBuffer.wrap(allocate3.array()).order(ByteOrder.LITTLE_ENDIAN).getInt();
                position += 4;
                allocate3 = ByteBuffer.allocate(2);
                fileChannel.position(position);
                fileChannel.read(allocate3);
                int width = ByteBuffer.wrap(allocate3.array()).order(ByteOrder.LITTLE_ENDIAN).getShort() & 65535;
                position += 2;
                allocate3 = ByteBuffer.allocate(2);
                fileChannel.position(position);
                fileChannel.read(allocate3);
                // The same unsigned 16-bit read of height as in the other methods, written with
                // the mask first.
                int height = 65535 & ByteBuffer.wrap(allocate3.array()).order(ByteOrder.LITTLE_ENDIAN).getShort();
                boolean hasAlpha = true;
                allocate3 = ByteBuffer.allocate(1);
                // The depth byte is read at position + 2 without moving position, so the size
                // field below is reached as position + 6.
                fileChannel.position(position + 2);
                fileChannel.read(allocate3);
                int depth = allocate3.array()[0] & 255;
                // the size field, as the exporter reads it for rasters without a palette
                ByteBuffer allocate5 = ByteBuffer.allocate(4);
                fileChannel.position(position + 6);
                fileChannel.read(allocate5);
                int dataSize = ByteBuffer.wrap(allocate5.array()).order(ByteOrder.LITTLE_ENDIAN).getInt();
                String compression = "DXT3";
                // default comes first, so it runs only when no case matches. When the DXT1-sized
                // fallback matches, control falls through into the 827611204 case.
                switch (fourCC) {
                    default:
                        // The test is negated: any texture that is not DXT1-sized stays here, and
                        // only the one-byte-per-pixel 768 case keeps the "DXT3" label.
                        if ((rasterFormat != 512 && rasterFormat != 256) || depth != 16 || width * height / 2 != dataSize) {
                            if (rasterFormat == 768 && depth == 16 && width * height == dataSize) {
                                hasAlpha = true;
                                break;
                            }
                            compression = "Not compressed";
                            hasAlpha = false;
                            break;
                        }
                        // falls through
                    case 827611204:
                        compression = "DXT1";
                        hasAlpha = false;
                        break;
                    case 844388420:
                        compression = "DXT2";
                        break;
                    // This case keeps the starting "DXT3" label and hasAlpha as true, as the DXT2,
                    // DXT4 and DXT5 cases do.
                    case 861165636:
                        break;
                    case 877942852:
                        compression = "DXT4";
                        break;
                    case 894720068:
                        compression = "DXT5";
                        break;
                }
                boolean unknownFormat = false;
                // The raw cases change hasAlpha only for uncompressed data. The four palette cases
                // decide it regardless of compression.
                switch (rasterFormat) {
                    case 0:
                        if (compression.equals("Not compressed")) {
                            hasAlpha = true;
                        }
                        break;
                    case 256:
                        if (compression.equals("Not compressed")) {
                            hasAlpha = true;
                        }
                        break;
                    case 512:
                        if (compression.equals("Not compressed")) {
                            hasAlpha = false;
                        }
                        break;
                    case 768:
                        if (compression.equals("Not compressed")) {
                            hasAlpha = true;
                        }
                        break;
                    case 1024:
                        if (compression.equals("Not compressed")) {
                            hasAlpha = false;
                        }
                        break;
                    case 1280:
                        if (compression.equals("Not compressed")) {
                            hasAlpha = true;
                        }
                        break;
                    case 1536:
                        if (compression.equals("Not compressed")) {
                            hasAlpha = false;
                        }
                        break;
                    case 2560:
                        if (compression.equals("Not compressed")) {
                            hasAlpha = false;
                        }
                        break;
                    case 3840:
                        if (compression.equals("Not compressed")) {
                            hasAlpha = true;
                        }
                        break;
                    case 9472:
                    case 17664:
                        hasAlpha = true;
                        break;
                    case 9728:
                    case 17920:
                        hasAlpha = false;
                        break;
                    default:
                        if (compression.equals("Not compressed")) {
                            unknownFormat = true;
                        }
                        break;
                }
                // An unknown raw format still gets a false flag, so the list keeps one entry per
                // texture.
                if (!unknownFormat) {
                    this.alphaFlags.add(Boolean.valueOf(hasAlpha));
                } else {
                    this.alphaFlags.add(Boolean.valueOf(false));
                }
            } catch (Exception e) {
                // On failure a false flag and the placeholder name "error" are added, so
                // alphaFlags stays aligned with texture indices for hasAlpha.
                this.alphaFlags.add(Boolean.valueOf(false));
                this.names.add("error");
            }
        }
        // Close errors are ignored, and the lists filled so far remain in place.
        try {
            fileChannel.close();
            fileInputStream.close();
            openFileDescriptor.close();
        } catch (Exception e2) {
        }
    }
}
