package com.torvonix;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/*
 * PICOLA time-scale modification of a 16-bit PCM stream.
 */

public class PicolaInputStream extends InputStream {

	static final int defaultBlockSize = WavUtils.getDefaultSampleRate();

	float fractionalError;        //Error caused by scaling the period to integers

	InputStream source;
	float compansionRate;         
	// maxLag and minLag are used to specify the range of lags to check during autocorrelation
	// the maxLag sets the low-frequency bound
	// the minLag sets the high-frequency bound
	int minLag;
	int maxLag;
	
	int samplesRead;
	float targetPeriod;
	int periodSamples;

	int remainingLength;
	int tailLength;
	int pendingSamples;

	int outputSamples;
	int inputSamples;

	short[] samples;
	byte[] byteBuffer;

	int correlationBuffer;
	int bufferSize;

	float[] sampleBuffer = new float[16384];
	int bufferedCount = 0;
	int totalSamples = 0;
	int periodLength = 0;

	float ratio;

	// resampling ratio and buffer used by readInterpolatedFloats
	int interpUp = 1;
	int interpDown = 1;
	float [] interpBuffer = null;

	boolean closed              = false;
	boolean initialized         = false;

	public PicolaInputStream(InputStream source, float compansionRate) {

		this.source         = source;
		this.compansionRate = compansionRate;
				
		// ratio is periodSamples per pitch period: rate 1.5 gives 2, rate 0.5 gives 1. A rate of 0
		// or less is logged and leaves ratio 0.
		if (compansionRate > 1)
			ratio = 1.0f / (compansionRate - 1.0f);
		else
			if (compansionRate > 0)
				ratio = compansionRate / (1 - compansionRate);
			else
				DebugLog.logError("Illegal compansion rate: " + compansionRate);
		
		// Lags span 1/250 s to 1/60 s at the default rate; at 12000 Hz minLag is 48, maxLag 200
		// and bufferSize 400.
		minLag = defaultBlockSize / 250;
		maxLag = defaultBlockSize / 60;
		
		correlationBuffer = maxLag;   //Used to calculate best period
		bufferSize = maxLag * 2;		
		samples = new short[bufferSize];
		byteBuffer = new byte[bufferSize * 2];           
	}	

	
    /**
     * Returns the lag in minLag..maxLag with the smallest sum of |samples[k+i] - samples[i]| over
     * testCount points, stepping by channels; ties keep the earlier lag. Indices reach maxLag +
     * testCount - 1, which stays inside samples while testCount is at most maxLag.
     */
    private int findBestOffset(int minLag, int maxLag, int testCount, int channels)
    {
        int totalError = 0;
        int bestLag = minLag;
        int comparedPoints = 0;

        // get the initial error summation
        for (int i = 0; i < testCount; i+=channels)
        {
            int diff = samples[i + minLag] - samples[i];
            ++comparedPoints;
            if (diff > 0)
            {
                totalError += diff;
            }
            else
            {
                totalError -= diff;                                    
            }
        }

        for (int k = minLag + 1; k <= maxLag; k+=channels)
        {
            int error = 0;

            for (int i = 0; i < testCount; i+=channels)
            {                            
                int diff = samples[k+i]-samples[i];
                if (diff > 0)
                {
                    error += diff;
                }
                else
                {                                    
                    error -= diff;                                    
                }
                ++comparedPoints;
            }

            if (error < totalError)
            {
                totalError = error;
                bestLag = k;
            }
        }

        return bestLag;
    }

	// fades the samples at fadeDownOffset out and the samples at fadeUpOffset in,
	// writing the mix over the fade-up samples
	private void crossfade(int length, int fadeDownOffset, int fadeUpOffset) {

		float lengthRecip = 1.0f / length;
		for (int n = 0; n < length; n++) {
			float fraction = n * lengthRecip;
			float fadeDown = samples[fadeDownOffset + n] * (1.0f - fraction);
			float fadeUp = samples[fadeUpOffset + n] * fraction;
			samples[fadeUpOffset + n] = (short)(fadeDown + fadeUp); 
		}  
	}

	/**
	 * pendingSamples is 0 only after a full read of bufferSize samples; a short read leaves the
	 * negative shortfall, as in processNextBlock.
	 */
	private void findInitialOffset() throws IOException {
		samplesRead = readSamples(0, bufferSize);
		pendingSamples = samplesRead - bufferSize;
	}

	// Reads until numSamples are in or the source ends, so only the end of the source gives a
	// short read.
	public int readSamples(int offset, int numSamples) throws IOException {
		int bytesRead = WavUtils.readFully(source, byteBuffer, 0, numSamples * 2);
		int numRead = WavUtils.pcm16ToShort(byteBuffer, bytesRead, samples, offset);
		return numRead;
	}        

	
    /**
     * Runs blocks until numFloats are buffered or a block fails; a failure flushes what remains
     * and closes. Returns fewer than numFloats at end of stream and 0 once drained.
     */
    public int readFloats(float[] buffer, int offset, int numFloats) throws IOException        
    {     
        boolean success = true;
        if (closed == false) {
            while (bufferedCount < numFloats) {
                success = processNextBlock();
                if (!success) break;
            }

            if (!success) flushPending();
        }

        int count = Math.min(bufferedCount, numFloats);

        WavUtils.copyFloats(sampleBuffer, 0, buffer, offset, count);

        // Now shift remaining data down
        WavUtils.copyFloats(sampleBuffer, count, sampleBuffer, 0, bufferedCount - count);
        bufferedCount -= count;

        return count;
    }
        
	public void markClosed() {
		closed = true;
	}

	// Note: numSamples is in 16-bit samples
	public void appendSamples(int numSamples) {
		// A long read or a rate near 1 can append more than the buffer holds, so it grows.
		if (bufferedCount + numSamples > sampleBuffer.length) {
			sampleBuffer = Arrays.copyOf(sampleBuffer, 2 * (bufferedCount + numSamples));
		}
		for (int i = 0; i < numSamples; i++) {
			// Scales 16-bit samples to [-1, 1).
			sampleBuffer[bufferedCount++] = samples[i] / 32768.0f;
		}
	}

	/* reads numFloats resampled floats into floats at offset; missing
	 * floats are filled in with zeroes. Returns the number of
	 * resampled floats.
	 */
	public int readInterpolatedFloats (float [] floats, int offset, int numFloats) throws IOException {
		int availableFloats = 0;        	
		if (interpBuffer == null) {
			DebugLog.logError("error: readInterpolatedFloats() -- you need to set the interpolation buffer via : setInterpolation(x,y) !");
		}
		else
		{
			// work out how much we're going to need
			int readFloats = (interpUp * numFloats) / interpDown;    			
			availableFloats = readFloats(interpBuffer, 0, readFloats);

			// clear the remaining floats in the interpolation buffer
			for (int i = availableFloats; i < readFloats; i++) {
				interpBuffer[i] = 0;
			}
			// resample the floats
			int numInterpolatedFloats = WavUtils.resampleFloat(interpBuffer, floats, availableFloats, interpUp, interpDown, offset);
			// zero-fill whatever the resampler did not produce
			for (int i = numInterpolatedFloats; i < numFloats; i++) {
				floats[offset + i] = 0;
			}
			if ((numFloats - numInterpolatedFloats) != 0) {
				DebugLog.logError("warning: readInterpolatedFloats: numFloats does not match numInterplatedFloats %s <=> %s", numFloats,numInterpolatedFloats);
			}

			// the number of interpolated floats may not match the number of
			// floats that were requested and returned
			availableFloats = numInterpolatedFloats;
		}
		
		return availableFloats;
	}

	/**
	 * pendingSamples is 0 or the negative shortfall of the last read, so bufferSize +
	 * pendingSamples valid samples remain. A read of 150 out of 200 leaves -50 and appends 350.
	 * Afterwards the stream is closed and only drains sampleBuffer.
	 */
	public void flushPending() {
		pendingSamples += bufferSize;
		if (pendingSamples > 0) {
			if (closed) return;
			appendSamples(pendingSamples);
			totalSamples += pendingSamples;            			
		}
		closed = true;
	}
	
	/**
	 * 22050 in and 11025 out give up 2, down 1 and a buffer of round(2 * 1.2 * 512) = 1229.
	 * Callers of readInterpolatedFloats must keep up * numFloats / down within it.
	 */
	public void setInterpolation(int input, int output) {
		// get the Greatest Common Divisor (GCD)
		int gcd = WavUtils.gcd(input, output);
		// get the input / output ratios
		int up = input / gcd;
		int down = output / gcd;
		// calculate regular upsample/downsample ratio
		float coef = (float)up / down;
		// calculate how much space we'll need for the worst-case scenario
		int size = Math.round(coef * 1.2f * 512.0f);    		    		
		
		// set the interpolation buffer to this size
		DebugLog.logInfo("picola interp buffer size = " + size);
		interpBuffer = new float[size];
		
		interpUp = up;
		interpDown = down;    		
	}


	/**
	 * Produces one PICOLA cycle. Below rate 1 one pitch period P is crossfaded into the next and
	 * dropped; otherwise P is emitted and a crossfade back over it repeats it. Then periodSamples
	 * are copied through. Rate 1.5: ratio 2, input 2P, output 3P. Rate 0.5: ratio 1, input 2P,
	 * output P.
	 */
	public boolean processNextBlock() throws IOException
	{
		if (initialized == false)
		{
			findInitialOffset();
			initialized = true;
		}

		// a new block of audio is only started when nothing is pending
		if (pendingSamples == 0)
		{
			periodLength = findBestOffset(minLag, maxLag, correlationBuffer, 10);
			targetPeriod = periodLength * ratio;
			// At rate 1 ratio is infinite; the period is capped so the correction below cannot
			// overflow it, and the block then copies the rest of the source through.
			periodSamples = (int)Math.min(Math.floor(targetPeriod), Integer.MAX_VALUE - 1);
			// Carries the rounding residue so periods do not drift. A target of 100.4 gives 100
			// and residue -0.4; the next adds -0.4 to reach -0.8, so that period becomes 101 and
			// the residue 0.2.
			fractionalError += periodSamples - targetPeriod;
			if (fractionalError >= 0.5f) 
			{
				periodSamples--;
				fractionalError -= 1.0;
			} 
			else if (fractionalError <= -0.5f)
			{
				periodSamples++;
				fractionalError += 1.0;
			}			

			if (compansionRate < 1.0f)
			{
				crossfade(periodLength, 0, periodLength);

				// first copy all the audio over, shifting left by the period length
				tailLength = bufferSize - periodLength;
				for (int i = 0; i < tailLength; i++) {
					samples[i] = samples[periodLength + i]; 
				}

				if (closed) return (false);

				// A short read stores the negative shortfall for flushPending() and ends
				// processing.
				if (periodLength != (samplesRead = readSamples(tailLength, periodLength))) 
				{   // short read
					pendingSamples = samplesRead - periodLength; // negative value
					return false;
				}    	                    	                    	
			} 
			else {
				if (closed) return (false);

				appendSamples(periodLength);
				totalSamples += periodLength;
				crossfade(periodLength, periodLength, 0);
			}

			outputSamples = 0;
			inputSamples = 0;

			remainingLength = periodSamples;
			pendingSamples = 0;
			while (remainingLength >= bufferSize)
			{
				if (closed) return (false);

				appendSamples(bufferSize);
				totalSamples += bufferSize;

				samplesRead = readSamples(0, bufferSize);
				inputSamples += bufferSize;
				outputSamples += samplesRead;                    	                        

				if (samplesRead != bufferSize) 
				{   // short read
					pendingSamples = samplesRead - bufferSize; // negative value
					return false;
				}
				remainingLength -= bufferSize;
			}

			if (pendingSamples == 0) 
			{
				if (closed) return false;

				appendSamples(remainingLength);
				totalSamples += remainingLength;

				inputSamples += remainingLength;                    

				// first copy all the audio over, shifting left by the period length
				tailLength = bufferSize - remainingLength;
				for (int i = 0; i < tailLength; i++) {
					samples[i] = samples[remainingLength + i]; 
				}            

				if (closed) return false;

				samplesRead = readSamples(tailLength, remainingLength);
				outputSamples += samplesRead;

				if (samplesRead != remainingLength) 
				{   // short read
					pendingSamples = samplesRead - remainingLength; // negative value
					return false;
				}
			} 
		}

		// false when the first read was already short, so readFloats flushes it.
		return pendingSamples == 0;
	} 


	@Override
	public void close() throws IOException {
		markClosed();
		source.close();
	}

	@Override
	public boolean markSupported() {
		return (false);
	}

	/**
	 * Only the offset form of read is supported.
	 */
	@Override
	public int read() {
		throw new UnsupportedOperationException("PicolaInputStream::read()");
	}

	@Override
	public int read(byte[] b) {
		throw new UnsupportedOperationException("PicolaInputStream::read(byte[] b) ");
	}

	
	float [] floatBuffer = null;		
	/**
	 * Produces byteLength / 2 samples as 16-bit PCM and returns the byte count from floatToPcm16,
	 * or -1 once the stream is drained.
	 */
	@Override
	public int read(byte[] b, int byteOffset, int byteLength) throws IOException {
		// get number of shorts we need
		int floatLen = byteLength / 2;
		if (floatBuffer == null || floatBuffer.length < floatLen) {
			floatBuffer = new float [floatLen];
		}
		// read the data
		int numFloats = readFloats(floatBuffer, 0, floatLen);
		// convert it to shorts
		int numBytes = WavUtils.floatToPcm16(floatBuffer, numFloats, b, byteOffset);
		return (numBytes == 0 && byteLength > 1) ? -1 : numBytes;
	}

	@Override
	public void reset() {
		throw new UnsupportedOperationException("PicolaInputStream::reset()");
	}
}
