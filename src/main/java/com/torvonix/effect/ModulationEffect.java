/*
 * Ring-modulates the signal with a sine carrier whose frequency is itself wobbled by a second,
 * slower sine. Both phases advance once per sample and restart at zero on seek, which prepare
 * calls.
 */
package com.torvonix.effect;

import com.torvonix.WavUtils;

public class ModulationEffect extends AudioEffect
{
    private float modRate;
    private float lfoRate;
    private float depth;
    private float phaseA = 0.0f;
    private float phaseB = 0.0f;
    private int sampleRate;

    public ModulationEffect(float fModRate, float fLFORate, float fDepth)
    {
        modRate = fModRate;
        lfoRate = fLFORate;
        depth = fDepth;
    }

    @Override
    public void seek(int nOffset)
    {
        super.seek(nOffset);
        phaseA = phaseB = 0;
    }

    @Override
    public void process(float[] pBuffer, int offset, int nValues)
    {
        float current;
        float deltaPhase;
        int i;

        for(i = 0; i < nValues; i++)
        {
            phaseA += 10.0f * lfoRate * 4.5351473e-05f;

            // A single subtraction keeps the phase below 2π as long as the per-sample step stays
            // under 2π.
            if(phaseA > 2.0f * (float) Math.PI)
                phaseA -= 2.0f * (float) Math.PI;

            current = (float) Math.sin(phaseA);

            deltaPhase = 10000.0f * modRate * 4.5351473e-05f;
            // The LFO bends the carrier's phase step by up to depth / 8 radians either way.
            deltaPhase += (current * (depth / 8));
            phaseB += deltaPhase;

            if(phaseB > 2.0f * (float) Math.PI)
                phaseB -= 2.0f * (float) Math.PI;

            // Halved, so the input is scaled by a factor within -0.5 to 0.5.
            current = (float) Math.sin(phaseB) / 2.0f;

            pBuffer[offset + i] = current * pBuffer[offset + i];
        }
    }

    @Override
    public void prepare(int nBufferSize)
    {
        super.prepare(nBufferSize);
        sampleRate = WavUtils.getDefaultSampleRate();
        seek(0);
    }
}
