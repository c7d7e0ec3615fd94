package com.ixrorix.txdw;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** Writes small texture cache files for tests. */
public final class CacheFixture {
    public static final int VC = 1;
    public static final int SA = 2;

    private CacheFixture() {
    }

    /** The 16-bit name hash CacheRepository compares with header bytes 0-1. */
    public static int hashName(String name) {
        int hash = 0;
        for (byte b : name.getBytes(StandardCharsets.UTF_8)) hash += b + (hash << 5);
        hash += hash >> 5;
        return hash & 0xFFFF;
    }

    /** One .dat/.tmb entry for game VC or SA: its header (8 or 16 bytes) then bodyLength bytes of fill. */
    public static byte[] entry(String name, int game, int bodyLength, int fill) {
        int header = game == SA ? 16 : 8;
        ByteBuffer b = ByteBuffer.allocate(header + bodyLength).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) hashName(name)).putShort((short) 0).putShort((short) 1).putShort((short) bodyLength);
        if (game == SA) b.putInt(header + bodyLength - 12).putInt(0);
        while (b.hasRemaining()) b.put((byte) fill);
        return b.array();
    }

    /** A .toc: the .dat length, then one offset per txt line (-1 for an alias, FF FF FF FF). */
    public static byte[] toc(int dataLength, int... offsets) {
        ByteBuffer b = ByteBuffer.allocate(4 + 4 * offsets.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(dataLength);
        for (int offset : offsets) b.putInt(offset);
        return b.array();
    }

    /** Joins byte arrays. */
    public static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /** Writes dir/name with the joined parts and returns the file. */
    public static File write(File dir, String name, byte[]... parts) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(join(parts));
        }
        return file;
    }

    /** Writes dir/name as text lines and returns the file. */
    public static File writeLines(File dir, String name, String... lines) throws IOException {
        return write(dir, name, (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
