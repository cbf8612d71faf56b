/*
 * Serialises an ObjectDescriptorBox into a new buffer and compares the bytes written with a fixed
 * 21-byte iods box.
 */
package com.teltetix.mp4.box;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ObjectDescriptorBoxTest {

    @Test
    public void writesA21ByteIodsBox() {
        ByteBuffer buffer = ByteBuffer.allocate(64);
        new ObjectDescriptorBox().write(buffer);
        byte[] expected = {0, 0, 0, 21, 'i', 'o', 'd', 's', 0, 0, 0, 0,
                0x10, 7, 0x00, 0x4f, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x15, (byte) 0xff};
        // position marks how far write got, so only written bytes are compared; the first four
        // bytes hold the total length, 21.
        assertArrayEquals(expected, Arrays.copyOf(buffer.array(), buffer.position()));
    }
}
