/*
 * AudioSink backed by a DataOutputStream over any OutputStream; DataOutputStream supplies write,
 * flush and close, and the sink reports itself as seekable and not streaming.
 */
package com.torvonix;

import java.io.DataOutputStream;
import java.io.OutputStream;

public class WavOutputStream extends DataOutputStream implements AudioSink {

    public WavOutputStream(OutputStream stream) {
        super(stream);
    }

    @Override
    public boolean isSeekable() {
        return true;
    }

    @Override
    public boolean isStreaming() {
        return false;
    }
}
