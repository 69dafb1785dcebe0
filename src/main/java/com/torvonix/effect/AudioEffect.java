package com.torvonix.effect;

/**
 * Base class for audio effect processors. Sub-classes initialize themselves for a given buffer
 * size in prepare().
 */
public abstract class AudioEffect {
    /**
     * Prepare the effect for a given buffer size.
     *
     * @param nBufferSize The maximum number of samples passed to a single process call.
     */
    public void prepare(int nBufferSize) {
    }

    /**
     * Processes a portion of audio in place.
     *
     * @param pBuffer The input/output float buffer.
     * @param offset  Offset index of the first sample to be processed.
     * @param nValues The number of samples to process.
     */
    public abstract void process(float[] pBuffer, int offset, int nValues);

    /**
     * Called to flush the processor of any calculated values.
     */
    public void flush() {
    }

    /**
     * Resets the effect's state for playback from the given position.
     *
     * @param nOffset The position to seek to.
     */
    public void seek(int nOffset) {
    }
}
