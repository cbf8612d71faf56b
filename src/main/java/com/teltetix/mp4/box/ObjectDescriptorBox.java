/*
 * Writes an "iods" full box with version 0 and zero flags. Its body is the full-box header
 * followed by a fixed nine-byte payload.
 */
package com.teltetix.mp4.box;

import java.nio.ByteBuffer;

public class ObjectDescriptorBox extends FullBox {

    public ObjectDescriptorBox() {
        super(FourCharCode("iods"), '\0',0x000000);
    }

    @Override
    protected void writeBody(ByteBuffer buffer) {
        super.writeBody(buffer);
        buffer.put((byte)0x10);
        buffer.put((byte)7);
        buffer.putShort((short)0x004f);
        buffer.put((byte)0xff);
        buffer.put((byte)0xff);
        buffer.put((byte)0xff);
        buffer.put((byte)0x15);
        buffer.put((byte)0xff);
    }

    @Override
    protected int getBodySize() {
        // The nine is the number of bytes put in writeBody (1+1+2+1+1+1+1+1), so the declared size
        // matches what is written only while both stay in step.
        return super.getBodySize()+9;
    }
}
