/*
 * Static helpers that read and rewrite a file reached through a content Uri. They measure it, copy
 * chosen byte ranges into a ".temp" file beside it, close a gap, overwrite or append bytes, and
 * run-length pack texture data. Large copies move through buffers of 10 MiB. commitTemp takes the
 * FileSelection returned by the copy methods and replaces the original with the temp file.
 * Failures are caught and turned into false, 0 or a FileSelection built with false rather than
 * thrown.
 */
package com.ixrorix.txdw.texture2;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.ixrorix.txdw.texture.FileSelection;
import com.ixrorix.txdw.texture.TextureDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.List;

public final class TextureFileOps {
    /**
     * Reads the size from a channel over a descriptor opened in "rw" mode; any exception leaves
     * the result at 0, so 0 stands for both an empty file and a failure.
     */
    public static int getFileSize(Uri targetUri, Context ctx) {
        int size = 0;

        try {
            ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor(targetUri, "rw");
            FileInputStream fileInputStream = new FileInputStream(pfd.getFileDescriptor());
            FileChannel fileChannel = fileInputStream.getChannel();

            size = (int) fileChannel.size();

            fileChannel.close();
            fileInputStream.close();
            pfd.close();
        } catch (Exception ignored) {
        }

        return size;
    }

    /**
     * For each descriptor in list order, copies the byte range chosen by mode out of the target
     * into a fresh temp file, so the ranges sit back to back. Returns a FileSelection of the
     * original and the temp file, or one built with false on any exception.
     */
    public static FileSelection copyChunks(List<TextureDescriptor> listNew, int mode, Uri targetUri, Context ctx) {
        try {
            File tempFile;
            // The Uri's path is used as a filesystem path, so the temp file is created in the same
            // folder, with ".temp" appended to the name.
            File fileSel = new File(targetUri.getPath());
            File outputFolder = fileSel.getParentFile();
            String targetFileName = fileSel.getName();

            tempFile = new File(outputFolder, targetFileName + ".temp");

            // Deleting and then recreating the temp file means no bytes from an earlier run remain
            // in it.
            if (tempFile.exists()) {
                tempFile.delete();
            }

            tempFile.createNewFile();

            ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor(targetUri, "rw");
            FileInputStream fileInputStream = new FileInputStream(pfd.getFileDescriptor());
            FileChannel fileChannel = fileInputStream.getChannel();

            ParcelFileDescriptor pfd2 = ctx.getContentResolver().openFileDescriptor(Uri.fromFile(tempFile), "rw");
            FileOutputStream tempOutputStream = new FileOutputStream(pfd2.getFileDescriptor());

            for (TextureDescriptor td : listNew) {
                int start;
                int off_;
                int len;

                if (mode == CopyMode.modeDxt) {
                    off_ = td.getDxtOffset();
                    len = td.getDxtSize();
                } else if (mode == CopyMode.modeEtc) {
                    off_ = td.getEtcOffset();
                    len = td.getEtcSize();
                } else if (mode == CopyMode.modePvr) {
                    off_ = td.getPvrOffset();
                    len = td.getPvrSize();
                } else {
                    // Any other mode gives an empty range, so that descriptor adds nothing.
                    off_ = 0;
                    len = 0;
                }

                // len now holds the end offset of the range rather than its size.
                len += off_;

                // Each pass copies one 10 MiB piece, and the last piece is cut to what remains.
                // Example: offset 5 and size 25 MiB copy [5, 5+10 MiB), then [5+10 MiB, 5+20 MiB),
                // then 5 MiB from 5+20 MiB.
                while (off_ < len) {
                    start = off_ + 10 * 1024 * 1024;

                    if (start > len) {
                        int diff = len - off_;

                        ByteBuffer buff = ByteBuffer.allocate(diff);

                        fileChannel.position(off_);
                        fileChannel.read(buff);

                        // The whole backing array is written; for the last piece it is exactly
                        // diff bytes long.
                        tempOutputStream.write(buff.array());
                    } else {
                        ByteBuffer buff = ByteBuffer.allocate(10 * 1024 * 1024);

                        fileChannel.position(off_);
                        fileChannel.read(buff);

                        tempOutputStream.write(buff.array());
                    }

                    off_ = start;
                }
            }

            tempOutputStream.close();
            pfd2.close();
            fileChannel.close();
            fileInputStream.close();
            pfd.close();

            return new FileSelection(fileSel, tempFile);
        } catch (Exception e) {
            return new FileSelection(false);
        }
    }

    /**
     * Does the same copy as copyChunks, but takes the ranges from paired lists: index i of tmb_ofs
     * is a start and index i of tmb_len its length. The loop runs over tmb_ofs, so tmb_len needs
     * at least as many entries.
     */
    public static FileSelection copyChunkRanges(List<Integer> tmb_ofs, List<Integer> tmb_len, Uri targetUri,
                                                Context ctx) {
        try {
            Log.i("TXD_Tool", "new tmb count:" + tmb_ofs.size() + ":" + tmb_len.size());

            File tempFile;
            File fileSel = new File(targetUri.getPath());
            File outputFolder = fileSel.getParentFile();
            String targetFileName = fileSel.getName();

            tempFile = new File(outputFolder, targetFileName + ".temp");

            if (tempFile.exists()) {
                tempFile.delete();
            }

            tempFile.createNewFile();

            ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor(targetUri, "rw");
            FileInputStream fileInputStream = new FileInputStream(pfd.getFileDescriptor());
            FileChannel fileChannel = fileInputStream.getChannel();

            ParcelFileDescriptor pfd2 = ctx.getContentResolver().openFileDescriptor(Uri.fromFile(tempFile), "rw");
            FileOutputStream tempOutputStream = new FileOutputStream(pfd2.getFileDescriptor());

            for (int index = 0; index < tmb_ofs.size(); index++) {
                int start;
                int off_ = tmb_ofs.get(index);
                int len = tmb_len.get(index);

                len += off_;

                while (off_ < len) {
                    start = off_ + 10 * 1024 * 1024;

                    if (start > len) {
                        int diff = len - off_;

                        ByteBuffer buff = ByteBuffer.allocate(diff);

                        fileChannel.position(off_);
                        fileChannel.read(buff);

                        tempOutputStream.write(buff.array());
                    } else {
                        ByteBuffer buff = ByteBuffer.allocate(10 * 1024 * 1024);

                        fileChannel.position(off_);
                        fileChannel.read(buff);

                        tempOutputStream.write(buff.array());
                    }

                    off_ = start;
                }
            }

            tempOutputStream.close();
            pfd2.close();
            fileChannel.close();
            fileInputStream.close();
            pfd.close();

            return new FileSelection(fileSel, tempFile);
        } catch (Exception e) {
            return new FileSelection(false);
        }
    }

    /**
     * Removes copyLen bytes at writeAt by moving every later byte down by copyLen and then
     * truncating. Example: size 100, writeAt 10, copyLen 20: 70 bytes read from offset 30 are
     * written at 10, and the file is cut to 80 bytes.
     */
    public static boolean shiftBytes(int writeAt, int copyLen, Uri targetUri, Context ctx) {
        int size = 0;

        try {
            ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor(targetUri, "rw");
            FileInputStream fileInputStream = new FileInputStream(pfd.getFileDescriptor());
            FileChannel fileChannel = fileInputStream.getChannel();

            // The length is taken before any move, because the loop bound and the final truncation
            // both depend on the original size.
            size = (int) fileChannel.size();

            fileChannel.close();
            fileInputStream.close();
            pfd.close();
        } catch (Exception e) {
        }

        int oldStart = writeAt + copyLen;
        int start = 0;

        try {
            SeekableFileAccess sfa = new SeekableFileAccess(targetUri, ctx);

            // Pieces move front to back. Because the destination lies copyLen below the source,
            // each piece is read before any write reaches its bytes.
            while (oldStart < size) {
                start = oldStart + 10 * 1024 * 1024;

                if (start > size) {
                    int diff = size - oldStart;

                    ByteBuffer buff = ByteBuffer.allocate(diff);

                    sfa.seek(oldStart);
                    sfa.read(buff);

                    // After the read, the buffer's position sits at its end, so a fresh buffer
                    // over the same array is written, starting from byte 0.
                    ByteBuffer buff2 = ByteBuffer.wrap(buff.array());

                    sfa.seek(writeAt);
                    sfa.write(buff2);
                } else {
                    ByteBuffer buff = ByteBuffer.allocate(10 * 1024 * 1024);

                    sfa.seek(oldStart);
                    sfa.read(buff);

                    ByteBuffer buff2 = ByteBuffer.wrap(buff.array());

                    sfa.seek(writeAt);
                    sfa.write(buff2);

                    // Only a full piece advances writeAt; a short piece is always the last, and
                    // the loop ends after it.
                    writeAt += 10 * 1024 * 1024;
                }

                oldStart = start;
            }

            sfa.truncate(size - copyLen);
            sfa.close();

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Overwrites data.length bytes from offset and leaves the other bytes as they are; returns
     * false if an exception is thrown.
     */
    public static boolean writeBytesAt(int offset, byte[] data, Uri targetUri, Context ctx) {
        try {
            ParcelFileDescriptor pfd;
            pfd = ctx.getContentResolver().openFileDescriptor(targetUri, "rw");

            FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
            FileChannel fileChannel = fos.getChannel();

            fileChannel.position(offset);

            ByteBuffer writeIt = ByteBuffer.wrap(data);

            fileChannel.write(writeIt);

            fileChannel.close();
            fos.close();

            pfd.close();

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Deletes the source first so that the temp file can take the selection's name in its own
     * folder. Returns false only when an exception is thrown.
     */
    public static boolean commitTemp(FileSelection fileSelection) {
        try {
            fileSelection.getSource().delete();
            fileSelection.getTarget().renameTo(new File(fileSelection.getTarget().getParent(), fileSelection.getName()));
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Copies all of appendFile onto the end of the target in 10 MiB pieces, and returns false on
     * any exception.
     */
    public static boolean appendFile(File appendFile, Uri targetUri, Context ctx) {
        try {
            ParcelFileDescriptor pfd;
            pfd = ctx.getContentResolver().openFileDescriptor(targetUri, "rw");

            FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
            FileChannel fileChannel = fos.getChannel();

            ParcelFileDescriptor pfd2 = ctx.getContentResolver().openFileDescriptor(Uri.fromFile(appendFile), "rw");
            FileInputStream appendStream = new FileInputStream(pfd2.getFileDescriptor());
            FileChannel appendChannel = appendStream.getChannel();

            int len = (int) appendFile.length();
            int start = 0;

            // sizeFrom starts at the target's original length and serves as the write position.
            // Each piece is written there explicitly and sizeFrom grows by the bytes written, so
            // the pieces land back to back.
            long sizeFrom = fileChannel.size();

            while (start < len) {
                int destSize = start + 10 * 1024 * 1024;

                if (destSize > len) {
                    int diff = len - start;

                    ByteBuffer buff = ByteBuffer.allocate(diff);

                    appendChannel.position(start);
                    appendChannel.read(buff);
                    ByteBuffer writeIt = ByteBuffer.wrap(buff.array());

                    fileChannel.position(sizeFrom);
                    fileChannel.write(writeIt);

                    sizeFrom += diff;
                } else {
                    ByteBuffer buff = ByteBuffer.allocate(10 * 1024 * 1024);

                    appendChannel.position(start);
                    appendChannel.read(buff);
                    ByteBuffer writeIt = ByteBuffer.wrap(buff.array());

                    fileChannel.position(sizeFrom);
                    fileChannel.write(writeIt);

                    sizeFrom += 10 * 1024 * 1024;
                }

                start = destSize;
            }

            fileChannel.close();
            fos.close();

            pfd.close();

            appendChannel.close();
            appendStream.close();

            pfd2.close();

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes data at the target's current end, found from the channel size.
     */
    public static boolean appendBytes(byte[] data, Uri targetUri, Context ctx) {
        try {
            ParcelFileDescriptor pfd;
            pfd = ctx.getContentResolver().openFileDescriptor(targetUri, "rw");

            FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
            FileChannel fileChannel = fos.getChannel();

            long sizeFrom = fileChannel.size();

            fileChannel.position(sizeFrom);

            ByteBuffer writeIt = ByteBuffer.wrap(data);

            fileChannel.write(writeIt);

            fileChannel.close();
            fos.close();

            pfd.close();

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Packs the data after a 16-byte header into fixed-size blocks: 4 bytes for RGBA8888, RGB565
     * and RGBA4444, 8 for DXT1 and ETC1, and 16 for DXT5 and PVRTC4. A run is written as the byte
     * 1, a count byte and one block. A lone block is copied as it is unless its first byte is 1;
     * then it gets the prefix 1,1 so it cannot be read as a run.
     */
    public static byte[] compressRunLength(byte[] data, String compression) {
        // Twice the input leaves room for the worst case, where every block needs the two-byte
        // prefix; with 4-byte blocks that is 1.5 times the input.
        byte[] compressed = new byte[data.length * 2];

        int blockLen = 0;

        switch (compression) {
            case "RGBA8888":
            case "RGB565":
            case "RGBA4444":
                blockLen = 4;
                break;
            case "DXT1":
            case "ETC1":
                blockLen = 8;
                break;
            case "DXT5":
            case "PVRTC4":
                blockLen = 16;
                break;
        }

        int i = 0;
        int counter = 1;
        // Encoding starts at byte 16, because the first 16 bytes are the header, which is copied
        // unchanged below.
        int n = 16;

        for (; n < data.length; ) {
            // Block n is compared with the next block only while both fit with at least one byte
            // to spare; once they don't, the remaining blocks go to the tail loop.
            boolean doBlock = n + (blockLen * 2) < data.length;

            if (doBlock) {
                byte[] left = new byte[blockLen];
                byte[] right = new byte[blockLen];

                for (int u = 0; u < blockLen; u++) {
                    left[u] = data[n + u];
                }

                for (int u = 0; u < blockLen; u++) {
                    right[u] = data[n + u + blockLen];
                }

                // counter counts how many blocks in a row equal the block at n.
                if (Arrays.equals(left, right)) {
                    // The count is a single byte, so at 255 the run is written out and counting
                    // starts over.
                    if (counter >= 255) {
                        compressed[i] = (byte) 1;
                        i++;
                        compressed[i] = (byte) counter;
                        i++;

                        for (int u = 0; u < blockLen; u++) {
                            compressed[i + u] = left[u];
                        }

                        i += blockLen;

                        counter = 0;

                        // the same position is checked again so the next run starts counting here
                        continue;
                    } else {
                        counter++;
                    }
                } else {
                    // A run is written when its last block differs from the next one, so left
                    // holds the repeated content. Example: with 4-byte blocks A A A B, this point
                    // is reached at the third A with counter 3; it emits 1, 3, A (six bytes) and
                    // moves on to B.
                    if (counter > 1) {
                        compressed[i] = (byte) 1;
                        i++;
                        compressed[i] = (byte) counter;
                        i++;

                        for (int u = 0; u < blockLen; u++) {
                            compressed[i + u] = left[u];
                        }

                        i += blockLen;

                        n += blockLen;

                        counter = 1;

                        continue;
                    } else {
                        if ((left[0] & 0xFF) == 1) {
                            compressed[i] = (byte) 1;
                            i++;
                            compressed[i] = (byte) 1;
                            i++;
                        }

                        for (int u = 0; u < blockLen; u++) {
                            compressed[i + u] = left[u];
                        }

                        i += blockLen;
                    }
                }

                n += blockLen;
            } else {
                break;
            }
        }

        // The blocks left after the loop: the open run ends at block n, then the rest one by one.
        // A last partial block is padded with zeros; the decoder stops at the unpacked size.
        for (; n < data.length; n += blockLen, counter = 1) {
            if (counter > 1 || (data[n] & 0xFF) == 1) {
                compressed[i++] = (byte) 1;
                compressed[i++] = (byte) counter;
            }
            for (int u = 0; u < blockLen && n + u < data.length; u++) {
                compressed[i + u] = data[n + u];
            }
            i += blockLen;
        }

        // The result is the original 16-byte header followed by the packed bytes.
        int startIndex = 16;
        byte[] compressed2 = new byte[i + startIndex];

        for (int u = 0; u < startIndex; u++) {
            compressed2[u] = data[u];
        }

        compressed2[12] = (byte) 1;

        for (int u = 0; u < i; u++) {
            compressed2[u + startIndex] = compressed[u];
        }

        // Bytes 8 to 11 receive, little-endian, the result length minus 12. Example: 100 packed
        // bytes give a 116-byte result and the value 104.
        int sizeForHeader = compressed2.length - 12;

        byte[] compressLenBuf = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(sizeForHeader).array();

        compressed2[8] = compressLenBuf[0];
        compressed2[9] = compressLenBuf[1];
        compressed2[10] = compressLenBuf[2];
        compressed2[11] = compressLenBuf[3];

        return compressed2;
    }
}
