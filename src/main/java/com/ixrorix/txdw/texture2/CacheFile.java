package com.ixrorix.txdw.texture2;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.ixrorix.txdw.texture.ByteOffset;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A .toc index: the .dat length, then one offset into the .dat per txt line, all 4-byte
 * little-endian; an alias line's slot is FF FF FF FF. Changes stay in memory until flush.
 */
public class CacheFile {
    private final Uri uri;
    private final Context context;
    private final ArrayList<ByteOffset> offsets = new ArrayList<>();
    private int dataLength = 0;

    /**
     * A .toc that cannot be read is logged and gives the slots read so far.
     */
    public CacheFile(Uri toc, Context context) {
        uri = toc;
        this.context = context;
        try {
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(toc, "r");
            FileInputStream stream = new FileInputStream(pfd.getFileDescriptor());
            FileChannel channel = stream.getChannel();
            ByteBuffer buffer = ByteBuffer.allocate((int) channel.size()).order(ByteOrder.LITTLE_ENDIAN);
            channel.read(buffer);
            channel.close();
            stream.close();
            pfd.close();
            buffer.flip();
            dataLength = buffer.getInt();
            while (buffer.remaining() >= 4) {
                byte[] slot = new byte[4];
                buffer.get(slot);
                offsets.add(new ByteOffset(slot));
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    private boolean isAlias(int position) {
        return (offsets.get(position).getBytes()[3] & 0xFF) == 255;
    }

    public ArrayList<ByteOffset> getOffsets() {
        return offsets;
    }

    /**
     * One size per slot: a texture runs to the next texture's offset, the last one to the end of
     * the .dat; an alias has size 0.
     */
    public ArrayList<Integer> getSizes() {
        Integer[] sizes = new Integer[offsets.size()];
        int end = dataLength;
        for (int i = offsets.size() - 1; i >= 0; i--) {
            if (isAlias(i)) {
                sizes[i] = 0;
            } else {
                sizes[i] = end - offsets.get(i).getValue();
                end = offsets.get(i).getValue();
            }
        }
        return new ArrayList<>(Arrays.asList(sizes));
    }

    /**
     * Drops the texture slot at this position after its bytes were cut from the .dat, so the
     * textures after it move down by its size.
     */
    public void removeTexture(int position) {
        int size = getSizes().get(position);
        offsets.remove(position);
        for (int i = position; i < offsets.size(); i++) {
            offsets.get(i).subtractOffset(size);
        }
        dataLength -= size;
    }

    public void removeAlias(int position) {
        offsets.remove(position);
    }

    /**
     * Adds an alias slot at the end.
     */
    public void addAlias() {
        offsets.add(new ByteOffset(new byte[]{(byte) 255, (byte) 255, (byte) 255, (byte) 255}));
    }

    /**
     * Adds a slot for a texture of this many bytes appended to the .dat.
     */
    public void addTexture(int length) {
        offsets.add(new ByteOffset(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(dataLength).array()));
        dataLength += length;
    }

    /**
     * The offset of the last slot.
     */
    public int getLastOffset() {
        return offsets.get(offsets.size() - 1).getValue();
    }

    /**
     * The size of the last slot.
     */
    public int getLastSize() {
        return getSizes().get(offsets.size() - 1);
    }

    /**
     * Writes the index over the .toc; a failed write throws an unchecked exception.
     */
    public void flush() {
        ByteBuffer buffer = ByteBuffer.allocate(4 + offsets.size() * 4).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(dataLength);
        for (ByteOffset offset : offsets) {
            buffer.put(offset.getBytes());
        }
        buffer.flip();
        try {
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "rw");
            FileOutputStream stream = new FileOutputStream(pfd.getFileDescriptor());
            FileChannel channel = stream.getChannel();
            channel.truncate(0);
            channel.write(buffer, 0);
            channel.close();
            stream.close();
            pfd.close();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }
}
