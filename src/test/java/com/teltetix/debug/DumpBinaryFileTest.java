/*
 * Writes three records through DumpBinaryFile, then reads the file back to check its layout. Each
 * record is a little-endian int count followed by its elements in big-endian order. In the int and
 * short overloads the first argument limits how many array elements are written, and the prefix
 * holds that element count, not a byte count.
 */
package com.teltetix.debug;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DumpBinaryFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesLengthPrefixedRecordsThatReadBack() throws Exception {
        File file = new File(folder.getRoot(), "dump.bin");
        DumpBinaryFile dump = new DumpBinaryFile(file.getPath());
        dump.writeToFile(new byte[] {1, 2, 3});
        // Count 2 writes only 7 and -1; the 9 stays out of the file.
        dump.writeToFile(2, new int[] {7, -1, 9});
        dump.writeToFile(1, new short[] {0x0102});
        dump.close();

        ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        // 4+3 for the bytes, 4+8 for two ints and 4+2 for one short: 25 bytes in all.
        assertEquals(4 + 3 + 4 + 8 + 4 + 2, in.remaining());
        in.order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(3, in.getInt());
        assertEquals(1, in.get());
        assertEquals(2, in.get());
        assertEquals(3, in.get());
        assertEquals(2, in.getInt());
        in.order(ByteOrder.BIG_ENDIAN);
        assertEquals(7, in.getInt());
        assertEquals(-1, in.getInt());
        in.order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1, in.getInt());
        in.order(ByteOrder.BIG_ENDIAN);
        assertEquals(0x0102, in.getShort());
    }
}
