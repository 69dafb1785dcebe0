/*
 * Callback that RawRecorder calls on the main thread about every 50 ms.
 */
package com.torvonix;

public interface AmplitudeListener {
    void updateAmplitude();
}
