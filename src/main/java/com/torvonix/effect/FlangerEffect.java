/*
 * Flanges the signal by mixing each input sample with a copy read from a short circular history.
 * The delay of that copy is swept by a sinusoidal LFO between zero and the full depth. prepare
 * allocates the 2048-sample history and calls seek, which clears it and flags that the next
 * process call restarts the LFO. Delayed values are interpolated from four neighbours, and a
 * feedback share of the mix is written back into the history.
 */
package com.torvonix.effect;

import com.torvonix.WavUtils;

public class FlangerEffect extends AudioEffect
{
    float[] buffer;
    int writeIndex;

    /**
     * Period of the LFO in seconds.
     */
    private float rate;
    /**
     * Modulation depth in milliseconds.
     */
    private float depth;
    /**
     * Feedback amount. No feedback if '0'.
     */
    private float feedback;
    /**
     * LFO position, swept between about -0.5 and 0.5; not the same as the offset parameter of
     * process.
     */
    private float offset;
    private float velocity;
    private int bufferSize;
    int bufferMask;
    private int sampleRate;
    private boolean started;

    public FlangerEffect(float fRate, float fDepth, float fFeedback)
    {
        rate = fRate;
        depth = fDepth;
        feedback = fFeedback;
    }

    @Override
    public void flush()
    {
        super.flush();
    }

    @Override
    public void seek(int nOffset)
    {

        super.seek(nOffset);
        writeIndex = 0;

        WavUtils.fillFloat(buffer, 0, buffer.length, 0.0f);

        started = true;
    }

    @Override
    public void process(float[] pBuffer, int offset, int nValues)
    {
        float w, t;
        float sample;
        float delayL, delayH;
        float fraction;
        int localDelay;
        int index;
        int nReadIndex;

        t = 2.0f * (float) Math.PI / (rate * sampleRate);
        // Depth in milliseconds turned into samples: 2 ms at 44100 Hz gives 88.2.
        w = 0.001f * sampleRate * depth;

        if(started)
        {
            this.offset = 0.5f;
            velocity = 0.0f;
            started = false;
        }

        for(index = 0; index < nValues; index++)
        {
            sample = pBuffer[offset + index];
            buffer[writeIndex] = sample;
            // offset + 0.5 runs from 0 to 1, so the delay sweeps from 0 to w samples. w plus the
            // three older taps must stay below 2048, or the masked reads wrap onto newer samples.
            float fDelay = w * (this.offset + 0.5f);
            localDelay = (int) Math.floor(fDelay);
            nReadIndex = writeIndex - localDelay;

            // cubicEase runs from the older sample at t = 0 to the newer one at t = 1, so t is one
            // minus the fraction, which makes the delay fDelay + 1 throughout.
            fraction = (float)(1.0 - (fDelay - Math.floor(fDelay)));

            delayL = WavUtils.cubicEase(fraction,
                    buffer[(nReadIndex - 3) & bufferMask],
                    buffer[(nReadIndex - 2) & bufferMask],
                    buffer[(nReadIndex - 1) & bufferMask],
                    buffer[nReadIndex & bufferMask]);

            delayH = buffer[writeIndex];

            // delayH is the current dry sample, so the output is half dry and half delayed.
            sample = 0.5f * (delayL + delayH);
            buffer[writeIndex] = sample * feedback + buffer[writeIndex];
            pBuffer[offset + index] = sample;

            writeIndex = (writeIndex + 1) & bufferMask;

            // Offset and velocity trade values each sample, tracing a sine that advances t radians
            // per sample, so one cycle spans rate seconds.
            this.offset -= velocity * t;
            velocity += this.offset * t;
        }
    }

    //
    //  Initialize internal structures based on the given buffer size.
    //
    @Override
    public void prepare(int nBufferSize)
    {
        super.prepare(nBufferSize);
        sampleRate = WavUtils.getDefaultSampleRate();

        this.bufferSize = 2048;
        bufferMask = bufferSize - 1;
        buffer = new float[bufferSize];

        seek(0);
    }
}
