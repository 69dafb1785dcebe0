/*
 * Destination for raw audio bytes that also reports whether it supports seeking and streaming.
 */
package com.torvonix;

import java.io.IOException;

public interface AudioSink {

    boolean isSeekable();

    boolean isStreaming();

    void close() throws IOException;

    void flush() throws IOException;

    void write(final byte[] data, final int offset, final int length) throws IOException;

}
