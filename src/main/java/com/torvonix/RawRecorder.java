/*
 * Records 16-bit PCM from the microphone on its own thread and streams it as WAV data to an
 * OutputStream the caller supplies. run() writes a mono header, opens an AudioRecord with the
 * first sample-rate config the device accepts, then loops reading, decimating and optionally
 * resampling to the default WAV rate, writing each sample low byte first. Along the way it queues
 * 100-sample mean amplitudes for pollAmplitude and reports elapsed seconds to the progress
 * listener, while a main-looper Handler calls the amplitude listener every 50 ms. Errors pass
 * through reportError, whose exceptions end run() and fall into a finally block that closes the
 * stream, releases the recorder and calls the finished listener.
 */
package com.torvonix;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;

public class RawRecorder extends PlayerThread {
    // Notifies the error listener; throws if the error is fatal or nobody is listening.
    private void reportError(String message, boolean isFatal) {
        if (this.errorListener != null && message != null) {
            this.errorListener.onError(message);
        }
        // The IllegalStateException thrown here is what run() catches to end recording; a null
        // message reaches only that exception.
        if (this.errorListener == null || isFatal) {
            throw new IllegalStateException(message);
        }
    }
    
    /**
     * Entries have the form "<rate>[, mono|stereo]" and are tried in this order; the one entry
     * makes 44100 Hz mono the only candidate.
     */
    private static final String[] sampleRateConfigs = {"44100, mono"};
    /**
     * Shared by all instances; every read and write happens under the RawRecorder.class lock, held
     * by the static synchronized methods and by the block in run().
     */
    private static ArrayList<String> viableSampleRates = new ArrayList<>();

    /**
     * Raised in the constructor and lowered when run() returns normally; it is only logged.
     */
    private static int instanceCount = 0;
    /**
     * Rate of the config run() opened the microphone with; it is the source rate for decimation.
     */
    private int hardwareRecordingFrequency;
    private int numChannels;
    /**
     * Limit on seconds of written output; it is checked only inside the progress-listener branch
     * of run(), so it takes effect only when a progress listener is set.
     */
    private int maxRecordingSeconds = 300;
    protected RecordingProgressListener progressListener;
    private AmplitudeListener amplitudeListener;
    private OutputStream outputStream;
    /**
     * Seconds value last sent to the progress listener; starting at 0 puts the first in-loop
     * report at 0.5 s.
     */
    private float lastReportedProgress;
    private RecordingErrorListener errorListener;
    private RecordingFinishedListener finishedListener;
    private Handler handler;
    /**
     * Running sum of absolute sample values for the current window; it and amplitudeSampleCount
     * are touched only by the recording loop.
     */
    private float amplitudeAccumulator;
    private int amplitudeSampleCount;
    /**
     * Samples per amplitude window, set to 100 in run() before reading starts.
     */
    private int amplitudeWindowSize;
    /**
     * One mean amplitude per finished window; the recording thread appends and pollAmplitude
     * removes, both synchronized on the queue itself.
     */
    ArrayDeque<Float> amplitudeQueue;
    public final float minVolume = 0.5f;
    /**
     * Set when no usable AudioRecord could be created or closing the output failed.
     */
    private boolean recordingFailed = false;
    private boolean dataWritten = false;
    /**
     * Scratch buffer reused for each little-endian header field; 2-byte fields use only its first
     * two bytes.
     */
    private byte[] headerBuffer = new byte[4];
    public final float maxVolume = 1.0f;
    /**
     * Byte rate of the written output; run() divides the byte count written by it to get recorded
     * seconds.
     */
    int bytesPerSecond;

    public RawRecorder() {
        // Uses the default WAV rate, not the hardware rate, because progress counts bytes after
        // decimation and resampling.
        this.bytesPerSecond = WavUtils.getDefaultSampleRate() * RawRecorder.getBytesPerSample();
        DebugLog.logInfo("bytesWrittenInOneSecond = " + this.bytesPerSecond);
        // run() takes its channel count from the chosen config, not from this value.
        this.setNumChannels(1);
        this.amplitudeQueue = new ArrayDeque<Float>();
        // Bound to the main looper, so amplitude callbacks run on the UI thread whichever thread
        // builds the recorder.
        this.handler = new Handler(Looper.getMainLooper());
        // Re-posts itself every 50 ms on the main thread until the recording thread has ended, so
        // the amplitude listener is called about 20 times a second.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (RawRecorder.this.amplitudeListener != null) {
                    RawRecorder.this.amplitudeListener.updateAmplitude();
                }
                // Before start() the thread's state is NEW, so ticks begin at construction, not at
                // start().
                if (RawRecorder.this.getState() != Thread.State.TERMINATED) {
                    RawRecorder.this.handler.postDelayed(this, 50L);
                }
            }
        });
        this.incrementInstanceCount();
    }

    public static synchronized ArrayList<String> findViableSampleRates() {
        // Cleared first so repeated probes do not add duplicate entries.
        RawRecorder.viableSampleRates.clear();
        String[] configs = sampleRateConfigs;
        int configCount = configs.length;
        int index = 0;
        do {
            if (index >= configCount) {
                return RawRecorder.viableSampleRates;
            }
            String config = configs[index];
            try {
                int[] parsed = RawRecorder.parseSampleRateConfig(config);
                int frequency = parsed[0];
                int channels = parsed[1];
                int minBufferSize = AudioRecord.getMinBufferSize(frequency, WavUtils.getInChannelConfig(channels), AudioFormat.ENCODING_PCM_16BIT);
                // getMinBufferSize returns a negative error code for unsupported parameters, so
                // only configs with a positive size are kept; the shared list itself is returned,
                // so callers see later refills.
                if (minBufferSize > 0) {
                    DebugLog.logInfo("viable: hardwareRecordingFrequency = %s, numChannels = %s", frequency, channels);
                    RawRecorder.viableSampleRates.add(config);
                }
            }
            catch (NumberFormatException e) {
                // A malformed entry is logged and skipped; the remaining entries are still probed.
                DebugLog.logError("parse error for sample rate config = %s ", config);
            }
            ++index;
        } while (true);
    }

    // Parses "<rate>[, mono|stereo]" into {rate, channelCount}.
    private static int[] parseSampleRateConfig(String config) {
        // "44100, mono" gives {44100, 1}, since any tail but "stereo" means one channel; "48000,
        // stereo" gives {48000, 2}; "22050" without a comma gives {22050, 1}. A non-numeric rate
        // throws NumberFormatException to the caller.
        int commaIndex = config.indexOf(",");
        int[] result = new int[2];
        if (commaIndex > -1) {
            result[0] = Integer.parseInt(config.substring(0, commaIndex).trim());
            if (config.substring(commaIndex + 1).trim().equalsIgnoreCase("stereo")) {
                result[1] = 2;
            } else {
                result[1] = 1;
            }
        } else {
            result[0] = Integer.parseInt(config.trim());
            result[1] = 1;
        }
        return result;
    }

    public static int getBytesPerSample() {
        return 2;
    }

    // 16-bit mono PCM WAV header; the RIFF and data sizes are written as 0.
    private void writeWavHeader(OutputStream outputStream) throws IOException {
        // Writes the canonical 44-byte header in order, each numeric field little-endian through
        // headerBuffer, so it must precede all sample bytes.
        outputStream.write("RIFF".getBytes(), 0, 4);
        WavUtils.writeIntLE(0, 4, this.headerBuffer);
        outputStream.write(this.headerBuffer, 0, 4);
        outputStream.write("WAVE".getBytes(), 0, 4);
        outputStream.write("fmt ".getBytes(), 0, 4);
        WavUtils.writeIntLE(16, 4, this.headerBuffer);
        outputStream.write(this.headerBuffer, 0, 4);
        // Audio format 1 (PCM), then channel count 1.
        WavUtils.writeIntLE(1, 2, this.headerBuffer);
        outputStream.write(this.headerBuffer, 0, 2);
        WavUtils.writeIntLE(1, 2, this.headerBuffer);
        outputStream.write(this.headerBuffer, 0, 2);
        WavUtils.writeIntLE(WavUtils.getDefaultSampleRate(), 4, this.headerBuffer);
        outputStream.write(this.headerBuffer, 0, 4);
        // Byte rate is sample rate times 2 bytes per mono sample; for example 22050 Hz gives
        // 44100.
        WavUtils.writeIntLE(WavUtils.getDefaultSampleRate() * RawRecorder.getBytesPerSample(), 4, this.headerBuffer);
        outputStream.write(this.headerBuffer, 0, 4);
        // Block align of 2 bytes, then 16 bits per sample.
        WavUtils.writeIntLE(2, 2, this.headerBuffer);
        outputStream.write(this.headerBuffer, 0, 2);
        WavUtils.writeIntLE(16, 2, this.headerBuffer);
        outputStream.write(this.headerBuffer, 0, 2);
        outputStream.write("data".getBytes(), 0, 4);
        WavUtils.writeIntLE(0, 4, this.headerBuffer);
        outputStream.write(this.headerBuffer, 0, 4);
    }

    private static synchronized void incrementInstanceCount() {
        RawRecorder.instanceCount = 1 + RawRecorder.instanceCount;
        DebugLog.logInfo("RawRecorder instance count=" + RawRecorder.instanceCount);
    }

    private static synchronized void decrementInstanceCount() {
        RawRecorder.instanceCount = -1 + RawRecorder.instanceCount;
        DebugLog.logInfo("RawRecorder instance count=" + RawRecorder.instanceCount);
    }

    public void setNumChannels(int numChannels) {
        // Values of 0 or less are ignored and the previous count is kept.
        if (numChannels > 0) {
            this.numChannels = numChannels;
        }
    }

    public void setErrorListener(RecordingErrorListener recordingErrorListener) {
        this.errorListener = recordingErrorListener;
    }

    public void setFinishedListener(RecordingFinishedListener recordingFinishedListener) {
        this.finishedListener = recordingFinishedListener;
    }

    public void setAmplitudeListener(AmplitudeListener amplitudeListener) {
        this.amplitudeListener = amplitudeListener;
    }

    public void setProgressListener(RecordingProgressListener recordingProgressListener) {
        this.progressListener = recordingProgressListener;
    }

    public void setOutputStream(OutputStream outputStream) {
        // Must be set before the thread starts, because run() checks it first and treats null as
        // fatal.
        this.outputStream = outputStream;
    }

    public void setMaxRecordingSeconds(int maxRecordingSeconds) {
        this.maxRecordingSeconds = maxRecordingSeconds;
    }

    public boolean isRecordingFailed() {
        return this.recordingFailed;
    }

    // Returns the oldest averaged amplitude, or -1 if none is queued.
    public float pollAmplitude() {
        synchronized (this.amplitudeQueue) {
            float amplitude;
            if (this.amplitudeQueue.isEmpty()) {
                amplitude = -1.0f;
            } else {
                amplitude = this.amplitudeQueue.removeFirst().floatValue();
            }
            return amplitude;
        }
    }

    @Override
    public void run() {
        // Defaults only; the config that succeeds overwrites both.
        int bufferSize = 0;
        int channels = 1;
        AudioRecord audioRecord = null;
        try {
            // A fatal error here is caught below too, so the finally block still runs.
            if (this.outputStream != null) {
                try {
                    this.writeWavHeader(this.outputStream);
                    DebugLog.logInfo("wrote wave header..");
                }
                catch (IOException e) {
                    // Fatal, since the header has to come before the samples.
                    this.reportError(e.getMessage(), true);
                }
            } else {
                this.reportError("outputStream is null", true);
            }
            ArrayList<String> sampleRatesToTry = new ArrayList<String>();
            // Iterate a copy so that a concurrent findViableSampleRates(), which clears the shared
            // list, cannot disturb this loop. The probe and the copy hold its lock.
            synchronized (RawRecorder.class) {
                // The probe runs only while the cache is empty, so later recordings reuse its
                // result.
                if (RawRecorder.viableSampleRates.size() == 0) {
                    RawRecorder.findViableSampleRates();
                }
                sampleRatesToTry.addAll(viableSampleRates);
            }
            if (sampleRatesToTry.size() <= 0) {
                // AssertionError is not caught by the IllegalStateException handler below; it
                // leaves run() after the finally block.
                throw new AssertionError("sampleRatesToTryInOrder.size() > 0");
            }
            Iterator<String> iterator = sampleRatesToTry.iterator();
            // Tries configs in order and keeps the first whose AudioRecord constructor succeeds;
            // if none does, audioRecord stays null.
            while (true) {
                if (!iterator.hasNext()) {
                    audioRecord = null;
                    break;
                }
                String config = iterator.next();
                int[] parsed;
                try {
                    parsed = RawRecorder.parseSampleRateConfig(config);
                }
                catch (NumberFormatException e) {
                    audioRecord = null;
                    DebugLog.logError("parse error for sample rate config = %s ", config);
                    continue;
                }
                this.hardwareRecordingFrequency = parsed[0];
                channels = parsed[1];
                bufferSize = AudioRecord.getMinBufferSize(this.hardwareRecordingFrequency, WavUtils.getInChannelConfig(channels), AudioFormat.ENCODING_PCM_16BIT);
                // A non-positive size means the device rejects this rate and channel pair, so the
                // next config is tried.
                if (bufferSize <= 0) {
                    continue;
                }
                DebugLog.logInfo("min buffer size = " + bufferSize);
                DebugLog.logInfo("using hardwareRecordingFrequency = %s, numChannels = %s", this.hardwareRecordingFrequency, channels);
                // The recorder and read buffer get twice the minimum; for example a 3584-byte
                // minimum becomes 7168.
                bufferSize *= 2;
                DebugLog.logInfo("using actual buffer size of " + bufferSize);
                try {
                    audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, this.hardwareRecordingFrequency, WavUtils.getInChannelConfig(channels), AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                }
                catch (IllegalArgumentException e) {
                    audioRecord = null;
                    DebugLog.logError(" audio record error %s ", e.getMessage());
                    continue;
                }
                break;
            }
            // A null message skips the listener; the throw is caught below, and the finally block
            // still releases resources.
            if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                this.recordingFailed = true;
                this.reportError(null, true);
            }
            int frequency = this.hardwareRecordingFrequency;
            this.amplitudeWindowSize = 100;
            int playbackRate = WavUtils.getDefaultSampleRate();
            byte[] readBuffer = new byte[bufferSize];
            byte[] sampleBuffer = null;
            int sampleSum = 0;
            int sampleCount = 0;
            // Integer decimation toward the default rate: 44100 Hz against 22050 gives 2 and
            // exactly 22050; against 16000 it gives 2 (truncated) and leaves 22050 Hz. Multiplying
            // by the channel count makes stereo at decimation 2 a factor of 4.
            int decimation = Math.max(frequency / playbackRate, 1);
            int downsamplingFactor = decimation * channels;
            int effectiveRate = frequency / decimation;
            DebugLog.logInfo("effectiveDownsamplingFactor = %s", downsamplingFactor);
            byte[] interpBuffer;
            int sourceStep;
            int targetStep;
            if (frequency % playbackRate != 0) {
                // The decimated rate still differs from the playback rate, so resample into a larger buffer.
                float bufRatio = (float) playbackRate / effectiveRate * 1.1f;
                DebugLog.logInfo("playbackRate = %s, effectiveRR = %s", playbackRate, effectiveRate);
                DebugLog.logInfo("bufRatio = %s", bufRatio);
                int interpSize = WavUtils.alignDown(Math.round(bufRatio * bufferSize), 2);
                interpBuffer = new byte[interpSize];
                DebugLog.logInfo("interpBuffer size = %s bytes ", interpSize);
                // Dividing by the gcd gives the smallest step pair: gcd(16000, 22050) = 50, so
                // sourceStep is 441 and targetStep 320.
                int divisor = WavUtils.gcd(playbackRate, effectiveRate);
                sourceStep = effectiveRate / divisor;
                targetStep = playbackRate / divisor;
            } else {
                // The rates already match after decimation, so no resampling buffer is needed.
                targetStep = 1;
                sourceStep = 1;
                interpBuffer = null;
            }
            // startRecording() throws IllegalStateException on an uninitialized recorder, which
            // the handler below also catches.
            audioRecord.startRecording();
            if (this.progressListener != null) {
                // Reports 0 s once, before any data is read.
                this.progressListener.currentRecordingProgressState(0.0f);
            }
            int totalBytes = 0;
            while (!this.stopped) {
                // Blocking read of up to bufferSize bytes; stopped is checked only between reads,
                // so a stop request takes effect once the current read returns.
                int read = audioRecord.read(readBuffer, 0, bufferSize);
                // On these two codes, recording ends without an error listener; with one, the loop
                // keeps reading. Any other negative code (ERROR, ERROR_DEAD_OBJECT) ends the
                // recording.
                if (read == AudioRecord.ERROR_INVALID_OPERATION) {
                    this.reportError("read() returned AudioRecord.ERROR_INVALID_OPERATION", false);
                } else if (read == AudioRecord.ERROR_BAD_VALUE) {
                    this.reportError("read() returned AudioRecord.ERROR_BAD_VALUE", false);
                } else if (read < 0) {
                    this.reportError("read() returned AudioRecord error " + read, true);
                }
                try {
                    if (read > 0) {
                        // downsamplingFactor is at least 1, so every positive read goes through
                        // decimateAverage in place, and its result replaces read as the byte
                        // count.
                        if (downsamplingFactor > 0) {
                            sampleBuffer = readBuffer;
                            read = WavUtils.decimateAverage(readBuffer, readBuffer, read, downsamplingFactor);
                        }
                        sampleBuffer = readBuffer;
                        if (interpBuffer != null) {
                            // Takes a sample count (bytes / 2); its result serves as the byte
                            // count for interpBuffer below.
                            read = WavUtils.resampleLinear16(readBuffer, interpBuffer, read / 2, sourceStep, targetStep);
                            sampleBuffer = interpBuffer;
                        }
                    }
                    // Steps two bytes per 16-bit sample; when read is 0 or negative the body does
                    // not run.
                    for (int position = 0; position < read; position += 2) {
                        sampleSum += WavUtils.bytesToShort(sampleBuffer[position], sampleBuffer[position + 1]);
                        sampleCount++;
                        // sampleSum and sampleCount are cleared after every sample, so sample
                        // equals the value just read.
                        short sample = (short) (sampleSum / sampleCount);
                        this.amplitudeAccumulator = Math.abs((float) sample) + this.amplitudeAccumulator;
                        this.amplitudeSampleCount++;
                        // Queue the mean absolute amplitude once a full window has been collected.
                        if (this.amplitudeSampleCount >= this.amplitudeWindowSize) {
                            synchronized (this.amplitudeQueue) {
                                // For example 100 samples all of magnitude 1000 queue 1000.0, and
                                // the window restarts.
                                this.amplitudeQueue.add(this.amplitudeAccumulator / this.amplitudeSampleCount);
                                this.amplitudeAccumulator = 0.0f;
                                this.amplitudeSampleCount = 0;
                            }
                        }
                        sampleCount = 0;
                        sampleSum = 0;
                        // Low byte first, then high byte, matching the header's little-endian PCM;
                        // -2 (0xFFFE) writes 0xFE, then 0xFF.
                        this.outputStream.write(sample & 0xff);
                        this.outputStream.write((sample & 0xff00) >> 8);
                    }
                    this.dataWritten = true;
                    // Counts output bytes after decimation and resampling, in step with
                    // bytesPerSecond; negative error codes add nothing.
                    totalBytes = Math.max(read, 0) + totalBytes;
                    if (this.progressListener != null) {
                        float recordedSeconds = (float) totalBytes / this.bytesPerSecond;
                        // Reports at most every 0.5 s; with bytesPerSecond at 44100, each further
                        // 22050 bytes triggers the next report.
                        if (recordedSeconds - this.lastReportedProgress >= 0.5f) {
                            this.progressListener.currentRecordingProgressState(recordedSeconds);
                            this.lastReportedProgress = recordedSeconds;
                        }
                        if (recordedSeconds >= this.maxRecordingSeconds) {
                            DebugLog.logInfo("recordedTime has just exceeded maximum allowable time of %s seconds. ending recording..", this.maxRecordingSeconds);
                            // The current pass finishes, and the loop exits at its next check.
                            this.setStopped(true);
                        }
                    }
                }
                catch (IOException e) {
                    // Non-fatal: with an error listener the loop keeps reading; without one the
                    // exception ends recording.
                    this.reportError("_outputStream.write(curVal)", false);
                }
            }
        }
        catch (IllegalStateException e) {
            // Every reportError throw lands here, as does one from startRecording(); the message
            // is only logged, and the finally block cleans up.
            DebugLog.logInfo("ERROR:" + e.getMessage());
        }
        finally {
            try {
                if (this.outputStream != null) {
                    // Runs after failures too, so the header and any samples already written reach
                    // the stream.
                    this.outputStream.flush();
                    this.outputStream.close();
                    DebugLog.logInfo("properly closed data output stream..");
                }
            }
            catch (IOException e) {
                DebugLog.logError(e.getMessage());
                // The output may be incomplete, so the finished listener sees a failed recording.
                this.recordingFailed = true;
            }
            if (audioRecord != null) {
                // stop() applies only to a started recorder.
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
                // Frees the native recorder whether or not recording started.
                audioRecord.release();
            }
            if (this.finishedListener != null) {
                // Runs on every path through finally, after the stream is closed and
                // recordingFailed has its final value.
                this.finishedListener.onFinished();
            }
        }
        // Reached only when no uncaught throwable escapes, so not after the AssertionError above.
        this.decrementInstanceCount();
    }

    /**
     * Called from run() once cleanup is done, whether recording succeeded or failed.
     */
    public static interface RecordingFinishedListener {
        public void onFinished();
    }

    /**
     * Receives reportError messages from run(); returning normally lets non-fatal errors continue
     * the loop.
     */
    public static interface RecordingErrorListener {
        public void onError(String message);
    }

}
