/*
 * Feeds each block through a ring-buffer delay line and mixes the line's output back in, giving
 * repeating echoes that shrink by the gain each pass. prepare sizes the line and calls seek, which
 * preloads it with delaySamples of silence. process then reads and writes equal counts, so that
 * fill level, and hence the delay, stays fixed.
 */
package com.torvonix.effect;

import com.torvonix.FloatRingBuffer;
import com.torvonix.WavUtils;

public class DelayEffect extends AudioEffect
{
    private float delaySeconds;
    private float gain;
    private FloatRingBuffer delayLine;
    private int delaySamples;
    private int bufferLength;
    private int sampleRate;
    private float invSampleRate;
    private float[] inputBuffer;
    private float[] tailBuffer;

    public DelayEffect(float fDelaySeconds, float fGain)
    {
        delaySeconds = fDelaySeconds;
        gain = fGain;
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
        // Requires prepare to have run, since delayLine is created there; the tail of zeros is
        // allocated once and reused on later seeks.
        delayLine.clear();

        if(tailBuffer == null)
        {
            tailBuffer = new float[delaySamples];

            for(int i = 0; i < delaySamples; i++)
                tailBuffer[i] = 0.0f;
        }

        delayLine.write(tailBuffer, 0, delaySamples);
    }

    @Override
    public void process(float[] pBuffer, int offset, int nValues)
    {
        int available, batch;
        int ofs = offset;
        int vals = nValues;

        do
        {
            // Pending stays at delaySamples because every batch read is matched by an equal write.
            // If it is zero, the input is stored unchanged and the loop ends.
            available = delayLine.getPending();
            batch = Math.min(available, vals);

            if(batch == 0)
            {
                if(vals > 0)
                    delayLine.write(pBuffer, ofs, vals);

                break;
            }

            delayLine.read(inputBuffer, 0, batch);

            for(int i = 0; i < batch; i++)
                pBuffer[ofs + i] += inputBuffer[i] * gain;

            // The mixed output, not the dry input, goes back into the line, so each echo is itself
            // echoed.
            delayLine.write(pBuffer, ofs, batch);
            ofs += batch;
            vals -= batch;
        } while(vals > 0);
    }

    //
    //  Initialize internal structures based on the given buffer size.
    //
    @Override
    public void prepare(int nBufferSize)
    {
        super.prepare(nBufferSize);

        sampleRate = WavUtils.getDefaultSampleRate();
        invSampleRate = 1.0f / sampleRate;

        //
        //  Compute the number of samples in the delay.
        //
        delaySamples = Math.round(delaySeconds * sampleRate);

        // Room for the preloaded delay plus one full block, with ten percent spare; 0.25 s at
        // 44100 Hz gives 11025 delay samples.
        int bufferSize = Math.round((delaySamples + nBufferSize) * 1.1f);

        delayLine = new FloatRingBuffer(bufferSize, false);
        inputBuffer = new float[nBufferSize];

        bufferLength = delaySamples;

        seek(0);
    }
}
