package com.ixrorix.txdw.texture;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.ixrorix.txdw.texture2.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The texture names a RenderWare DFF holds: the name and mask strings (chunk 0x02) of every
 * texture chunk (0x06) found under the clump (0x10), geometry list (0x1A), geometry (0x0F),
 * material list (0x08) and material (0x07) chunks. Names are read in Windows-1251 up to their
 * terminating zero; empty masks are left out. A name used by several materials is one item that
 * knows all the places it is written, so a rename changes the model everywhere.
 */
public class TxdFile {
    private static final String CHARSET = "Windows-1251";
    private static final List<Integer> CONTAINERS = Arrays.asList(0x10, 0x1A, 0x0F, 0x08, 0x07);
    private static final int TEXTURE = 0x06;
    private static final int STRING = 0x02;

    private final Uri uri;
    private final Context context;
    private final List<TextureItem> items = new ArrayList<>();

    public TxdFile(Uri uri, Context context) {
        this.uri = uri;
        this.context = context;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            byte[] data = out.toByteArray();
            readChunks(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN), 0, data.length, false);
        } catch (Exception ex) {
            Logger.log(ex);
        }
    }

    /**
     * Walks the chunks between start and end (each: type, size, version, then size bytes).
     * Inside a texture chunk it takes the strings; elsewhere it descends into the containers.
     */
    private void readChunks(ByteBuffer data, int start, int end, boolean inTexture) throws Exception {
        int position = start;
        while (position + 12 <= end) {
            int type = data.getInt(position);
            int body = position + 12;
            int bodyEnd = (int) Math.min((long) body + (data.getInt(position + 4) & 0xFFFFFFFFL), end);
            if (inTexture && type == STRING) {
                int length = 0;
                while (body + length < bodyEnd && data.get(body + length) != 0) {
                    length++;
                }
                if (length > 0) {
                    addName(new String(data.array(), body, length, CHARSET), length, body);
                }
            } else if (!inTexture && (type == TEXTURE || CONTAINERS.contains(type))) {
                readChunks(data, body, bodyEnd, type == TEXTURE);
            }
            position = bodyEnd;
        }
    }

    private void addName(String name, int size, int offset) {
        for (TextureItem item : items) {
            if (item.getName().equals(name)) {
                item.offsets.add(offset);
                return;
            }
        }
        TextureItem item = new TextureItem(name, size);
        item.offsets.add(offset);
        items.add(item);
    }

    public List<TextureItem> getItems() {
        return items;
    }

    public void sortItems() {
        Collections.sort(items, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
    }

    public List<String> getNames() {
        List<String> names = new ArrayList<>();
        for (TextureItem item : items) {
            names.add(item.getName());
        }
        return names;
    }

    /**
     * Writes newName, in Windows-1251 and filling exactly the item's getSize() bytes, over every
     * place the item's name is written in the file. index is a position in getItems().
     */
    public void renameItem(int index, String newName) {
        TextureItem item = items.get(index);
        item.setName(newName);
        try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "rw");
             FileOutputStream out = new FileOutputStream(descriptor.getFileDescriptor())) {
            FileChannel channel = out.getChannel();
            byte[] bytes = Arrays.copyOf(newName.getBytes(CHARSET), item.getSize());
            for (int offset : item.offsets) {
                channel.write(ByteBuffer.wrap(bytes), offset);
            }
        } catch (Exception ex) {
            Logger.log(ex);
        }
    }
}
