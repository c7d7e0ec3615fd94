/*
 * Rebuilds texture data files in two steps. First, rebuildTextureFile or compactTextureFile copies
 * the data of every unmarked Texture descriptor, in descriptor order, from the data file into a
 * sibling file named with a .temp suffix. Then applyRebuild or applyCompaction deletes and renames
 * files to put the result in place. rebuildTextureFile also writes a .temp offset table beside the
 * table file: a 4-byte little-endian data length, then one 4-byte row per unmarked Texture or
 * Alias descriptor. Both copy methods remove each matched entry from the caller's list, and
 * deleteTempFiles clears leftover .temp files from a directory.
 */
package com.ixrorix.txdw.store;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.ixrorix.txdw.file.FilePair;
import com.ixrorix.txdw.file.PatchFiles;
import com.ixrorix.txdw.file.TextureEntry;
import com.ixrorix.txdw.file.TextureHeader;
import com.ixrorix.txdw.texture.ByteOffset;
import com.ixrorix.txdw.texture.TextureDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public final class IORepository {

    /**
     * Linear search by name hash. When keys repeat, the first match wins. Without a match it throws,
     * rather than let another texture's data stand in.
     */
    private static int indexOfTexture(List<TextureEntry> entries, int nameHash) throws IOException {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getId() == nameHash) {
                return i;
            }
        }
        throw new IOException("No texture data for name hash " + nameHash);
    }

    /**
     * Files are opened through the content resolver with Uri.fromFile in rw mode. The returned
     * PatchFiles holds the data file, its copy, the table file and its copy, in that constructor
     * order.
     */
    public static PatchFiles rebuildTextureFile(String path, String prefPath, List<TextureDescriptor> tDescriptors, List<TextureEntry> textures, Context context) throws IOException {

        // imageSize only sums the copied sizes for the log. currentSize is the write position in
        // the copy, and so the offset stored for the next texture.
        int imageSize = 0, currentSize = 0;
        File dat = new File(path);
        File datTemp = new File(dat.getParentFile(), dat.getName() + ".temp");
        // Any stale copy is deleted and recreated empty, so writing starts at length zero and the
        // stored offsets match the copy's bytes.
        if (datTemp.exists()) {
            datTemp.delete();
        }
        datTemp.createNewFile();
        ParcelFileDescriptor datPfd = context.getContentResolver().
                openFileDescriptor(Uri.fromFile(dat), "rw");
        FileDescriptor datFD = datPfd.getFileDescriptor();
        FileInputStream datStream = new FileInputStream(datFD);
        FileChannel datChannel = datStream.getChannel();

        ParcelFileDescriptor datTempPfd = context.getContentResolver().
                openFileDescriptor(Uri.fromFile(datTemp), "rw");
        FileDescriptor datTempFD = datTempPfd.getFileDescriptor();
        FileOutputStream datTempStream = new FileOutputStream(datTempFD);
        // Holds one 4-byte row per table entry, in descriptor order: the offset of a copied
        // texture, or four 0xFF bytes for an Alias. Marked textures and other types get no row.
        List<ByteOffset> chunks = new ArrayList<>();

        Log.e("TXD Tool - IORepository", "start io");

        try {
        for (TextureDescriptor descriptor : tDescriptors) {
            if (descriptor.getType().equals("Texture") && !descriptor.isMarked()) {
                // The matched entry is removed from textures, so a later descriptor with the same
                // name hash finds the next entry.
                int index = indexOfTexture(textures, descriptor.getNameHash());
                int startPos = textures.get(index).getOffset();
                int size = textures.get(index).getSize();
                int endPos = startPos + size;
                // Removing the entry also changes the list the caller passed in.
                textures.remove(index);
                imageSize += size;
                // Example: sizes 100 then 50 give stored offsets 0 and 100, and currentSize ends
                // at 150.
                chunks.add(new ByteOffset(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(currentSize).array()));
                currentSize += size;
                // copy the texture data in chunks of at most 10 MiB
                while (startPos < endPos) {
                    // Example: a 25 MiB texture is copied as 10, 10 and 5 MiB. When exactly 10 MiB
                    // remain, the sum equals endPos, so the full-size branch runs once more and
                    // the loop ends.
                    if (startPos + 10 * 1024 * 1024 > endPos) {
                        int len = endPos - startPos;
                        ByteBuffer data = ByteBuffer.allocate(len);
                        datChannel.position(startPos);
                        datChannel.read(data);
                        datTempStream.write(data.array());
                    } else {
                        ByteBuffer data = ByteBuffer.allocate(10 * 1024 * 1024);
                        datChannel.position(startPos);
                        datChannel.read(data);
                        datTempStream.write(data.array());
                    }
                    // The step is always a full chunk, even after the short tail, which pushes
                    // startPos past endPos and ends the loop.
                    startPos += 10 * 1024 * 1024;
                }
            } else if (descriptor.getType().equals("Alias")) {
                // TexturesRepository.isActiveEntry treats an offset whose top byte is 0xFF as a
                // placeholder, so readOffsets skips these rows.
                byte[] emptyChunk = new byte[4];
                for (int i = 0; i < 4; i++) {
                    emptyChunk[i] = (byte) 255;
                }
                chunks.add(new ByteOffset(emptyChunk));
            }
        }

        Log.e("TXD Tool - IORepository", String.valueOf(imageSize));
        Log.e("TXD Tool - IORepository", "finish io");
        } finally {
            datTempStream.close();
            datTempPfd.close();
            datChannel.close();
            datStream.close();
            datPfd.close();
        }

        File pref = new File(prefPath);
        File prefTemp = new File(pref.getParentFile(), pref.getName() + ".temp");
        if (prefTemp.exists()) {
            prefTemp.delete();
        }
        prefTemp.createNewFile();
        // The copy's final length leads the table, and readOffsets takes it as the end of the last
        // texture when it derives sizes.
        byte[] imageSizeArray = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) datTemp.length()).array();
        List<Byte> buffer = new ArrayList<>();
        // Example: two copied textures and one alias give 4 + 3 × 4 = 16 bytes.
        for (int i = 0; i < 4; i++) {
            buffer.add(imageSizeArray[i]);
        }
        for (ByteOffset b : chunks) {
            byte[] chunk = b.getBytes();
            for (int i = 0; i < 4; i++) {
                buffer.add(chunk[i]);
            }
        }
        byte[] array = new byte[buffer.size()];
        for (int i = 0; i < buffer.size(); i++) {
            array[i] = buffer.get(i);
        }
        ParcelFileDescriptor prefTempPfd = context.getContentResolver().
                openFileDescriptor(Uri.fromFile(prefTemp), "rw");
        FileDescriptor prefTempFD = prefTempPfd.getFileDescriptor();
        FileOutputStream prefTempStream = new FileOutputStream(prefTempFD);
        try {
            prefTempStream.write(array);
        } finally {
            prefTempStream.close();
            prefTempPfd.close();
        }
        return new PatchFiles(dat, datTemp, pref, prefTemp);
    }

    /**
     * Does the same copy as rebuildTextureFile, but finds the data through thumbnail headers and
     * writes no table. The stale copy is recreated empty for the same reason.
     */
    public static FilePair compactTextureFile(String path, List<TextureDescriptor> tDescriptors, List<TextureHeader> headers, Context context) throws IOException {

        File dat = new File(path);
        File datTemp = new File(dat.getParentFile(), dat.getName() + ".temp");
        if (datTemp.exists()) {
            datTemp.delete();
        }
        datTemp.createNewFile();
        ParcelFileDescriptor datPfd = context.getContentResolver().
                openFileDescriptor(Uri.fromFile(dat), "rw");
        FileDescriptor datFD = datPfd.getFileDescriptor();
        FileInputStream datStream = new FileInputStream(datFD);
        FileChannel datChannel = datStream.getChannel();

        ParcelFileDescriptor datTempPfd = context.getContentResolver().
                openFileDescriptor(Uri.fromFile(datTemp), "rw");
        FileDescriptor datTempFD = datTempPfd.getFileDescriptor();
        FileOutputStream datTempStream = new FileOutputStream(datTempFD);

        try {
        for (TextureDescriptor descriptor : tDescriptors) {
            if (descriptor.getType().equals("Texture") && !descriptor.isMarked()) {
                int index = indexOfEntry(headers, descriptor.getNameHash());
                int startPos = headers.get(index).getOffset();
                int endPos = startPos + headers.get(index).getSize();
                // As with the texture list, the matched header leaves the caller's list, so a
                // repeated name hash finds the next header.
                headers.remove(index);
                // copy the texture data in chunks of at most 10 MiB
                while (startPos < endPos) {
                    if (startPos + 10 * 1024 * 1024 > endPos) {
                        int len = endPos - startPos;
                        ByteBuffer data = ByteBuffer.allocate(len);
                        datChannel.position(startPos);
                        datChannel.read(data);
                        datTempStream.write(data.array());
                    } else {
                        ByteBuffer data = ByteBuffer.allocate(10 * 1024 * 1024);
                        datChannel.position(startPos);
                        datChannel.read(data);
                        datTempStream.write(data.array());
                    }
                    startPos += 10 * 1024 * 1024;
                }
            }
        }
        } finally {
            datTempStream.close();
            datTempPfd.close();
            datChannel.close();
            datStream.close();
            datPfd.close();
        }
        return new FilePair(dat, datTemp);
    }

    /**
     * Uses the same first-match linear search as indexOfTexture, over thumbnail headers, and
     * throws when nothing matches.
     */
    private static int indexOfEntry(List<TextureHeader> headers, int nameHash) throws IOException {
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).getId() == nameHash) {
                return i;
            }
        }
        throw new IOException("No thumbnail for name hash " + nameHash);
    }

    /**
     * Call this after rebuildTextureFile. For each pair, the first file is deleted and the second
     * is renamed, in its own directory, to the name PatchFiles gives. Errors that throw are logged
     * and swallowed, so callers get no error.
     */
    public static void applyRebuild(PatchFiles pack) {
        try {
            pack.getBase().delete();
            pack.getBackup().renameTo(new File(pack.getBackup().getParent(), pack.getBaseName()));
            pack.getTemp().delete();
            pack.getResult().renameTo(new File(pack.getResult().getParent(), pack.getTempName()));
        } catch (Exception ex) {
            Log.e("TXD Tool - IORepository", "Exception while apply changes");
        }
    }

    /**
     * Deletes the source and renames the backup, in its own directory, to the name FilePair gives.
     * Thrown errors are only logged.
     */
    public static void applyCompaction(FilePair pair) {
        try {
            pair.getSource().delete();
            pair.getBackup().renameTo(new File(pair.getBackup().getParent(), pair.getName()));
        } catch (Exception ex) {
            Log.e("TXD Tool - IORepository", "Exception while apply changes");
        }
    }

    public static void deleteTempFiles(String path) {
        try {
            File dir = new File(path);
            // listFiles returns null when the path is not a readable directory, and the resulting
            // NullPointerException lands in the catch and is logged.
            for (final File file : dir.listFiles()) {
                if (file.getName().endsWith(".temp")) {
                    file.delete();
                }
            }
        } catch (Exception ex) {
            Log.e("TXD Tool - IORepository", "Failed to clean after rebuild");
        }
    }
}
