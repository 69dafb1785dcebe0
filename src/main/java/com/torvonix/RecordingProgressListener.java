/*
 * Receives the recorded time in seconds, reported about every half second.
 */
package com.torvonix;

public interface RecordingProgressListener {
    void currentRecordingProgressState(float time);
}
