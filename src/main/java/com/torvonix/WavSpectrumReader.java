/*
 * Reads a canonical 44-byte WAV header from a stream, then in the constructor computes up to 100
 * FFT spectra of 512 samples from the data that follows and closes the stream. readHeader fills
 * the format fields and marks the start of the data. computeSpectra pulls samples through
 * readFrames, which rewinds to that mark when the stream runs short, so a short file is looped.
 * Each spectrum is a 512-float array transformed in place by JTransforms realForward and is
 * returned by getSpectrum.
 */
package com.torvonix;

import org.jtransforms.fft.FloatFFT_1D;

import java.io.IOException;
import java.io.InputStream;

public class WavSpectrumReader {
    protected InputStream stream;

    protected int numChannels;
    protected int audioFormat;
    protected int sampleRate;
    protected int byteRate;
    protected int blockAlign;
    protected int bitsPerSample;
    protected int dataSize;

    protected int durationMillis = 0;
    protected int frameCount = 0;

    protected byte[] header = new byte[44];

    //buffer reused to convert bytes into float data
    private byte[] readBuffer = new byte[8192]; //hard coded 8k buffer

    private boolean headerParsed = false;
    private int wrapCount = 0;

    private float[][] spectra = null;

    public WavSpectrumReader(InputStream inputStream) throws IOException {
        super();

        stream = inputStream;
        readHeader(stream);
        computeSpectra(512, true);
    }

    /**
     * compute up to 100 FFT spectra from the stream, optionally with half-window overlap
     */
    private void computeSpectra(int resolution, boolean overlap) {
        //calc possible number of spectra
        FloatFFT_1D fft = new FloatFFT_1D(resolution);

        final int MAXSPECTRA = 100;
        // Counts whole 512-sample windows in the data, doubles the count for overlap, then caps
        // it: dataSize 20480 gives 10240 samples, 20 windows, 40 with overlap, while 102400 bytes
        // would give 200, capped to 100.
        int maxEstimatedSpectrumCount = (dataSize / 2 / resolution);
        if (overlap) maxEstimatedSpectrumCount *= 2;
        int spectrumCount = maxEstimatedSpectrumCount <= MAXSPECTRA ? maxEstimatedSpectrumCount : MAXSPECTRA;

        DebugLog.logInfo("numFFTs = " + spectrumCount);
        DebugLog.logInfo("roughly estimate space usage (bytes) = " + (spectrumCount * resolution * 4));

        float[] fftBuffer = new float[resolution]; //single buffer reused for fft to keep memory footprint low
        int offset = resolution / 2;


        spectra = new float[spectrumCount][];

        int samplesNeeded = resolution;
        int insertOffset = 0;

        for (int index = 0; index < spectrumCount; index++) {
            spectra[index] = new float[resolution];

            try {
                //read in floats
                readFrames(fftBuffer, samplesNeeded, insertOffset);

                //copy samples and transform them in place
                WavUtils.copyFloatsFromStart(fftBuffer, spectra[index], resolution);
                // Transforms a copy, so fftBuffer still holds the time samples for the overlap
                // shift.
                fft.realForward(spectra[index], 0);

                //adjust read offsets
                if (overlap) {
                    // With overlap the second half moves to the front and only 256 new samples are
                    // read into the second half, so neighbouring windows share half their samples.
                    insertOffset = resolution / 2;
                    samplesNeeded = resolution / 2;
                    for (int offIndex = 0; offIndex < offset; offIndex++) {
                        fftBuffer[offIndex] = fftBuffer[offIndex + offset];
                    }
                } else {
                    samplesNeeded = resolution;
                    insertOffset = 0;
                }

            } catch (IOException ex) {
                // A failed read leaves that spectrum all zeros, and the loop goes on to the next
                // one.
                DebugLog.logError(ex.getMessage());
            }
        }

        //free up
        close();
    }

    int spectrumCount(){return spectra.length;}

    protected void readHeader(InputStream input) throws IOException {
        //read 44 bytes
        WavUtils.readFully(input, header, 0, header.length);

        // The mark sits just after the header; reset can return to it only on a stream that
        // supports marking, and only while fewer than 1000000 bytes have been read since.
        input.mark(1000000); //mark the start of the data so reads can wrap around

        // Fields are parsed only once, at the canonical little-endian offsets.
        if (!headerParsed) {
            numChannels = WavUtils.readShortLE(header, 22);
            audioFormat = WavUtils.readShortLE(header, 20);
            sampleRate = WavUtils.readIntLE(header, 24);
            byteRate = WavUtils.readIntLE(header, 28);
            blockAlign = WavUtils.readShortLE(header, 32);
            bitsPerSample = WavUtils.readShortLE(header, 34);

            dataSize = WavUtils.readIntLE(header, 40);

            if (byteRate != 0) {
                // Widened to long so dataSize times 1000 cannot overflow: 441000 bytes at 44100
                // bytes per second gives 10000 ms.
                durationMillis = (int) (((long) dataSize * 1000) / byteRate);
                frameCount = dataSize / blockAlign;
            } else {
                durationMillis = 0;
            }

            DebugLog.logInfo("CarrierWave duration=" + durationMillis + " millis");
            DebugLog.logInfo("CarrierWave framecount=" + frameCount);

            headerParsed = true;
        }
    }


    /**
     * read in frameCount amount of mono 16 bit wav samples
     */
    public void readFrames(float[] samples, int frameCount, int offset) throws IOException {
        // Two bytes per frame; numBytesToRead must fit in readBuffer.
        int numBytesToRead = frameCount * 2;

        int numBytesRead = WavUtils.readFully(stream, readBuffer, 0, numBytesToRead);

        if (numBytesRead < numBytesToRead) {
            //wrap around
            stream.reset();
            ++wrapCount;
            int wrappedBytesRead = WavUtils.readFully(stream, readBuffer, numBytesRead, numBytesToRead - numBytesRead);

            if (numBytesRead + wrappedBytesRead != numBytesToRead) {
                DebugLog.logInfo("numBytesRead + wrappedBytesRead = " + (numBytesRead + wrappedBytesRead));
                throw new IOException("wrapped byte read anomaly ! ");
            }
        }

        WavUtils.pcm16ToFloat(readBuffer, numBytesToRead, samples, offset);
    }

    float[] getSpectrum(int index)
    {
        return spectra[index];
    }

    public void close() {
        try {
            if (stream != null) {
                stream.close();
                DebugLog.logInfo("carrierwave wraparound count = %d", wrapCount);
            }
        } catch (IOException ex) {
            DebugLog.logError(ex.getMessage());
        }
        // With the reference dropped, a later close call skips closing.
        stream = null;
    }
}
