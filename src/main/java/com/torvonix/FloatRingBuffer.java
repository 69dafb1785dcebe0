/*
 * Circular float queue between a writing side and a reading side. write fills at writePos and read
 * drains from readPos, each splitting its copy at the array end and adjusting pending, the count
 * that links them. Unlike a queue that exposes its array, read copies values out itself. When room
 * is short, a growable buffer is enlarged; otherwise write waits in 10 ms steps on roomLock until
 * read or clear frees room. Every completed write notifies dataLock.
 */
package com.torvonix;

public class FloatRingBuffer
{
    private float[] buffer;
    private int writePos, readPos;
    /**
     * Floats stored but not yet read; tells empty from full when readPos equals writePos.
     */
    private int pending;

    private Object roomLock = new Object();
    private Object dataLock = new Object();

    /**
     * Highest pending value reached after any write.
     */
    private int peak = 0;
    private boolean growable;

    public FloatRingBuffer(int size, boolean growable)
    {
        this.growable = growable;
        buffer = new float[WavUtils.alignUp(size, 4)];
    }

    /**
     * grow current buffer; any pending data is moved over.
     */
    private synchronized void grow(int numFloatsToAdd)
    {
        int prevArrayLength = buffer.length;

        // Example: old length 100, pending 90, adding 20 gives max(150, 110) = 150 before
        // alignment.
        int newArrayLength = WavUtils.alignUp(Math.max((int) (1.5f * prevArrayLength), (pending + numFloatsToAdd)), 4);

        DebugLog.logInfo("growing float array from " + buffer.length + " to " + newArrayLength);
        float[] growBuffer = new float[newArrayLength];

        int copyLimit = buffer.length;

        if (writePos > readPos) copyLimit = writePos;

        //do memcopy from read pos all the way down
        for (int i = readPos; i < copyLimit; ++i) {
            growBuffer[i] = buffer[i];
        }

        //if data wrapped around, do partial copy of that too
        if (pending > 0 && writePos <= readPos) {
            DebugLog.logInfo("handling wrapping float copy case.. currentWritePos = " + writePos + ", currentReadPos = " + readPos);

            int newWritePos = prevArrayLength;

            for (int i = 0; i < writePos; ++i) {
                growBuffer[newWritePos++] = buffer[i];
                if (newWritePos >= growBuffer.length) newWritePos = 0; //wrap around;
            }

            writePos = newWritePos;
            DebugLog.logInfo("wrapping float copy case: new currentWritePos = " + writePos);
        }

        buffer = growBuffer;
    }


    public synchronized int read(float[] floatData, int offset, int numFloatsToRead)
    {
        int numFloatsToConsume = numFloatsToRead;

        // Never reads more than is stored, so the result can be below numFloatsToRead, and 0 when
        // the buffer is empty.
        if (numFloatsToConsume > pending) numFloatsToConsume = pending;

        int numFrontFloatsConsumed = 0;
        // Example: length 8, readPos 6, pending 5, asking for 10 takes 5 floats, 2 from indices 6
        // and 7 and then 3 from the front, leaving readPos 3 and pending 0, and returns 5.
        if (readPos + numFloatsToConsume > buffer.length) {
            numFrontFloatsConsumed = readPos + numFloatsToConsume - buffer.length;
            numFloatsToConsume -= numFrontFloatsConsumed;
        }

        if (numFloatsToConsume > 0)
        {
            WavUtils.copyFloats(buffer, readPos, floatData, offset, numFloatsToConsume);
        }

        readPos += numFloatsToConsume;
        pending -= numFloatsToConsume;

        if (numFrontFloatsConsumed > 0)
        {
            WavUtils.copyFloats(buffer, 0, floatData, offset +  numFloatsToConsume, numFrontFloatsConsumed); //wrap around
            readPos = numFrontFloatsConsumed;
            pending -= numFrontFloatsConsumed;
        }

        // Wakes writers waiting for room.
        synchronized (roomLock)
        {
            roomLock.notifyAll();
        }

        return numFloatsToConsume + numFrontFloatsConsumed;
    }

    public void clear()
    {
        writePos = 0;
        readPos = 0;
        pending = 0;

        synchronized (roomLock)
        {
            roomLock.notifyAll();
        }
    }

    public int getPending()
    {
        return pending;
    }

    public void write(float[] floatData, int offset, int length)
    {
        // A growable buffer is enlarged first when free room (buffer.length minus pending) is
        // below length.
        if (growable && pending > buffer.length - length)
        {
            DebugLog.logInfo("resize numPendingFloats=%s, buffer.length = %s, numFloatsToWrite = %s", pending, buffer.length, length);
            grow(length);
        }

        // Waits until read or clear frees enough room; for a fixed buffer, length must not exceed
        // buffer.length.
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

        int numLastFloatsToCopy = 0;

        int numFloatsToWriteToBuffer = length;

        //check, if numFloatsToWriteToBuffer is too large, we need to consider the overlap
        if (writePos + numFloatsToWriteToBuffer > buffer.length) {
            numLastFloatsToCopy = writePos + numFloatsToWriteToBuffer - buffer.length;
            numFloatsToWriteToBuffer -= numLastFloatsToCopy;
        }

        for (int i = 0; i < numFloatsToWriteToBuffer; i++) {
            buffer[writePos + i] = floatData[offset + i];
        }

        writePos += numFloatsToWriteToBuffer;
        // read changes pending on the reading thread, so each update holds the lock.
        synchronized (this)
        {
            pending += numFloatsToWriteToBuffer;
        }

        if (numLastFloatsToCopy > 0) {
            for (int i = 0; i < numLastFloatsToCopy; i++) {
                buffer[i] = floatData[offset + numFloatsToWriteToBuffer + i];
            }

            writePos = numLastFloatsToCopy;
            synchronized (this)
            {
                pending += numLastFloatsToCopy;
            }
        }

        if (pending > peak) peak = pending;

        // Wakes any thread waiting on dataLock.
        synchronized (dataLock) {
            dataLock.notifyAll();
        }
    }
}
