package com.torvonix.effect;

/**
 * This masking filter based on an inverse noise gate masks low-amplitude noise. Frequency bins
 * whose level over recent blocks stays above the learned minimum levels are passed; the rest are
 * attenuated towards a floor gain.
 */
public class SpectralProcessor extends FrameProcessor
{

    /**
     * FFT block size.
     */
    int fftSize;

    /*
     * Number of frequency bins
     */
    int binCount;

    /**
     * Row 0 holds the newest frame and row historyLength - 1 the oldest. The oldest row is the one
     * written back, so output lags by historyLength - 1 frames.
     */
    float[][] magnitudeHistory;
    float[][] gainHistory;
    float[][] realHistory;
    float[][] imagHistory;
    float minGainDb;
    /**
     * Frequency width in Hz of the gain smoothing window.
     */
    float maxFreqHz;
    /**
     * Attack time in seconds.
     */
    float attack;
    float release;
    /*
     * Minimum levels
     */
    float[] minimumLevels;
    int holdFrames;
    /*
     * Smoothing range
     */
    int smoothRadius;
    /*
     * Number of frames in the attack ramp.
     */
    int numSteps;
    /*
     * Minimum gain applied to a bin.
     */
    float floorGain;
    /*
     * Gain step: the linear factor of one frame's step in dB
     */
    float stepDelta;
    /*
     * Number of frames in the gating window
     */
    int releaseFrames;
    /*
     * Total number of frames in the history arrays.
     */
    int historyLength;
    /*
     * Temp array used for smoothing calculations.
     */
    private float[] smoothed;
    /**
     * Internal counter for the warm-up feature.
     */
    private int frameCount;
    /*
     * Warmup frame delay
     */
    private int warmupFrames;

    /**
     * Build a minimum levels array for the history instance.
     */
    private void updateMinima()
    {
        // Effective gating region
        int minSlice = historyLength - releaseFrames;
        int maxSlice = historyLength;

        // Takes each bin's minimum over the oldest releaseFrames frames. Levels are only ever
        // raised, never lowered.
        for(int k = 0; k < fftSize / 2; k++)
        {
            float min = magnitudeHistory[minSlice][k];

            for(int i = minSlice + 1; i < maxSlice; i++)
            {
                if(magnitudeHistory[i][k] < min)
                    min = magnitudeHistory[i][k];
            }

            if(min > minimumLevels[k])
                minimumLevels[k] = min;
        }
    }

    @Override
    public void flush()
    {
        // Runs historyLength - 1 silent frames through process so the held frames are shifted out.
        // Their output lands in nullBuffer.
        float[] nullBuffer = new float[blockSize];

        for(int i = 0; i < blockSize; i++)
            nullBuffer[i] = 0.0f;

        for(int i = 1; i < historyLength; i++)
            process(nullBuffer, null, 0);

        super.flush();
    }

    /**
     * Allocates the history buffers and derives the gate parameters from the block size.
     */
    @Override
    public void setBlockSize(int size)
    {
        super.setBlockSize(size);

        fftSize = blockSize;
        binCount = fftSize / 2;
        minGainDb = -24.0f;
        maxFreqHz = 150.0f;
        attack = 0.15f;
        release = 0.05f;
        // One third second
        warmupFrames = (sampleRate / 3 / (fftSize / 2)) + 1;
        minimumLevels = new float[fftSize / 2];
        holdFrames = 15;
        // Same example: 150 * 1024 / 44100 = 3 bins either side.
        smoothRadius = (int) (maxFreqHz * fftSize / sampleRate);
        // Same example: 0.15 * 44100 / 512 = 12, plus 1 gives 13.
        numSteps = (int) (attack * sampleRate / (fftSize / 2)) + 1;
        // 10^(-24/20) ≈ 0.063.
        floorGain = (float) Math.pow(10.0, minGainDb / 20.0);
        // Same example: (int)(-24 / 12) = -2 dB, a factor of about 0.79. With numSteps 1 the float
        // division gives -Infinity, which the cast turns into Integer.MIN_VALUE and a factor of 0.
        stepDelta = (float) Math.pow(10.0, (int) (minGainDb / (numSteps - 1)) / 20.0);
        // Same example: 0.05 * 44100 / 512 = 4 frames.
        releaseFrames = (int) (release * sampleRate / (fftSize / 2));

        if(releaseFrames < 1)
            releaseFrames = 1;

        // Same example: 25 rows. Being odd, the centre frame 12 has 12 frames on each side.
        historyLength = 2 * numSteps - 1;

        if(historyLength < releaseFrames)
            historyLength++;

        magnitudeHistory = new float[historyLength][];
        gainHistory = new float[historyLength][];
        realHistory = new float[historyLength][];
        imagHistory = new float[historyLength][];

        for(int i = 0; i < historyLength; i++)
        {
            magnitudeHistory[i] = new float[fftSize / 2];
            gainHistory[i] = new float[fftSize / 2];
            realHistory[i] = new float[fftSize / 2];
            imagHistory[i] = new float[fftSize / 2];
        }

        for(int k = 0; k < fftSize / 2; k++)
            minimumLevels[k] = 0;

        /*
         * Initialize history arrays
         */
        for(int i = 0; i < historyLength; i++)
        {
            for(int k = 0; k < fftSize / 2; k++)
            {
                magnitudeHistory[i][k] = 0.0f;
                gainHistory[i][k] = floorGain;
                realHistory[i][k] = 0.0f;
                imagHistory[i][k] = 0.0f;
            }
        }

        smoothed = new float[fftSize / 2];
    }

    /**
     * Smooth the frequency gain computations.
     */
    public void smooth(float[] frequencyGain)
    {
        int lowerLimit;
        int upperLimit;
        int k;

        // Bins 0 and 1 leave smoothing as 0, so they are always written out silenced.
        smoothed[0] = smoothed[1] = 0.0f;

        for(k = 2; k < fftSize / 2; k++)
        {
            lowerLimit = Math.max(2, k - smoothRadius);
            upperLimit = Math.min((fftSize / 2) - 1, k + smoothRadius);

            smoothed[k] = 0.0f;

            for(int i = lowerLimit; i <= upperLimit; i++)
                smoothed[k] += frequencyGain[i];

            // Dividing by the clamped count keeps edge bins from being darkened. For example,
            // radius 3 at k = 2 averages bins 2 to 5, four values.
            smoothed[k] /= (upperLimit - lowerLimit + 1);
        }

        for(k = 0; k < fftSize / 2; k++)
            frequencyGain[k] = smoothed[k];
    }

    /**
     * Row 0 is the recycled oldest row, so every slot must be overwritten here. Slots 0 and 1 take
     * the two single values at the start of the frame, with no imaginary part.
     */
    public void loadSpectrum(float[] inFFT, int offset)
    {
        /*
         * Read the current spectrum into the history.
         */
        for(int k = 2; k < fftSize / 2; k++)
        {
            /*
             * Read FFT into arrays for processing
             */
            realHistory[0][k] = inFFT[(2 * k) + offset];
            imagHistory[0][k] = inFFT[(2 * k) + offset + 1];
            magnitudeHistory[0][k] = realHistory[0][k] * realHistory[0][k]
                    + imagHistory[0][k] * imagHistory[0][k];
            gainHistory[0][k] = floorGain;
        }

        magnitudeHistory[0][0] = inFFT[offset + 0] * inFFT[offset + 0];
        magnitudeHistory[0][1] = inFFT[offset + 1] * inFFT[offset + 1];

        gainHistory[0][0] = floorGain;
        gainHistory[0][1] = floorGain;

        realHistory[0][0] = inFFT[offset + 0];
        realHistory[0][1] = inFFT[offset + 1];
        imagHistory[0][0] = 0.0f;
        imagHistory[0][1] = 0.0f;
    }

    /**
     * Called to process a float[] buffer.
     */
    @Override
    public void process(float[] inFFT, float[] sideChain, int offset)
    {
        // The order matters. computeGains reads the frame just loaded into row 0 and writes the
        // oldest row into inFFT before shiftHistory recycles that row.
        loadSpectrum(inFFT, offset);
        computeGains(inFFT, offset);
        shiftHistory();

        frameCount++;

        // Frames before warmupFrames output silence. Minima are learned once, at exactly
        // warmupFrames, and frameCount is never reset.
        if(frameCount < this.warmupFrames)
        {
            /*
             * Warmup, silence output
             */

            for(int i = 0; i < blockSize / 2; i++)
            {
                inFFT[(i * 2) + offset] = 0;
                inFFT[(i * 2) + offset + 1] = 0;
            }
        }
        else if(frameCount == this.warmupFrames)
        {
            updateMinima();
        }
    }

    /**
     * Shift arrays for next iteration.
     */
    public void shiftHistory()
    {
        // Rotates row references without copying. The oldest row becomes row 0, ready for reuse.
        float[] magnitude = magnitudeHistory[historyLength - 1];
        float[] gain = gainHistory[historyLength - 1];
        float[] real = realHistory[historyLength - 1];
        float[] imag = imagHistory[historyLength - 1];

        for(int i = historyLength - 1; i >= 1; i--)
        {
            magnitudeHistory[i] = magnitudeHistory[i - 1];
            gainHistory[i] = gainHistory[i - 1];
            realHistory[i] = realHistory[i - 1];
            imagHistory[i] = imagHistory[i - 1];
        }
        magnitudeHistory[0] = magnitude;
        gainHistory[0] = gain;
        realHistory[0] = real;
        imagHistory[0] = imag;
    }

    public void computeGains(float[] inFFT, int offset)
    {
        int centerFrame = historyLength / 2;

        // Effective gating region
        int minSlice = centerFrame - releaseFrames / 2;
        // Same example: centerFrame 12 and releaseFrames 4 give a gating window of frames 10 to 13.
        int maxSlice = minSlice + releaseFrames;

        // The oldest frame, which is the one smoothed and written back to inFFT.
        int outSlice = historyLength - 1;

        for(int k = 2; k < fftSize / 2; k++)
        {
            float min = magnitudeHistory[minSlice][k];

            for(int i = minSlice + 1; i < maxSlice; i++)
            {
                if(magnitudeHistory[i][k] < min)
                    min = magnitudeHistory[i][k];
            }

            // The gate opens a bin fully only when its quietest level across the window beats the
            // learned minimum.
            if(min > minimumLevels[k] && gainHistory[centerFrame][k] < 1.0)
                gainHistory[centerFrame][k] = 1.0f;
        }

        /*
         * Walk outwards from the 'now' position Time/Attack
         */
        for(int k = 2; k < fftSize / 2; k++)
        {
            /*
             * After the center, propagate gain upwards
             */
            for(int i = centerFrame + 1; i < historyLength; i++)
            {
                // Higher indexes are older frames, so this spreads the centre's gain towards the
                // frame about to be output. The gain never falls below floorGain.
                if(gainHistory[i][k] < gainHistory[i - 1][k] * stepDelta)
                    gainHistory[i][k] = gainHistory[i - 1][k] * stepDelta;

                if(gainHistory[i][k] < floorGain)
                    gainHistory[i][k] = floorGain;
            }

            /*
             * Before the center, propagate gain downwards
             */
            for(int i = centerFrame - 1; i >= 0; i--)
            {
                if(gainHistory[i][k] < gainHistory[i + 1][k] * stepDelta)
                    gainHistory[i][k] = gainHistory[i + 1][k] * stepDelta;

                if(gainHistory[i][k] < floorGain)
                    gainHistory[i][k] = floorGain;
            }
        }

        /*
         * Smooth the frequency gain computations
         */
        smooth(gainHistory[outSlice]);

        /*
         * Apply filter to signal
         */
        for(int k = 0; k < fftSize / 2; k++)
        {
            /*
             * Multiply real and imaginary numbers with the gain
             */
            inFFT[(k * 2) + offset] = realHistory[outSlice][k] * gainHistory[outSlice][k];
            inFFT[(k * 2) + offset + 1] = imagHistory[outSlice][k]
                    * gainHistory[outSlice][k];
        }
    }
}
