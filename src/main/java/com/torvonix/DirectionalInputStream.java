/*
 * Reads the data after a 44-byte header, either front to back or back to front, through a
 * 32000-byte window. Forward reads copy the window as it is. Reverse reads start at the file end
 * and hand out 2-byte pairs last first, keeping the byte order inside each pair, so 16-bit samples
 * come out in reverse order. position is the next file offset, bufferEnd the far edge of the
 * window, and bufferPos the window index that matches position. Each clamp method returns -1 when
 * the window lacks the request, and that triggers a refill.
 */
package com.torvonix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class DirectionalInputStream extends InputStream {
    private RandomAccessFile file;
    private boolean reverse;
    private long position;
    private long fileLength;
    private long bufferEnd;
    private int bufferPos;
    private byte[] buffer;

    /**
     * Offset where data starts; forward reads skip to it and reverse reads stop at it.
     */
    static int headerSize = 44;

    public DirectionalInputStream(File f, boolean reverse) throws FileNotFoundException {
        file = new RandomAccessFile(f, "r");
        this.reverse = reverse;

        buffer = new byte[32000];

        try
        {
            fileLength = file.length();

            if (this.reverse) {
                // Reverse reading begins at the file end; resetBuffer then sets bufferEnd to the
                // file length, so the first read finds the window empty and refills.
                position = fileLength;

            } else {
                // Forward reading skips the header; bufferEnd then equals position, so the first
                // read also refills.
                file.seek(headerSize);
                position = headerSize;
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        resetBuffer();
    }

    // Ensures that `count` is not too large to read
    private int clampReverse(int count) {
        // Keeps the read out of the header; when position equals headerSize, count becomes 0.
        if (position - count < headerSize) {
            count = (int) (position - headerSize);
        }
        long start = position - count;
        // A reverse window spans bufferEnd up to the position it was read from; a start below
        // bufferEnd lies outside it.
        if (start < bufferEnd) {
            return -1;
        }
        return count;
    }

    private void resetBuffer() {
        bufferEnd = position;
        bufferPos = 0;
    }

    /** returns number of bytes read into buffer */
    private int fillReverseBuffer() throws IOException {
        // Loads up to a window ending at position, never starting inside the header: at position
        // 20044 the seek goes to 44, 20000 bytes are read, bufferEnd becomes 44 and bufferPos
        // 20000.
        long seekPos = position - buffer.length;
        if (seekPos < headerSize) {
            seekPos = headerSize;
        }

        file.seek(seekPos);
        int bufferSize = (int) (position - seekPos);
        int numBytesRead = 0;

        if (bufferSize > 0) {
            numBytesRead = file.read(buffer, 0, bufferSize);
            bufferEnd = position - numBytesRead;
            bufferPos = numBytesRead;
        }

        return numBytesRead;
    }

    // Ensures that `count` is not too large to read
    private int clampForward(int count) {
        // Clamps the read to the end of file. Returns -1 when the window lacks the bytes or the
        // end of file is reached.
        if (position + count > fileLength) {
            count = (int) (fileLength - position);
        }
        long start = position;
        if (start + count > bufferEnd || position >= fileLength) {
            return -1;
        }
        return count;
    }

    private void fillForwardBuffer() throws IOException {
        // Loads the next window starting at position; bufferEnd becomes the file offset just past
        // the loaded bytes.
        file.seek(position);
        int numBytesRead = file.read(buffer, 0, buffer.length);
        bufferEnd = position + numBytesRead;
        bufferPos = 0;
    }

    public int readReverse(byte[] b, int index, int count) throws IOException {
        int numBytesRead = -1;
        int bytesToRead = clampReverse(count);

        if (bytesToRead <= 0) {
            // A refill that reads nothing means position has reached the header, so the stream
            // ends.
            if (fillReverseBuffer() == 0) {
                return -1;
            }

            bytesToRead = clampReverse(count);
        }

        if (bytesToRead >= 0) {
            // Copies whole 2-byte pairs, moving bufferPos and position back by 2 for each pair.
            int numPairs = bytesToRead / 2;

            for (int i = 0; i < numPairs; i++) {
                int pos = i * 2;

                b[index + pos] = buffer[bufferPos - 2];
                b[index + pos + 1] = buffer[bufferPos-1];

                bufferPos -= 2;
                position -= 2;
            }

            numBytesRead = bytesToRead;
        }

        return numBytesRead;
    }


    public int readForward(byte[] b, int index, int count) throws IOException {
        int bytesToRead = clampForward(count);

        if (bytesToRead == -1) {
            fillForwardBuffer();

            // At the end of file the refill reads nothing, which ends the stream.
            if (bufferEnd <= position) {
                return -1;
            }

            bytesToRead = clampForward(count);
        }

        if (bytesToRead >= 0) {
            WavUtils.copyBytes(buffer, bufferPos, b, index, bytesToRead);
            bufferPos += bytesToRead;
            position += bytesToRead;
        }

        return bytesToRead;
    }

    @Override
    public void close() throws IOException {
        file.close();
    }

    @Override
    public boolean markSupported() {
        return false;
    }


    @Override
    public int read() {
        // Single-byte and whole-array reads are rejected; only the three-argument read works.
        throw new UnsupportedOperationException("DirectionalInputStream::read()");
    }

    @Override
    public int read(byte[] b) {
        throw new UnsupportedOperationException("DirectionalInputStream::read(byte[] b) ");
    }

    @Override
    public int read(byte[] b, int index, int count) throws IOException {
        // Dispatches on the direction fixed at construction.
        return reverse ? readReverse(b, index, count) : readForward(b, index, count);
    }

    @Override
    public void reset() {
        throw new UnsupportedOperationException("DirectionalInputStream::reset()");
    }
}
