/*
 * Base for frame-wise spectral processors. setBlockSize derives the per-instance bin parameters
 * from a sample rate that is read once when the class loads and shared by all instances.
 */
package com.torvonix.effect;

import com.torvonix.WavUtils;

public abstract class FrameProcessor
{
    protected static int sampleRate;
    protected int blockSize;
    protected int halfBlock;
    protected float invSampleRate;
    protected float binScale;

    static {
        FrameProcessor.sampleRate = WavUtils.getDefaultSampleRate();
    }

    public FrameProcessor() {
        this.blockSize = 0;
    }

    public abstract void process(final float[] frame, final float[] sideChain, final int offset);

    public void flush() {
    }

    public void setBlockSize(final int blockSize) {
        this.blockSize = blockSize;
        this.invSampleRate = 1.0f / FrameProcessor.sampleRate;
        // Hz per bin, sampleRate / blockSize: 1024 at 44100 Hz gives about 43.07.
        this.binScale = 1.0f / (blockSize * this.invSampleRate);
        this.halfBlock = blockSize / 2;
    }
}
