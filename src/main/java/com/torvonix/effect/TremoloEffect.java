/*
 * Multiplies each sample by a sine of the configured frequency and depth. Time is tracked in
 * seconds, so the wave continues across blocks and can be repositioned by seek.
 */
package com.torvonix.effect;

import com.torvonix.WavUtils;

public class TremoloEffect extends AudioEffect
{
    SineOscillator oscillator;
    private float phase;
    private float phaseStep;
    private int sampleRate;
    public TremoloEffect(float fFreq, float fDepth)
    {
        oscillator = new SineOscillator(fDepth, fFreq);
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
        // Phase is kept in seconds and wrapped to one period; nOffset counts samples.
        phase = (nOffset * phaseStep) % oscillator.getPeriod();
    }

    @Override
    public void process(float[] pBuffer, int offset, int nValues)
    {
        // Sample i of the block sits i / sampleRate seconds after phase; the factor swings between
        // -depth and depth.
        for(int i = 0; i < nValues; i++)
            pBuffer[offset + i] = oscillator.valueAt(phase + i * phaseStep) * pBuffer[offset + i];

        // Wrapping to one period keeps the float phase small and its precision steady over long
        // playback.
        phase = (phase + nValues * phaseStep) % oscillator.getPeriod();
    }

    //
    //  Initialize internal structures based on the given buffer size.
    //
    @Override
    public void prepare(int nBufferSize)
    {
        super.prepare(nBufferSize);
        sampleRate = WavUtils.getDefaultSampleRate();
        phaseStep = 1.0f / sampleRate;
        seek(0);
    }
}
