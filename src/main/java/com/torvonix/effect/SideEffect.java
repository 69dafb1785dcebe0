package com.torvonix.effect;

import com.torvonix.DebugLog;
import com.torvonix.DirectionalInputStream;
import com.torvonix.PicolaInputStream;
import com.torvonix.WavUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Replaces the input entirely with half the difference of two streams of the same file. The
 * incoming samples are not used.
 */
public class SideEffect extends AudioEffect
{
    PicolaInputStream filterA;
    PicolaInputStream filterB;
    float[] bufferA;
    float[] bufferB;
    /**
     * Sample rate of playing audio.
     */
    private int sampleRate;

    public SideEffect(File waveFile) throws FileNotFoundException
    {
        // The strengths equal the ratios given to setInterpolation below, 76/100 and 68/100.
        filterA = new PicolaInputStream(new DirectionalInputStream(waveFile, false), 0.76f);
        filterB = new PicolaInputStream(new DirectionalInputStream(waveFile, false), 0.68f);

        filterA.setInterpolation(76, 100);
        filterB.setInterpolation(68, 100);
    }

    /**
     * FilterPlayer flushes its effects when it finishes, so the two file streams are closed here.
     */
    @Override
    public void flush()
    {
        super.flush();
        try
        {
            filterA.close();
            filterB.close();
        }
        catch(IOException e)
        {
            DebugLog.logWarning("io exception : %s", e.getMessage());
        }
    }

    @Override
    public void seek(int nOffset)
    {
        super.seek(nOffset);
    }

    @Override
    public void process(float[] pBuffer, int offset, int nValues)
    {
        try
        {
            // nValues must not exceed the size given to prepare. On an IOException a warning is
            // logged and both buffers are cleared.
            filterA.readInterpolatedFloats(bufferA, 0, nValues);
            filterB.readInterpolatedFloats(bufferB, 0, nValues);
        }
        catch(IOException e)
        {
            DebugLog.logWarning("io exception : %s", e.getMessage());
            // The previous call's samples must not be mixed in again.
            WavUtils.fillFloat(bufferA, 0, nValues, 0.0f);
            WavUtils.fillFloat(bufferB, 0, nValues, 0.0f);
        }

        for(int i = 0; i < nValues; i++)
            pBuffer[offset + i] = (-1.0f * bufferA[i] + bufferB[i]) / 2;
    }

    //
    //  Initialize internal structures based on the given buffer size.
    //
    @Override
    public void prepare(int nBufferSize)
    {
        super.prepare(nBufferSize);
        bufferA = new float[nBufferSize];
        bufferB = new float[nBufferSize];
        sampleRate = WavUtils.getDefaultSampleRate();
    }
}
