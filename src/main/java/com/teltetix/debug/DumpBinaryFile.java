/*
 * Writes length-prefixed binary records to a file for debugging. The constructor opens the file,
 * and each writeToFile call appends one record: a 4-byte little-endian element count, then the
 * elements, until close releases the stream. Byte arrays are written raw, while int and short
 * arrays are written big-endian, element by element.
 */
package com.teltetix.debug;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DumpBinaryFile {

    private FileOutputStream fileout;
    /**
     * Shared by every write for the count prefix, which is why each call clears it and sets its
     * byte order again.
     */
    private ByteBuffer lengthBuffer = ByteBuffer.allocate(4);

    public DumpBinaryFile(String filePath) throws FileNotFoundException {
        fileout = new FileOutputStream(filePath);
    }

    public void writeToFile(int count, byte input[]) throws IOException{
        // When fileout is null the call writes nothing and does not fail.
        if(fileout != null) {
            lengthBuffer.order(ByteOrder.LITTLE_ENDIAN);
            lengthBuffer.clear();
            lengthBuffer.putInt(count);
            fileout.write(lengthBuffer.array());
            fileout.write(input, 0, count);
        }
    }

    public void close() throws IOException{
        if(fileout == null)
            throw new IllegalStateException("no file out defined!");
        fileout.close();
    }

    public void writeToFile(int count, int input[]) throws IOException{
        if (fileout != null) {
            lengthBuffer.order(ByteOrder.LITTLE_ENDIAN);
            lengthBuffer.clear();
            lengthBuffer.putInt(count);
            fileout.write(lengthBuffer.array());
            lengthBuffer.order(ByteOrder.BIG_ENDIAN);
            // A new ByteBuffer is big-endian, so count 2 with {1, 256} gives the record 02 00 00
            // 00, 00 00 00 01, 00 00 01 00.
            ByteBuffer outbb = ByteBuffer.allocate(count * 4);
            for (int i=0; i<count; i++)
                outbb.putInt(input[i]);
            fileout.write(outbb.array());
        }
    }

    public void writeToFile(int count, short input[]) throws IOException{
        if (fileout != null) {
            lengthBuffer.order(ByteOrder.LITTLE_ENDIAN);
            lengthBuffer.clear();
            lengthBuffer.putInt(count);
            fileout.write(lengthBuffer.array());
            lengthBuffer.order(ByteOrder.BIG_ENDIAN);
            ByteBuffer outbb = ByteBuffer.allocate(count * 2);
            for (int i=0; i<count; i++)
                outbb.putShort(input[i]);
            fileout.write(outbb.array());
        }
    }

    public void writeToFile(byte[] audioData) throws IOException {
        writeToFile(audioData.length, audioData);
    }

}
