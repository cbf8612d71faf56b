package com.teltetix.mp4.box;

import java.nio.ByteBuffer;

/**
 * An MP4 full box: written whole as a 4-byte size, the 4-byte type and the body. The body starts
 * with the version byte and 3 flag bytes; subclasses write the rest after them and add its length
 * to getBodySize.
 */
public class FullBox {

    private final int type;
    private final char version;
    private final int flags;

    protected FullBox(int type, char version, int flags) {
        this.type = type;
        this.version = version;
        this.flags = flags;
    }

    /**
     * Packs a four-letter box type such as "iods" into an int, first letter in the high byte.
     */
    protected static int FourCharCode(String code) {
        return (code.charAt(0) << 24) | (code.charAt(1) << 16) | (code.charAt(2) << 8) | code.charAt(3);
    }

    /**
     * Writes the whole box big-endian at the buffer's position: 8 + getBodySize() bytes.
     */
    public void write(ByteBuffer buffer) {
        buffer.putInt(8 + getBodySize());
        buffer.putInt(type);
        writeBody(buffer);
    }

    protected void writeBody(ByteBuffer buffer) {
        buffer.putInt(((version & 0xff) << 24) | (flags & 0xffffff));
    }

    protected int getBodySize() {
        // version (1 byte) + flags (3 bytes)
        return 4;
    }
}
