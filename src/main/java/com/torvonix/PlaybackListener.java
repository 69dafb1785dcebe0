/*
 * Receives progress reports, each with two caller-set tags and a value, and a completion call.
 */
package com.torvonix;

public interface PlaybackListener
{
    void onProgress(String tag1, String tag2, int value);
    void onFinished();
}
