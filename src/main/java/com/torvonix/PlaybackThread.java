/*
 * Plays raw 16-bit PCM through an AudioTrack in streaming mode at 22050 Hz. Producers call
 * enqueue, which stores bytes in a fixed 64000-byte ring buffer and blocks while it is full. run
 * pumps chunks from that buffer into the track until it is aborted or released, or until the
 * buffer is empty after requestStop. lock guards track so release cannot null it during a write.
 * The finally block releases the track, then notifies the listener.
 */
package com.torvonix;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class PlaybackThread  extends PlayerThread {
    public final int frameSize = WavUtils.getDefaultSampleRate();
    public final int sampleRate = 22050; //comes into play when using AudioTrack

    private int lastProgressValue = 0;

    int minBufferSize;
    private AudioTrack track;

    /**
     * Not growable, so enqueue waits while the buffer has no room for the new bytes.
     */
    private ByteRingBuffer ringBuffer = new ByteRingBuffer(64000, false);
    /**
     * Two-slot result of getReadableCounts: the tail run and the front run of the next chunk.
     */
    private int[] writeCounts;
    private Object lock = new Object();

    private volatile boolean stopWhenDrained = false;
    private volatile boolean aborted = false;

    int chunkSize; //write chunk size
    private int channels; //number of playback channels (1 or 2)
    private int bytesWritten = 0;
    private boolean closed = false;

    private static int instanceCount = 0;

    protected PlaybackListener listener;

    private int bytesPerSecond;

    private String tag1, tag2;

    public PlaybackThread(int channels)
    {
        super();
        writeCounts = new int[2];
        this.channels = channels;

        minBufferSize = AudioTrack.getMinBufferSize (sampleRate,
                WavUtils.getOutChannelConfig(channels),
                AudioFormat.ENCODING_PCM_16BIT);

        track = new AudioTrack (AudioManager.STREAM_MUSIC,
                sampleRate,
                WavUtils.getOutChannelConfig(channels),
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize,
                AudioTrack.MODE_STREAM);

        DebugLog.logInfo("playback: sampleRate = %s, numPlaybackChannels = %s, bufferSize = %s ", sampleRate, channels, minBufferSize);

        // A chunk is half the minimum track buffer, rounded down to an even count so whole 16-bit
        // values are written: 3534 gives 1767, then 1766.
        chunkSize = minBufferSize / 2;
        if (chunkSize % 2 == 1)
            --chunkSize;

        DebugLog.logInfo("write chunk size = " + chunkSize);

        tag1 = "";
        tag2 = "";

        // Two bytes per sample per channel: 44100 for mono, 88200 for stereo.
        bytesPerSecond = (channels * sampleRate * 2);
        DebugLog.logInfo("bytesInOneSecond = " + bytesPerSecond);

        incrementInstances();
    }

    private static synchronized void incrementInstances() {
        ++instanceCount;
    }

    private static synchronized void decrementInstances() {
        --instanceCount;
    }

    private void pumpChunk() {
        int numPendingBytes = ringBuffer.getPendingBytes();

        //see if we have anything to pump
        if (numPendingBytes != 0) {
            //there's stuff to pump

            int numBytesToWrite = Math.min(chunkSize, numPendingBytes);
            // Writes straight from the ring buffer's array, in up to two runs when the chunk
            // crosses its end, and consumes the bytes only afterwards so the producer cannot
            // overwrite them mid-write.
            byte[] buffer = ringBuffer.getBuffer();

            ringBuffer.getReadableCounts(numBytesToWrite, writeCounts);

            // write to the output stream - this call will block until all of the data is written to the stream
            //use the synchronize block
            synchronized( lock )
            {
                if ( track != null ) {
                    if (writeCounts[0] > 0)
                        track.write(buffer, ringBuffer.getReadPosition(), writeCounts[0]);

                    if (writeCounts[1] > 0)
                        track.write(buffer, 0, writeCounts[1]);

                    ringBuffer.consume(writeCounts[0] + writeCounts[1]);
                }
            }
            bytesWritten += numBytesToWrite;

            //progress reporter if listener was initialized
            if (listener !=null)
            {
                // Progress comes from bytes written: in mono, 66150 bytes is 1.5 s, which gives 15
                // before WavUtils.alignDown with 10; the listener is called only when the value
                // changes.
                int progressValue = WavUtils.alignDown(Math.round((float)bytesWritten/bytesPerSecond * 10),  10);
                if (lastProgressValue != progressValue)
                {
                    listener.onProgress(tag1, tag2, progressValue);
                    lastProgressValue=progressValue;
                }
            }
        }
    }

    public void requestStop() {
        stopWhenDrained = true;
    }

    public void setListener(PlaybackListener listener)
    {
        this.listener = listener;
    }

    public void setTags(String tag1, String tag2)
    {
        this.tag1 = tag1;
        this.tag2 = tag2;
    }

    public void setAborted(boolean abort){
        aborted = abort;
    }

    public void enqueue(byte[] data, int offset, int len)
    {
        ringBuffer.write(data, offset, len);
    }

    public void release() {
        if (!closed) {
            // Set before releasing, so a second call, such as the one in run's finally block, does
            // nothing.
            closed = true;

            synchronized (lock) {
                // Clearing wakes any producer blocked in enqueue.
                ringBuffer.clear();
                if (track != null) {
                    track.flush();
                    track.release();
                    track = null;
                }
            }
        }
    }

    @Override
    public void run()
    {
        track.play();
        try
        {
            while (true) {
                synchronized( lock )
                {
                    // A release from another thread ends the loop here.
                    if ( track == null ) {
                        break;
                    }
                }

                if (aborted)
                    break;

                if (ringBuffer.getPendingBytes() == 0) {
                    // Waits up to about 100 ms for at least one 16-bit value before deciding
                    // whether to pump or stop.
                    ringBuffer.waitForBytes(2, 100);
                }

                if (ringBuffer.getPendingBytes() > 0) {
                    pumpChunk();
                } else if (stopWhenDrained) {
                    break;
                }

            }
        }
        finally {
            release();

            if (listener!=null)
            {
                listener.onFinished();
            }
        }

        decrementInstances();
    }
}
