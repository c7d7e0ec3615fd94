/*
 * Reads the three kinds of data the store works with. readOffsets turns an offset table, laid out
 * as rebuildTextureFile writes it, into parallel offset and size lists. readTextures reads the
 * header of each listed texture from the data file into a TextureEntry, and readTextureHeaders
 * walks a thumbnail file record by record into TextureHeader values. Each method opens its file
 * through the content resolver, closes it in a finally block, and rethrows any failure as
 * IOException, so no partial result is returned. A game value of 2 means 16-byte record headers,
 * and any other value means 8-byte headers.
 */
package com.ixrorix.txdw.store;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.ixrorix.txdw.file.TableOfContents;
import com.ixrorix.txdw.file.TextureEntry;
import com.ixrorix.txdw.file.TextureHeader;
import com.ixrorix.txdw.texture2.TmbFile;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class TexturesRepository {

    // offsets whose highest byte is 0xFF are placeholders (written for aliases)
    private boolean isActiveEntry(int i) {
        byte[] array = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(i).array();
        // In little-endian order array[3] is the top byte, so every value from 0xFF000000 to
        // 0xFFFFFFFF, -1 included, counts as inactive.
        int val = array[3] & 0xFF;
        return val != 255;
    }

    public TableOfContents readOffsets(String path, Context context) throws IOException {
        List<Integer> offsets = new ArrayList<>();
        List<Integer> sizes = new ArrayList<>();
        try {
            ParcelFileDescriptor pfd = context.getContentResolver().
                    openFileDescriptor(Uri.fromFile(new File(path)), "rw");
            FileDescriptor fd = pfd.getFileDescriptor();
            FileInputStream fInput = new FileInputStream(fd);
            FileChannel fc = fInput.getChannel();
            // The whole table is loaded at once, and its length is cast to int.
            byte[] bytes = new byte[(int) fc.size()];
            try {
                fInput.read(bytes);
            } finally {
                fc.close();
                fInput.close();
                pfd.close();
            }
            byte[] offsetBuffer = new byte[4];
            for (int j = 0; j < offsetBuffer.length; j++) {
                offsetBuffer[j] = bytes[j];
            }
            // The first 4 bytes hold the data length, which serves as the end of the last active
            // entry.
            int lastOffset = ByteBuffer.wrap(offsetBuffer)
                    .order(ByteOrder.LITTLE_ENDIAN).getInt();
            // If the file length is not a multiple of 4, the last read runs past the array, and
            // the catch turns that into an IOException.
            for (int i = 4; i < bytes.length; i = i + 4) {
                byte[] bOffset = new byte[4];
                for (int j = 0; j < bOffset.length; j++) {
                    bOffset[j] = bytes[i + j];
                }
                int offset = ByteBuffer.wrap(bOffset).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (isActiveEntry(offset)) {
                    offsets.add(offset);
                }
            }
            // Each size is the gap to the next active offset, so placeholders never count, and
            // this assumes offsets ascend as rebuildTextureFile writes them. Example: the table
            // 150, 0, 0xFFFFFFFF, 100 gives offsets 0 and 100 and sizes 100 and 50.
            for (int i = 0; i < offsets.size(); i++) {
                int offset = offsets.get(i);
                if (i == offsets.size() - 1) {
                    sizes.add(lastOffset - offset);
                } else {
                    sizes.add(offsets.get(i + 1) - offset);
                }
            }
        } catch (Throwable ex) {
            // a partial table would leave textures without data, and a rebuild would drop them
            throw new IOException(ex);
        }
        return new TableOfContents(offsets, sizes);
    }

    public List<TextureHeader> readTextureHeaders(String path, int gameId, int uniqueId, Context context) throws IOException {
        List<TextureHeader> textures = new ArrayList<>();
        int position;
        int storedLength = 0;
        try {

            ParcelFileDescriptor pfd = context.getContentResolver().
                    openFileDescriptor(Uri.fromFile(new File(path)), "rw");
            int size;
            FileDescriptor fd = pfd.getFileDescriptor();
            FileInputStream fInput = new FileInputStream(fd);
            FileChannel fc = fInput.getChannel();
            size = (int) fc.size();
            // Records sit back to back from byte 0. Each pass reads one header at position, then
            // jumps by the record length.
            position = 0;
            try {
            while (position < size) {
                fc.position(position);
                // Sixteen bytes are read for every game, but bytes 8-11 are used only when gameId
                // is 2.
                ByteBuffer texHeaders = ByteBuffer.allocate(16);
                fc.read(texHeaders);
                byte[] data = texHeaders.array();
                if (gameId == 2) {
                    byte[] tmp = new byte[]{data[8], data[9], data[10], data[11]};
                    storedLength = ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN).getInt();
                }
                // nameId is little-endian in bytes 0-1, while format takes byte 2 as its high
                // byte.
                int nameId = (data[1] & 0xFF) << 8 | data[0] & 0xFF;
                int format = (data[2] & 0xFF) << 8 | (data[3] & 0xFF);
                // Width (bytes 4-5) times height (bytes 6-7) in the bytes per pixel of the format,
                // as TmbFile walks the same file.
                int compressedSize = TmbFile.dataSize(data);
                int offset = position;
                // Adds the header length: 16 bytes for gameId 2, otherwise 8.
                compressedSize += ((gameId == 2) ? 16 : 8);
                // For gameId 2 the record length ends up as storedLength + 12 in both branches.
                // For example, a stored length of 500 gives 512, whatever dataSize returned.
                if (gameId == 2 && compressedSize - 12 != storedLength) {
                    compressedSize = storedLength + 12;
                }
                    // a stored length of -12 or less would stop the walk or turn it back
                    if (compressedSize <= 0) {
                        throw new IOException("Thumbnail entry without length at " + offset);
                    }
                textures.add(new TextureHeader(nameId, uniqueId, offset, compressedSize, format));
                // The walk stops once position reaches or passes the file size.
                position += compressedSize;
            }
            } finally {
                fc.close();
                fInput.close();
                pfd.close();
            }
        } catch (Throwable ex) {
            // a partial list would leave textures without thumbnails, and a rebuild would drop them
            throw new IOException(ex);
        }
        return textures;
    }

    public List<TextureEntry> readTextures(String path, TableOfContents tableOfContents,
                                           int game, int uid, Context context) throws IOException {
        List<TextureEntry> textures = new ArrayList<>();
        // Only the header is read here, and the texture bytes stay in the file at their offset and
        // size.
        int headerSize = (game == 2) ? 16 : 8;
        try {
            ParcelFileDescriptor pfd = context.getContentResolver().
                    openFileDescriptor(Uri.fromFile(new File(path)), "rw");
            FileDescriptor fd = pfd.getFileDescriptor();
            FileInputStream fInput = new FileInputStream(fd);
            FileChannel fc = fInput.getChannel();
            try {
            for (int i = 0; i < tableOfContents.getOffsets().size(); i++) {
                int offset = tableOfContents.getOffsets().get(i);
                int size = tableOfContents.getSizes().get(i);
                // Entries with a size of zero or less, such as two equal offsets, get no
                // TextureEntry, so the result can be shorter than the table.
                if (size > 0) {
                    ByteBuffer texHeaders = ByteBuffer.allocate(headerSize);
                    fc.position(offset);
                    fc.read(texHeaders);
                    byte[] data = texHeaders.array();
                    byte[] tmp = new byte[4];
                    int tmpVal;
                    boolean hasMipmaps = false;
                    boolean rleCompressed = false;
                    // nameId, width and height are little-endian, while format has byte 2 as its
                    // high byte.
                    int nameId = (data[1] & 0xFF) << 8 | (data[0] & 0xFF);
                    int format = (data[2] & 0xFF) << 8 | (data[3] & 0xFF);
                    int width = (data[5] & 0xFF) << 8 | (data[4] & 0xFF);
                    tmpVal = (data[7] & 0xFF) << 8 | (data[6] & 0xFF);
                    // the highest bit of this field is a flag
                    if (tmpVal >= 32768) {
                        tmpVal -= 32768;
                        hasMipmaps = true;
                    }
                    int height = tmpVal;
                    // For other games tmp stays all zero, rleCompressed stays false, and 0 is passed
                    // as the last argument.
                    if (game == 2) {
                        tmp[0] = data[12];
                        tmp[1] = data[13];
                        tmp[2] = data[14];
                        tmp[3] = data[15];
                        // A nonzero value in bytes 12-15 sets rleCompressed, and byte 12 itself is
                        // passed on.
                        if (ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN).getInt() != 0) {
                            rleCompressed = true;
                        }
                    }
                    textures.add(new TextureEntry(nameId, game, uid, width, height,
                            offset, size, format, hasMipmaps, rleCompressed, tmp[0]));
                }
            }
            } finally {
                fc.close();
                fInput.close();
                pfd.close();
            }
            Log.i("TXD Tool - TexturesRep", "textures size: " + textures.size());
        } catch (Throwable ex) {
            // The failure is logged here and rethrown, so the caller still sees it.
            Log.e("TXD Tool - TexturesRep", "Exception while getting textures");
            throw new IOException(ex);
        }
        return textures;
    }
}
