/*
 * Scales every sample in the given range by a fixed factor; it keeps no state between calls.
 */
package com.torvonix.effect;

/**
 * Multiply all samples by a gain factor.
 */
public class GainEffect extends AudioEffect
{
    private float gain;

    public GainEffect(float fGain)
    {
        gain = fGain;
    }

    @Override
    public void process(float[] pBuffer, int offset, int nValues)
    {
        for(int i = 0; i < nValues; i++)
            pBuffer[offset + i] = pBuffer[offset + i] * gain;
    }
}
