package com.torvonix.effect;

/**
 * Sine of fixed amplitude and frequency, evaluated at a time in seconds.
 */
public class SineOscillator
{
    /**
     * Output amplitude
     */
    float depth;
    /**
     * Frequency in Hz
     */
    float frequency;
    /**
     * Derived from frequency.
     */
    float angularVelocity;
    /**
     * Precomputed period in seconds.
     */
    float period;

    public SineOscillator(float fDepth, float fFreq)
    {
        depth = fDepth;
        frequency = fFreq;
        // 2πf. For example, 5 Hz gives about 31.4 rad/s.
        angularVelocity = (float) (2.0f * fFreq * Math.PI);
        // A frequency of 0 makes period Infinity.
        period = 1.0f / fFreq;
    }

    /**
     * Returns the period in seconds.
     */
    public float getPeriod()
    {
        return period;
    }

    /**
     * Get the value at some point in time (s)
     */
    public float valueAt(float time)
    {
        return depth * (float) Math.sin(angularVelocity * time);
    }
}
