/*
 * Wraps a 4-byte little-endian integer, which getValue reads and subtractOffset lowers in place by
 * storing a newly allocated array. The constructor and getBytes share the caller's array without
 * copying.
 */
package com.ixrorix.txdw.texture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteOffset {
    private byte[] bytes;

    public ByteOffset(byte[] b) {
        bytes=b;
    }

    public void subtractOffset (int value) {
            int j;
            // Values whose highest byte is 0xFF are left unchanged; otherwise, for example, bytes
            // 10 00 00 00 (16) minus 4 become 0C 00 00 00 (12).
            if ((getBytes()[3] & 0xFF) != 255) {
                j = (ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt()) - value;
                bytes = ByteBuffer.allocate(4).
                        order(ByteOrder.LITTLE_ENDIAN).putInt(j).array();
            }
    }


    public byte[] getBytes() {
        return bytes;
    }

    public int getValue() {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

}
