/*
 * Reads a texture record from a content Uri at a given byte offset and parses its header: bytes 2
 * and 3 pick a format name and block size, bytes 4 to 7 give width and height with a mipmap flag,
 * and for SA bytes 12 to 15 give the run-length flag. The first constructor also hands the bytes
 * to TextureDecoder for a preview bitmap and the mipmap list, while the header-only constructor
 * reads just 16 bytes. decodeLevel and readBitmap reopen and reread the file on each call, using
 * the fields parsed at construction. Read and decode errors are caught and turned into fallbacks
 * or flags, not thrown.
 */
package com.ixrorix.txdw.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.ixrorix.txdw.texture2.TextureDecoder;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class TextureReader {
    /**
     * Holds header bytes 12 to 15 and is set only for SA.
     */
    private byte[] rleBytes;
    private int width = 0;
    private int height = 0;
    private boolean rleCompressed = true;
    private boolean hasMipmaps = true;
    private int dataSize = 0;
    private int dataOffset = 0;
    private Uri sourceUri;
    /**
     * Filled from the decoder in the full constructor; stays empty after the header-only one or a
     * failed decode.
     */
    private List<MipmapLevel> subTextures = new ArrayList<>();
    private String label;
    private String gameVersion;
    private Context context;
    private String formatName;
    private int bytesPerBlock = 0;
    /**
     * Set only when the decoder step of the full constructor throws.
     */
    private boolean failed=false;

    private Bitmap bitmap;

    /**
     * Reads the texture data at the given offset, parses its header and decodes a
     * scaled-down preview of the first level.
     */
    public TextureReader(String gameVersion, String label, int dataOffset, int dataSize, Uri sourceUri,
                         Context context) {
        // Placeholder so getBitmap is never null after this constructor, even if decoding never
        // replaces it.
        bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        this.context = context;
        this.gameVersion = gameVersion;
        this.sourceUri = sourceUri;
        this.dataOffset = dataOffset;
        this.dataSize = dataSize;
        this.label = label;
        try {
            byte[] content;
            try {
                content = readContent();
            } catch (Exception e) {
                // On a read failure, up to 16 zero bytes stand in, which parse as format
                // "unsupported" with width and height 0.
                content = new byte[Math.min(Math.max(dataSize, 0), 16)];
                Log.i("TXD_Tool", "error1");
            }
            // bytes 2 and 3 of the header identify the pixel format
            int ref = content[2] & 0xFF;
            int ref2 = content[3] & 0xFF;
            // The format pairs are all distinct, so at most one branch below matches; with none,
            // bytesPerBlock stays 0.
            formatName = "unsupported";
            if ((ref == 9) & (ref2 == 25)) {
                formatName = "LUM8";
                bytesPerBlock = 1;
            }
            if ((ref == 10) & (ref2 == 25)) {
                formatName = "LUM16";
                bytesPerBlock = 2;
            }
            if ((ref == 243) & (ref2 == 131)) {
                formatName = "DXT5";
                bytesPerBlock = 16;
            }
            if ((ref == 240) & (ref2 == 131)) {
                formatName = "DXT1";
                bytesPerBlock = 8;
            }
            if ((ref == 241) & (ref2 == 131)) {
                formatName = "DXT1";
                bytesPerBlock = 8;
            }
            if ((ref == 100) & (ref2 == 141)) {
                formatName = "ETC1";
                bytesPerBlock = 8;
            }
            if ((ref == 51) & (ref2 == 128)) {
                formatName = "RGBA4444";
                bytesPerBlock = 2;
            }
            if ((ref == 52) & (ref2 == 128)) {
                formatName = "RGBA5551";
                bytesPerBlock = 2;
            }
            if ((ref == 1) & (ref2 == 140)) {
                formatName = "PVRTC2";
                bytesPerBlock = 8;
            }
            if ((ref == 2) & (ref2 == 140)) {
                formatName = "PVRTC4";
                bytesPerBlock = 8;
            }
            if ((ref == 99) & (ref2 == 131)) {
                formatName = "RGB565";
                bytesPerBlock = 2;
            }
            if ((ref == 1) & (ref2 == 20)) {
                formatName = "RGBA8888";
                bytesPerBlock = 4;
            }
            // Little-endian 16-bit width, e.g. byte 4 = 0x00 and byte 5 = 0x02 give 512.
            width = (content[5] & 0xFF) << 8 | (content[4] & 0xFF);
            // the high bit of the stored height is a flag, not part of the height
            int raw_height = (content[7] & 0xFF) << 8 | (content[6] & 0xFF);
            // For example, raw 0x8100 gives height 256 with the flag set, and exactly 0x8000 gives
            // height 0 with the flag set.
            if (raw_height >= 0x8000) {
                height = raw_height - 0x8000;
                hasMipmaps = true;
            } else {
                height = raw_height;
                hasMipmaps = false;
            }
            // A content array shorter than 16 bytes throws here and goes to the outer handler,
            // which logs but leaves failed false.
            if (gameVersion.equals("SA")) {
                rleBytes = new byte[4];
                rleBytes[0] = content[12];
                rleBytes[1] = content[13];
                rleBytes[2] = content[14];
                rleBytes[3] = content[15];
                // Bytes 12 to 15 are read as one little-endian int; any non-zero value means
                // run-length compression.
                int rle = ByteBuffer.wrap(rleBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (rle == 0)
                rleCompressed = false;
                else rleCompressed = true;
            } else rleCompressed = false; //only SA headers carry the run-length flag
            try {
                TextureDecoder decoder = new TextureDecoder(formatName, bytesPerBlock, width, height, rleCompressed, hasMipmaps, gameVersion, context);
                decoder.getMipmapCount();
                subTextures = decoder.getMipmaps();
                // Replaced by the decoder's result; if decodeMipmap throws, this blank width x
                // height bitmap remains, and if the size is 0 the call itself throws and the
                // 200x200 placeholder remains.
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap = decoder.decodeMipmap(content, 0);
                // Each side is halved on its own while above 256, so 1024x512 becomes 256x256 and
                // 513x100 becomes 256x100.
                int goalWidth = width;
                int goalHeight = height;
               while (goalWidth > 256) goalWidth /=2;
               while (goalHeight > 256) goalHeight /=2;
                bitmap = Bitmap.createScaledBitmap(bitmap, goalWidth, goalHeight, false); //scaled-down preview
            } catch (Exception e) {
                failed = true;
                Log.i("TXD_Tool", "error2");
            }
        } catch (Exception e) {
            Log.i("TXD_Tool", "error3");
        }
    }

    /**
     * Reads only the 16-byte header; nothing is decoded.
     */
    public TextureReader(String gameVersion, String label, int dataOffset, int dataSize, Uri sourceUri,
                         Context context, boolean fake) {
        // Sets only header fields; bitmap stays null and subTextures stays empty.
        this.context = context;
        this.gameVersion = gameVersion;
        this.sourceUri = sourceUri;
        this.dataOffset = dataOffset;
        this.dataSize = dataSize;
        this.label = label;
        try {
            // Stays all zeros if opening or reading fails, giving width 0, height 0, no mipmaps
            // and an unsupported format.
            byte[] content = new byte[16];
            ByteBuffer f = ByteBuffer.allocate(16);
            try {
                ParcelFileDescriptor pfd = context.getContentResolver().
                        openFileDescriptor(sourceUri, "rw");
                FileInputStream fis = new FileInputStream(pfd.getFileDescriptor());
                FileChannel fc = fis.getChannel();
                try {
                    fc.position(dataOffset);
                    // One read of up to 16 bytes; a short read leaves the rest of the buffer as
                    // zeros.
                    fc.read(f);
                } finally {
                    fc.close();
                    fis.close();
                    pfd.close();
                }
                content = f.array();
            } catch (Exception e) {
            }
            int ref = content[2] & 0xFF;
            int ref2 = content[3] & 0xFF;
            formatName = "unsupported";

            if ((ref == 9) & (ref2 == 25)) {
                formatName = "LUM8";
                bytesPerBlock = 1;
            }
            if ((ref == 10) & (ref2 == 25)) {
                formatName = "LUM16";
                bytesPerBlock = 2;
            }
            if ((ref == 243) & (ref2 == 131)) {
                formatName = "DXT5";
                bytesPerBlock = 16;
            }
            if ((ref == 240) & (ref2 == 131)) {
                formatName = "DXT1";
                bytesPerBlock = 8;
            }
            if ((ref == 241) & (ref2 == 131)) {
                formatName = "DXT1";
                bytesPerBlock = 8;
            }
            if ((ref == 100) & (ref2 == 141)) {
                formatName = "ETC1";
                bytesPerBlock = 8;
            }
            if ((ref == 51) & (ref2 == 128)) {
                formatName = "RGBA4444";
                bytesPerBlock = 2;
            }
            if ((ref == 52) & (ref2 == 128)) {
                formatName = "RGBA5551";
                bytesPerBlock = 2;
            }
            if ((ref == 1) & (ref2 == 140)) {
                formatName = "PVRTC2";
                bytesPerBlock = 8;
            }
            if ((ref == 2) & (ref2 == 140)) {
                formatName = "PVRTC4";
                bytesPerBlock = 8;
            }
            if ((ref == 99) & (ref2 == 131)) {
                formatName = "RGB565";
                bytesPerBlock = 2;
            }
            if ((ref == 1) & (ref2 == 20)) {
                formatName = "RGBA8888";
                bytesPerBlock = 4;
            }
            // Same header layout as the full constructor: width in bytes 4 and 5, height plus
            // mipmap flag in bytes 6 and 7.
            width = (content[5] & 0xFF) << 8 | (content[4] & 0xFF);
            int raw_height = (content[7] & 0xFF) << 8 | (content[6] & 0xFF);
            if (raw_height >= 0x8000) {
                height = raw_height - 0x8000;
                hasMipmaps = true;
            } else {
                height = raw_height;
                hasMipmaps = false;
            }
	    if (gameVersion.equals("SA")) {
		rleBytes = new byte[4];
		rleBytes[0] = content[12];
		rleBytes[1] = content[13];
		rleBytes[2] = content[14];
		rleBytes[3] = content[15];
		int rle = ByteBuffer.wrap(rleBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
		if (rle == 0)
		rleCompressed = false;
		else rleCompressed = true;


	    } else rleCompressed = false; //only SA headers carry the run-length flag
        } catch (Exception e) {
        }
    }

    /**
     * Decodes one mipmap level and returns it scaled so neither side exceeds 256. On any failure
     * it returns a blank width x height bitmap, each side at least 1. If the read fails, the
     * decoder is given an empty array.
     */
    public Bitmap decodeLevel(int level) {
        try {
            byte[] content;
            try {
                // Rereads the whole record from the file on every call; nothing from the
                // constructor's read is kept.
                content = readContent();
            } catch (Exception e) {
                content = new byte[0];
            }
            TextureDecoder decoder = new TextureDecoder(formatName, bytesPerBlock, width, height, rleCompressed, hasMipmaps, gameVersion, context);
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The level index goes to the decoder unchanged; an out-of-range level ends in the
            // blank fallback if the decoder throws.
            Bitmap b = decoder.decodeMipmap(content,level);
	    // Halving is integer division per side, so a 600x300 level is returned as 150x150.
	    int goalWidth = b.getWidth();
                int goalHeight = b.getHeight();
               while (goalWidth > 256) goalWidth /=2;
               while (goalHeight > 256) goalHeight /=2;
                return(Bitmap.createScaledBitmap(b, goalWidth, goalHeight, false));
        }catch(Exception e) {return(Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888));}
    }

    public List<MipmapLevel> getSubTextures() {
        return subTextures;
    }

    /**
     * Returns the label for the data
     */
    public String getLabel() {
        return label;
    }

    public String getFormatName() {
        return formatName;
    }

    public int getHeight() {
        return height;
    }

    public boolean hasMipmaps() {
        return hasMipmaps;
    }

    public boolean isRleCompressed() {
        return rleCompressed;
    }

    /**
     * Subtracts 16 bytes for SA and 8 for any other version, e.g. an SA dataSize of 1040 gives
     * 1024.
     */
    public int getPixelDataSize() {
        if (gameVersion.equals("SA"))
        return dataSize - 16;
        else return (dataSize - 8);
    }

    public int getWidth() {
        return width;
    }

    /**
     * Reads dataSize bytes starting at dataOffset; pfd is closed in the finally block whether the
     * read succeeds or throws.
     */
    private byte[] readContent() throws IOException {
        ParcelFileDescriptor pfd = context.getContentResolver().
                openFileDescriptor(sourceUri, "rw");
        try {
            long fileSize = pfd.getStatSize();
            // getStatSize gives -1 when the size is unknown, which skips the end check. For
            // example, offset 100 with size 50 in a 120-byte file gives 150 > 120 and throws.
            if (dataOffset < 0 || dataSize < 0
                    || (fileSize >= 0 && (long) dataOffset + dataSize > fileSize)) {
                throw new IOException("Texture data outside of file");
            }
            // The buffer is dataSize bytes long, and one read may fill less of it, leaving
            // trailing zeros.
            ByteBuffer f = ByteBuffer.allocate(dataSize);
            FileInputStream fis = new FileInputStream(pfd.getFileDescriptor());
            FileChannel fc = fis.getChannel();
            fc.position(dataOffset);
            fc.read(f);
            fc.close();
            fis.close();
            return f.array();
        } finally {
            pfd.close();
        }
    }

    /**
     * Decodes the whole record with decoder.decode and no scaling, returning a blank 8x8 bitmap on
     * any failure.
     */
    public Bitmap readBitmap() {
        try {
            byte[] content = readContent();
            TextureDecoder decoder = new TextureDecoder(formatName, bytesPerBlock, width, height, rleCompressed, hasMipmaps, gameVersion, context);
            return decoder.decode(content);

        }
        catch (Exception e) {
            return(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        }
    }

    /**
     * Null after the header-only constructor.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean hasFailed() { return failed; }
}
