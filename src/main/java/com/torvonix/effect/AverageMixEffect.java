package com.torvonix.effect;

import com.torvonix.DebugLog;
import com.torvonix.DirectionalInputStream;
import com.torvonix.PicolaInputStream;
import com.torvonix.WavUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Mixes the input equally with two separately read streams of the same file, each weighted one
 * third.
 */
public class AverageMixEffect extends AudioEffect
{
    PicolaInputStream filterA;
    PicolaInputStream filterB;
    float[] bufferA;
    float[] bufferB;
    /**
     * Sample rate of playing audio.
     */
    private int sampleRate;

    public AverageMixEffect(File waveFile, float fStrengthA, int nFactorA, int nFactorB,
                            float fStrengthB, int nFactorC, int nFactorD
    ) throws FileNotFoundException {
        filterA = new PicolaInputStream(new DirectionalInputStream(waveFile, false), fStrengthA);
        filterB = new PicolaInputStream(new DirectionalInputStream(waveFile, false), fStrengthB);

        filterA.setInterpolation(nFactorA, nFactorB);
        filterB.setInterpolation(nFactorC, nFactorD);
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
        // On an IOException a warning is logged and the mix below runs with both buffers silent.
        try
        {
            // nValues must not exceed the size given to prepare.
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
            pBuffer[offset + i] = (bufferA[i] + bufferB[i] + pBuffer[offset + i]) / 3;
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
