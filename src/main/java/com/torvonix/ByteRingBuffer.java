/*
 * Circular byte queue that sits between a writing side and a reading side. write copies bytes in
 * at writePos, splitting the copy at the array end, and blocks in 10 ms waits while room is short
 * unless the buffer may grow. The reader takes no copy: it asks getReadableCounts for the tail and
 * front run lengths, reads those runs straight from getBuffer starting at getReadPosition, then
 * calls consume to advance readPos. pending links the two sides. roomLock wakes blocked writers
 * after consume or clear, and dataLock wakes waitForBytes after a write.
 */
package com.torvonix;

public class ByteRingBuffer
{
    /**
     * Backing array; grow replaces it with a new one, so a reference taken earlier from getBuffer
     * no longer sees later writes.
     */
    private byte[] buffer;
    private int writePos, readPos;
    /**
     * Bytes stored but not yet consumed, from 0 up to buffer.length; when readPos equals writePos
     * this tells an empty buffer from a full one.
     */
    private int pending;

    private Object roomLock = new Object();
    private Object dataLock = new Object();

    private boolean growable;

    public ByteRingBuffer(int initialSize, boolean growable)
    {
        this.growable = growable;
        buffer = new byte[WavUtils.alignUp(initialSize, 4)];
    }

    /**
     * grow current buffer; any pending data is moved over.
     */
    private synchronized void grow(int numBytesToAdd)
    {
        int prevArrayLength = buffer.length;

        // The new length is the larger of 1.5 times the old length and what pending plus incoming
        // bytes need: old length 100, pending 90, adding 20 gives max(150, 110) = 150 before
        // alignment.
        int newArrayLength = WavUtils.alignUp(Math.max((int) (1.5f * prevArrayLength), (pending + numBytesToAdd)), 4);

        DebugLog.logInfo("growing array from " + buffer.length + " to " + newArrayLength);
        byte[] growBuffer = new byte[newArrayLength];

        int copyLimit = buffer.length;

        // Unwrapped data lies between readPos and writePos and is copied to the same indices, so
        // readPos stays valid in the new array.
        if (writePos > readPos) copyLimit = writePos;

        //do memcopy from read pos all the way down
        for (int i = readPos; i < copyLimit; ++i) {
            growBuffer[i] = buffer[i];
        }

        //if data wrapped around, do partial copy of that too
        if (pending > 0 && writePos <= readPos) {
            DebugLog.logInfo("handling wrapping copy case.. currentWritePos = " + writePos + ", currentReadPos = " + readPos);

            int newWritePos = prevArrayLength;

            for (int i = 0; i < writePos; ++i) {
                growBuffer[newWritePos++] = buffer[i];
                if (newWritePos >= growBuffer.length) newWritePos = 0; //wrap around;
            }

            writePos = newWritePos;
            DebugLog.logInfo("wrapping copy case: new currentWritePos = " + writePos);
        }

        buffer = growBuffer;
    }

    public void clear()
    {
        writePos = 0;
        readPos = 0;
        pending = 0;

        // Wakes writers blocked for room, since clearing frees the whole buffer.
        synchronized (roomLock)
        {
            roomLock.notifyAll();
        }
    }

    public synchronized void consume(int numBytesConsumed)
    {
        int numBytesToConsume = numBytesConsumed;

        if (numBytesToConsume > pending) numBytesToConsume = pending;

        int numFrontBytesConsumed = 0;
        // Splits the step at the array end: with length 16, readPos 12, pending 8 and consuming 6,
        // there are 4 tail bytes and 2 front bytes, ending with readPos 2 and pending 2.
        if (readPos + numBytesToConsume  > buffer.length) {
            numFrontBytesConsumed = readPos + numBytesToConsume  - buffer.length;
            numBytesToConsume -= numFrontBytesConsumed;
        }

        readPos += numBytesToConsume;

        pending -= numBytesToConsume;

        if (numFrontBytesConsumed > 0) {
            readPos = numFrontBytesConsumed;
            pending -= numFrontBytesConsumed;
        }

        synchronized (roomLock)
        {
            roomLock.notifyAll();
        }
    }

    /**
     * wait until at least numBytes are pending or the timeout (in ms) has passed
     */
    public void waitForBytes(int numBytes, long timeout)
    {
        long waitSlept = 0;

        // Polls pending in 5 ms waits and counts 5 ms per pass even when a write wakes it early,
        // so a timeout of 100 gives up after 20 counted passes.
        while (pending < numBytes)
        {
            synchronized (dataLock)
            {
                try {
                    dataLock.wait(5);
                    waitSlept += 5;

                    if (waitSlept >= timeout) break;
                }catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * see how much we can read from the ring buffer
     */
    public synchronized void getReadableCounts(int numBytesToConsume, int[] counts)
    {
        // Same split as consume but readPos does not move: counts[0] is the run starting at
        // readPos and counts[1] the run starting at index 0, so counts needs at least two slots.
        if (numBytesToConsume > pending) numBytesToConsume = pending;

        int numFrontBytesConsumed = 0;
        if (readPos + numBytesToConsume  > buffer.length) {
            numFrontBytesConsumed = readPos + numBytesToConsume  - buffer.length;
            numBytesToConsume -= numFrontBytesConsumed;
        }

        counts[0] = numBytesToConsume;
        counts[1] = numFrontBytesConsumed;
    }

    public void write(byte[] data, int offset, int length)
    {
        // A growable buffer is enlarged first when free room (buffer.length minus pending) is
        // smaller than length.
        if (growable && pending > buffer.length - length)
        {
            DebugLog.logInfo("resize numPendingBytes=%s, buffer.length = %s, numBytesToWrite = %s", pending, buffer.length, length);
            grow(length);
        }

        // Otherwise waits until consume or clear frees enough room; for a fixed buffer, length
        // must be at most buffer.length.
        while (pending > buffer.length - length)
        {
            synchronized (roomLock)
            {
                try
                {
                    roomLock.wait(10);
                } catch (InterruptedException ex)
                {
                    // The write is dropped and the interrupt kept for the caller to see.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        int numLastBytesToCopy = 0;

        int numBytesToWrite = length;

        //check, if numBytesToWrite is too large, we need to consider the overlap
        if (writePos + numBytesToWrite  > buffer.length) {
            numLastBytesToCopy = writePos + numBytesToWrite  - buffer.length;
            numBytesToWrite -= numLastBytesToCopy;
        }

        for (int i = 0; i < numBytesToWrite; i++) {
            buffer[writePos + i] = data[offset + i];
        }

        writePos += numBytesToWrite;
        // consume changes pending on the reading thread, so each update holds the lock.
        synchronized (this)
        {
            pending += numBytesToWrite;
        }

        if (numLastBytesToCopy > 0) {
            for (int i = 0; i < numLastBytesToCopy; i++) {
                buffer[i] = data[offset + numBytesToWrite + i];
            }

            writePos = numLastBytesToCopy;
            synchronized (this)
            {
                pending += numLastBytesToCopy;
            }
        }

        // Wakes a reader waiting in waitForBytes.
        synchronized (dataLock) {
            dataLock.notifyAll();
        }
    }

    public int getReadPosition()
    {
        return readPos;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getPendingBytes() {
        return pending;
    }
}
