/*
 * Opens one read-write descriptor for a Uri with separate input and output channels on it. Both
 * use the position field, not their own channel positions. seek sets that field; read and write
 * pass it to positional channel calls and move it on by the byte count. close releases both
 * channels and the descriptor.
 */
package com.ixrorix.txdw.texture2;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * A file opened for reading and writing at a position set by seek; each read or write moves the
 * position past the bytes it handled.
 */
public class SeekableFileAccess {
    private final ParcelFileDescriptor pfd;
    private final FileChannel input;
    private final FileChannel output;
    private long position = 0;

    public SeekableFileAccess(Uri uri, Context context) throws IOException {
        pfd = context.getContentResolver().openFileDescriptor(uri, "rw");
        input = new FileInputStream(pfd.getFileDescriptor()).getChannel();
        output = new FileOutputStream(pfd.getFileDescriptor()).getChannel();
    }

    public void seek(int position) {
        this.position = position;
    }

    public int read(ByteBuffer buffer) throws IOException {
        int count = input.read(buffer, position);
        // At end of file the channel returns -1, so the position moves only on a positive count.
        if (count > 0) {
            position += count;
        }
        return count;
    }

    public int write(ByteBuffer buffer) throws IOException {
        int count = output.write(buffer, position);
        position += count;
        return count;
    }

    public void truncate(int size) throws IOException {
        // The position field is left as it is.
        output.truncate(size);
    }

    public void close() throws IOException {
        input.close();
        output.close();
        pfd.close();
    }
}
