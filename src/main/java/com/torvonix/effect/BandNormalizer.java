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
    public void process(float[] target, float[] reference, int offset)
    {
        int i;
        int k;
        // For example, blockSize 1024 gives 512 / 16 = 32 bins per band. halfBlock must be at
        // least bandCount; otherwise bandWidth is 0 and bandA never advances.
        int bandWidth = halfBlock / bandCount;
        float targetMagnitude;
        float referenceMagnitude;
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

            targetMagnitude = referenceMagnitude = 0.0f;

            /*
             * Tally up the magnitude for the band
             */
            for(k = bandA; k <= bandB; k++)
            {
                // The two single values at the start of the frame are tallied with bins 1 and
                // halfBlock - 1.
                if(k == 1)
                {
                    referenceMagnitude += reference[offset] * reference[offset];
                    targetMagnitude += target[offset] * target[offset];
                }
                else if(k == halfBlock - 1)
                {
                    referenceMagnitude += reference[offset + 1] * reference[offset + 1];
                    targetMagnitude += target[offset + 1] * target[offset + 1];
                }

                referenceMagnitude += reference[(2 * k) + offset] * reference[(2 * k) + offset]
                        + reference[(2 * k) + offset + 1] * reference[(2 * k) + offset + 1];
                targetMagnitude += target[(2 * k) + offset] * target[(2 * k) + offset]
                        + target[(2 * k) + offset + 1] * target[(2 * k) + offset + 1];
            }

            referenceMagnitude = (float) Math.sqrt(referenceMagnitude);
            targetMagnitude = (float) Math.sqrt(targetMagnitude);

            // A near-silent reference band would divide by almost zero. Using 1 instead scales the
            // band by the target's magnitude alone.
            if(referenceMagnitude < 0.01f)
                referenceMagnitude = 1.0f;

            /*
             * Scale the reference's complex numbers in the band to the target's magnitude
             */
            for(k = bandA; k <= bandB; k++)
            {
                if(k == 1)
                {
                    target[offset] = reference[offset] * targetMagnitude / referenceMagnitude;
                }
                else if(k == halfBlock - 1)
                {
                    target[offset + 1] = reference[offset + 1] * targetMagnitude / referenceMagnitude;
                }

                // If the target band's magnitude is 0, the band is silenced.
                target[(2 * k) + offset] = reference[(2 * k) + offset] * targetMagnitude / referenceMagnitude;
                target[(2 * k) + offset + 1] = reference[(2 * k) + offset + 1] * targetMagnitude / referenceMagnitude;
            }

            bandA += bandWidth;
        }
    }
}
