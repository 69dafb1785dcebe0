package com.torvonix.effect;

/**
 * Bands are normalized in frequency and the original magnitudes scaled. The bands used for scaling
 * are static and are equally distributed from minimum to maximum frequency.
 */
public class BandNormalizer extends FrameProcessor
{

    /*
     * Number of equal-frequency bands for normalization.
     */
    private int bandCount = 16;

    @Override
    public void setBlockSize(int size)
    {
        super.setBlockSize(size);
    }

    /**
     * Performs the band normalization as a post-processing phase.
     */
    @Override
    public void process(float[] inverseFFT /* the target */, float[] forwardFFT /* the reference */, int offset)
    {
        int i;
        int k;
        // For example, blockSize 1024 gives 512 / 16 = 32 bins per band. halfBlock must be at
        // least bandCount; otherwise bandWidth is 0 and bandA never advances.
        int bandWidth = halfBlock / bandCount;
        float magnitude1;
        float magnitude2;
        // Bands start at bin 1. The last band is clipped to halfBlock - 1.
        int bandA = 1;
        int bandB;

        while(bandA < halfBlock)
        {
            bandB = bandA + bandWidth - 1;

            if(bandB >= halfBlock)
            {
                bandB = halfBlock - 1;
            }

            magnitude1 = magnitude2 = 0.0f;

            /*
             * Tally up the magnitude for the band
             */
            for(k = bandA; k <= bandB; k++)
            {
                // The two single values at the start of the frame are tallied with bins 1 and
                // halfBlock - 1.
                if(k == 1)
                {
                    magnitude2 += forwardFFT[offset] * forwardFFT[offset];
                    magnitude1 += inverseFFT[offset] * inverseFFT[offset];
                }
                else if(k == halfBlock - 1)
                {
                    magnitude2 += forwardFFT[offset + 1] * forwardFFT[offset + 1];
                    magnitude1 += inverseFFT[offset + 1] * inverseFFT[offset + 1];
                }

                magnitude2 += forwardFFT[(2 * k) + offset] * forwardFFT[(2 * k) + offset]
                        + forwardFFT[(2 * k) + offset + 1] * forwardFFT[(2 * k) + offset + 1];
                magnitude1 += inverseFFT[(2 * k) + offset] * inverseFFT[(2 * k) + offset]
                        + inverseFFT[(2 * k) + offset + 1] * inverseFFT[(2 * k) + offset + 1];
            }

            magnitude2 = (float) Math.sqrt(magnitude2);
            magnitude1 = (float) Math.sqrt(magnitude1);

            // A near-silent reference band would divide by almost zero. Using 1 instead scales the
            // band by the target's magnitude alone.
            if(magnitude2 < 0.01f)
                magnitude2 = 1.0f;

            /*
             * Scale the reference's complex numbers in the band to the target's magnitude
             */
            for(k = bandA; k <= bandB; k++)
            {
                if(k == 1)
                {
                    inverseFFT[offset] = forwardFFT[offset] * magnitude1 / magnitude2;
                }
                else if(k == halfBlock - 1)
                {
                    inverseFFT[offset + 1] = forwardFFT[offset + 1] * magnitude1 / magnitude2;
                }

                // If the target band's magnitude is 0, the band is silenced.
                inverseFFT[(2 * k) + offset] = forwardFFT[(2 * k) + offset] * magnitude1 / magnitude2;
                inverseFFT[(2 * k) + offset + 1] = forwardFFT[(2 * k) + offset + 1] * magnitude1 / magnitude2;
            }

            bandA += bandWidth;
        }
    }
}
