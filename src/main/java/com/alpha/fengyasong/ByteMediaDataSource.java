/*
 * Serves a whole in-memory byte array to the media framework, XOR-ing each byte with the key byte
 * at the same absolute position as it is read. The key must be at least as long as the data.
 */
package com.alpha.fengyasong;

import android.media.MediaDataSource;

public class ByteMediaDataSource extends MediaDataSource {
    private volatile byte[] dataBuffer;
    private byte[] k_array;

    public ByteMediaDataSource(byte[] dataBuffer, byte[] kArray) {
        this.dataBuffer=dataBuffer;
        this.k_array=kArray;
    }

    @Override
    public int readAt(final long position, final byte[] buffer, final int offset, int size) {
        synchronized (dataBuffer) {
            if (position >= dataBuffer.length) {
                return -1; // -1 indicates EOF
            }
            // Clamps a read that runs past the end: length 1000, position 900 and size 200 give
            // size 100.
            if (position + size > dataBuffer.length) {
                size -= (position + size) - dataBuffer.length;
            }
            System.arraycopy(dataBuffer, (int) position, buffer, offset, size);
            // Restore original data
            for(int i=0;i<size;i++){
                buffer[offset+i]=(byte)((buffer[offset+i])^(k_array[(int)(position+i)]));
            }
            return size;
        }
    }

    @Override
    public long getSize() {
        synchronized (dataBuffer) {
            return dataBuffer.length;
        }
    }

    @Override
    public void close() {
    }
}
