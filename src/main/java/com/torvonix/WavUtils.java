/*
 * Static helpers for 16-bit little-endian PCM audio. They convert between float samples, shorts
 * and byte pairs, widen mono samples to stereo or four channels, decimate, resample linearly, and
 * write and later patch a 44-byte WAV header. A recording starts with a call to writeWavHeader,
 * then the PCM bytes are appended, and then fixWavHeader or patchWavHeader sets both size fields
 * from the real file length. writeWavHeader and fixWavHeader share the static scratchBytes buffer,
 * and cubicEase keeps its intermediates in the static fields coeff1 and coeff2.
 */
package com.torvonix;

import android.media.AudioFormat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Random;

public class WavUtils {

    private static float density = 0.0f;
    private static float densityDpi = 0.0f;

    private static String spaceTag = "__space__";

    private static float coeff1 = 0.0f;
    private static float coeff2 = 0.0f;

    /**
     * Reused by each writeIntLE call during header writing; its contents hold only until the next
     * writeIntLE call.
     */
    private static byte[] scratchBytes = new byte[4];

    // Catmull-Rom interpolation between p1 and p2 at position t
    public static float cubicEase(float t, float p0, float p1, float p2, float p3) {
        // coeff1 and coeff2 are 3*p2 and 3*p1, so the result is 0.5*t*((p2-p0) + (4p2+2p0-5p1-p3 +
        // (3p1-3p2-p0+p3)t)t) + p1, which gives p1 at t=0 and p2 at t=1.
        coeff1 = p2 + p2 + p2;
        coeff2 = p1 + p1 + p1;
        return 0.5f * t * ((p2 - p0) + (coeff1 + p2 + p0 + p0 - (coeff2 + p1 + p1) - p3
                        + (coeff2 - coeff1 - p0 + p3) * t) * t) + p1;
    }

    public static int getDefaultSampleRate() {
        return 11025;
    }

    public static int getOutChannelConfig(int channels) {
        // Any count other than 2, including 1 or 4, maps to mono.
        return (channels == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
    }

    public static int gcd(int a, int b) {
        // Euclid's algorithm: gcd(12, 18) goes to gcd(18, 12), then gcd(12, 6), then gcd(6, 0),
        // and returns 6.
        return (b != 0) ? gcd(b, a % b) : a;
    }

    /**
     * Performs scale*scale random pair swaps and skips draws where both indices match; scale 10
     * gives 100 draws. An empty list makes nextInt(0) throw unless scale is 0.
     */
    public static void shuffle(Random rd, ArrayList<Integer> list, int scale) {
        int numShuffles = scale * scale;
        for (int i = 0; i < numShuffles; i++) {
            int a = rd.nextInt(list.size());
            int b = rd.nextInt(list.size());
            if (a != b) {
                // Elements are unboxed to int, so a null element throws NullPointerException.
                int moved = list.get(a);
                int x = list.get(b);
                // swap
                list.set(b, moved);
                list.set(a, x);

            }
        }
    }

    public static int floatToPcm16Default(float[] a, int n, byte[] dst) {
        return floatToPcm16(a, n, dst, 0);
    }

    /**
     * Scales by 32768, rounds, clamps to the 16-bit range and writes low byte then high byte from
     * dstPos. For example, 0.5 becomes 16384 (bytes 0x00, 0x40), and 1.0 becomes 32768 clamped to
     * 32767 (0xFF, 0x7F). Returns 2*n.
     */
    public static int floatToPcm16(float[] a, int n, byte[] dst, int dstPos) {
        int movedBytes = 0;
        int v = 0;
        byte lo = 0;
        byte hi = 0;
        for (int i = 0; i < n; i++) {
            v = Math.round(a[i] * 32768.0f);
            if (v < -32768) {
                v = -32768;
            }
            if (v > 32767) {
                v = 32767;
            }
            if (v < 0) {
                // Adding 65536 gives the two's-complement 16-bit pattern that the masks below
                // split into bytes; -1 becomes 65535, which gives 0xFF, 0xFF.
                v = 65536 + v;
            }
            lo = (byte) (v & 0x000000FF);
            hi = (byte) ((v & 0x0000FF00) >> 8);

            dst[dstPos] = lo;
            dstPos++;
            dst[dstPos] = hi;
            dstPos++;
            movedBytes += 2;
        }
        return movedBytes;
    }

    /**
     * pos counts input position in units of 1/inWidth frame, and each output advances it by step,
     * so output length is about numInFrames*inWidth/step. With 3 frames, inWidth 2 and step 1, the
     * loop writes 6 values and stops when pos reaches 6. step must be positive for pos to ever
     * reach the end.
     */
    public static int resampleFloat(float[] src, float[] dst, int numInFrames,
                                    int step, int inWidth, int outPos) {

        int i0 = 0;
        int i1 = 0;
        int numFrames = 0;
        int frac = 0;
        float before = 0.0f;
        float after = 0.0f;
        float x = 0.0f;
        int pos = 0;
        while (true) {
            i0 = pos / inWidth;
            i1 = i0 + 1;
            frac = pos % inWidth;

            // Clamping pairs the last frame with itself instead of indexing past numInFrames, so
            // the tail holds the final value.
            if (i1 >= numInFrames) {
                i1 = numInFrames - 1;
            }
            if ((i0 >= numInFrames)) {
                break;
            }

            before = src[i0];
            after = src[i1];
            // The weight is frac/inWidth; with before 0.2, after 0.6, frac 1 and inWidth 4, the
            // result is 0.3.
            x = (before + (((after - before) * frac) / inWidth)); // interpolate
            dst[outPos] = x;
            outPos++;
            numFrames++;
            pos += step;
        }
        return numFrames;
    }


    /**
     * Reads from index 0 of in and writes inBytes/2 floats starting at dstPos; an odd trailing
     * byte is ignored. The returned count rises once per sample, so 6 bytes return 3.
     */
    public static int pcm16ToFloat(byte[] in, int inBytes, float[] dst, int dstPos) {
        int arrayPos = 0;
        int numBytes = 0;
        int lo = 0;
        int hi = 0;
        int v = 0;
        for (int i = 0; i < inBytes / 2; i++) {
            lo = in[arrayPos];
            if (lo < 0) {
                lo += 256;
            }
            arrayPos++;
            hi = in[arrayPos];
            // Both branches first make hi unsigned, and the test below restores the sign; bytes
            // 0x00, 0x80 give 32768, then -32768, then -1.0.
            if (hi >= 0) {
                v = lo + (hi << 8);
            } else {
                hi += 256;
                v = lo + (hi << 8);
            }
            if (v > 32767) {
                v -= 65536;
            }
            dst[dstPos + i] = (float) v / 32768.0f;
            arrayPos++;
            numBytes++;
        }
        return numBytes;
    }

    /**
     * Same byte decoding as pcm16ToFloat, but each sample is stored as a raw short without
     * scaling.
     */
    public static int pcm16ToShort(byte[] in, int inBytes, short[] dst, int dstPos) {
        int arrayPos = 0;
        int numBytes = 0;
        int lo = 0;
        int hi = 0;
        int v = 0;
        for (int i = 0; i < inBytes / 2; i++) {
            lo = in[arrayPos];
            if (lo < 0) {
                lo += 256;
            }
            arrayPos++;
            hi = in[arrayPos];
            if (hi >= 0) {
                v = lo + (hi << 8);
            } else {
                hi += 256;
                v = lo + (hi << 8);
            }
            if (v > 32767) {
                v -= 65536;
            }
            dst[dstPos + i] = (short) v;
            arrayPos++;
            numBytes++;
        }
        return numBytes;
    }

    public static int alignUp(int a, int b) {
        int c = Math.abs(b);
        // Rounds a up to a multiple of |b|; alignUp(10, 4) is 4*(13/4) = 12. Division truncates
        // toward zero, so alignUp(-5, 4) is 0.
        return c * ((c - 1 + a) / c);
    }

    public static int alignDown(int a, int b) {
        // alignDown(10, 4) is 8; truncation toward zero makes alignDown(-5, 4) equal -4.
        return (a / b) * b;
    }

    /**
     * a is the low byte and b the high byte: (0x34, 0x12) gives 0x1234, and (0xFF, 0xFF) gives -1.
     */
    public static short bytesToShort(byte a, byte b) {
        int lo = a;
        int hi = b;
        int v = 0;
        if (lo < 0) {
            lo += 256;
        }
        if (hi >= 0) {
            v = lo + (hi << 8);
        } else {
            hi += 256;
            v = lo + (hi << 8);
        }
        if (v > 32767) {
            v -= 65536;
        }
        return (short) v;
    }

    /**
     * Replaces each group of skipSamples samples, read from index 0, with their integer average;
     * samples 100 and 300 with skipSamples 2 give 200. The loop reads whole groups, so input needs
     * 2*skipSamples bytes for every group started. skipSamples 0 throws ArithmeticException at the
     * division.
     */
    public static int decimateAverage(byte[] input, byte[] output, int inBytes, int skipSamples) {
        int numBytes = 0;
        short v = 0;
        int movedBytes = 0;
        int arrayPos = 0;
        int accum = 0;
        byte[] twoBytes = new byte[2];
        while (movedBytes < inBytes) {
            accum = 0;
            for (int i = 0; i < skipSamples; i++) {
                twoBytes[0] = input[arrayPos];
                arrayPos++;
                twoBytes[1] = input[arrayPos];
                arrayPos++;

                v = bytesToShort(twoBytes[0], twoBytes[1]);
                accum += v;
            }
            // Integer division truncates toward zero, so an average of -1.5 is stored as -1.
            v = (short) (accum / skipSamples);

            output[numBytes] = (byte) (v & 0x000000FF);
            numBytes++;
            output[numBytes] = (byte) ((v & 0x0000FF00) >> 8);
            numBytes++;
            movedBytes += 2 * skipSamples; // 2 bytes per sample
        }
        return numBytes;
    }

    /**
     * Uses the same fixed-point stepping as resampleFloat on 16-bit frames, writes from dst index
     * 0 and returns 2 bytes per output frame.
     */
    public static int resampleLinear16(byte[] src, byte[] dst, int numInFrames,
                                       int step, int inWidth) {

        int i0 = 0;
        int i1 = 0;
        int frac = 0;
        short sb = 0;
        short sa = 0;
        float x = 0;
        int outBytes = 0;
        int pos = 0;
        while (true) {
            i0 = pos / inWidth;
            i1 = i0 + 1;
            frac = pos % inWidth;

            if (i1 >= numInFrames) {
                i1 = numInFrames - 1;
            }
            if ((i0 >= numInFrames)) {
                break;
            }

            sb = bytesToShort(src[i0 * 2], src[i0 * 2 + 1]);
            sa = bytesToShort(src[i1 * 2], src[i1 * 2 + 1]);

            // The product and division are int arithmetic done before the float add; with sb 100,
            // sa 103, frac 1 and inWidth 2, the step is 3/2 = 1, which gives 101.
            x = sb + (((sa - sb) * frac) / inWidth); // interpolate

            sb = (short) x;
            dst[outBytes * 2] = (byte) (sb & 0x000000FF);
            // The shift sign-extends, but the byte cast keeps only the low 8 bits of the result,
            // which are the high byte of the sample.
            dst[outBytes * 2 + 1] = (byte) (sb >> 8);
            outBytes++;
            pos += step;
        }

        return outBytes * 2;
    }

    /**
     * Each sample becomes 8 bytes with the same 16-bit value in four channels, so n samples fill
     * 8*n bytes of dst from index 0.
     */
    public static int floatToPcm16Quad(float[] a, int n, byte[] dst) {
        int movedBytes = 0;
        int v = 0;
        byte lo = 0;
        byte hi = 0;

        int stereoPos = 0;
        int i = 0;
        while (i < n) {
            v = Math.round(a[i] * 32768.0f);
            if (v < -32768) {
                v = -32768;
            }
            if (v > 32767) {
                v = 32767;
            }
            if (v < 0) {
                v = 65536 + v;
            }

            lo = (byte) (v & 0x000000FF);
            hi = (byte) ((v & 0x0000FF00) >> 8);

            dst[stereoPos] = lo;
            stereoPos++;
            dst[stereoPos] = hi;
            stereoPos++;

            // duplicate into 3 more channels, 2 bytes per channel
            for (int k = 0; k < 3; k++) {
                dst[stereoPos] = lo;
                stereoPos++;
                dst[stereoPos] = hi;
                stereoPos++;
            }
            i++;
            movedBytes += 8;
        }
        return movedBytes;
    }

    /**
     * Each sample is written to both left and right, giving 4*n bytes from index 0.
     */
    public static int floatToPcm16Stereo(float[] a, int n, byte[] dst) {
        int movedBytes = 0;
        int v = 0;
        byte lo = 0;
        byte hi = 0;

        int stereoPos = 0;
        int i = 0;
        while (i < n) {
            v = Math.round(a[i] * 32768.0f);
            if (v < -32768) {
                v = -32768;
            }
            if (v > 32767) {
                v = 32767;
            }
            if (v < 0) {
                v = 65536 + v;
            }

            lo = (byte) (v & 0x000000FF);
            hi = (byte) ((v & 0x0000FF00) >> 8);

            dst[stereoPos] = lo;
            stereoPos++;
            dst[stereoPos] = hi;
            stereoPos++;

            // duplicate 1 channel and 2 bytes per channel
            for (int k = 0; k < 1; k++) {
                dst[stereoPos] = lo;
                stereoPos++;
                dst[stereoPos] = hi;
                stereoPos++;
            }

            i++;
            movedBytes += 4;
        }
        return movedBytes;
    }

    /**
     * Writes the lowest bytes bytes of value into dst[0..bytes), low byte first; 16 with 4 bytes
     * gives 0x10, 0, 0, 0. The shift is arithmetic, so negative values fill the upper bytes with
     * 0xFF.
     */
    public static void writeIntLE(int value, int bytes, byte[] dst) {
        int mask = 255;
        for (int i = 0; i < bytes; i++) {
            dst[i] = (byte) (value & mask);
            value >>= 8;
        }
    }

    /**
     * densityDpi is 160 times the display density; 0.5 gives 80.
     */
    public static void setDensity(float value) {
        density = value;
        densityDpi = 160.0f * value;
    }

    public static float getDensity() {
        return density;
    }

    /**
     * Writes the 44-byte PCM header. The RIFF size sits at offset 4 and the data size at offset
     * 40, and fixWavHeader rewrites both. extra is the data length in bytes, and the RIFF size is
     * 36 + extra, which is the file length minus 8. byteRate and block align are computed for 2
     * bytes per sample in each channel.
     */
    public static void writeWavHeader(AudioSink out, int sampleRate, int numChannels, int extra) throws IOException {
        int twobytes = 2;
        // For 11025 Hz stereo, byteRate is 11025*2*2 = 44100 and block align is 4.
        int byteRate = sampleRate * twobytes * numChannels;

        out.write("RIFF".getBytes(), 0, 4);
        int fsize = 36 + extra;
        writeIntLE(fsize, 4, scratchBytes);
        out.write(scratchBytes, 0, 4);
        out.write("WAVE".getBytes(), 0, 4);

        out.write("fmt ".getBytes(), 0, 4);
        // A fmt chunk of 16 bytes with format 1 marks plain uncompressed PCM with no extension
        // fields.
        int pcmSize = 16;
        writeIntLE(pcmSize, 4, scratchBytes);
        out.write(scratchBytes, 0, 4);
        int pcmFormat = 1;
        writeIntLE(pcmFormat, 2, scratchBytes);
        out.write(scratchBytes, 0, 2);
        writeIntLE(numChannels, 2, scratchBytes);
        out.write(scratchBytes, 0, 2);
        writeIntLE(sampleRate, 4, scratchBytes);
        out.write(scratchBytes, 0, 4);
        writeIntLE(byteRate, 4, scratchBytes);
        out.write(scratchBytes, 0, 4);
        writeIntLE(twobytes * numChannels, 2, scratchBytes);
        out.write(scratchBytes, 0, 2);
        int bitsPerSample = 16;
        writeIntLE(bitsPerSample, 2, scratchBytes);
        out.write(scratchBytes, 0, 2);
        out.write("data".getBytes(), 0, 4);
        writeIntLE(extra, 4, scratchBytes);
        out.write(scratchBytes, 0, 4);
    }

    /**
     * The file opens read-write; fixWavHeader closes it, so this method leaves nothing open.
     */
    public static void patchWavHeader(File path) throws IOException {
        RandomAccessFile file = new RandomAccessFile(path, "rw");
        fixWavHeader(file);
    }

    public static void fixWavHeader(RandomAccessFile file) throws IOException {
        // A 1044-byte file gives extra 1000, so 1036 is written at offset 4 and 1000 at offset 40.
        // The file is closed at the end and must not be used after this call.
        int length = (int) file.length();
        int extra = length - 44;
        // These offsets assume the exact 44-byte layout that writeWavHeader produces.
        file.seek(4);
        int fsize = 36 + extra;
        writeIntLE(fsize, 4, scratchBytes);
        writeBytes(file, 4, scratchBytes);
        file.seek(40);
        writeIntLE(extra, 4, scratchBytes);
        writeBytes(file, 4, scratchBytes);
        file.close();
    }

    public static void writeBytes(RandomAccessFile file, int len, byte[] buf) throws IOException {
        for (int i = 0; i < len; i++) {
            // Each RandomAccessFile.write call stores the low 8 bits of one buffer entry.
            file.write(buf[i]);
        }
    }

    /**
     * Unsigned result in 0..65535: bytes 0xFF, 0xFF give 65535, where bytesToShort gives -1.
     */
    public static int readShortLE(byte[] in, int pos) {
        int v = 0;
        int s = 1;
        for (int i = pos; i < pos + 2; i++) {
            if (in[i] >= 0) {
                v += in[i] * s;
            } else {
                v += (in[i] + 256) * s;
            }
            s <<= 8;
        }
        return v;
    }

    /**
     * When the top byte is 128 or more, its product overflows int and wraps, which yields the
     * signed 32-bit value; 0xFF four times gives -1.
     */
    public static int readIntLE(byte[] in, int pos) {
        int v = 0;
        int s = 1;
        for (int i = pos; i < pos + 4; i++) {
            if (in[i] >= 0) {
                v += in[i] * s;
            } else {
                v += (in[i] + 256) * s;
            }
            s <<= 8;
        }
        return v;
    }

    public static void copyBytes(byte[] src, int srcPos, byte[] dst, int dstPos, int numBytes) {
        for (int i = 0; i < numBytes; i++) {
            dst[dstPos] = src[srcPos];
            dstPos++;
            srcPos++;
        }
    }

    /**
     * Reads from offset until length bytes are in or the stream ends, since a pipe or resource
     * stream may return fewer bytes than asked. Returns the bytes read, 0 at the end of stream.
     */
    public static int readFully(InputStream in, byte[] b, int offset, int length) throws IOException {
        int total = 0;
        while (total < length) {
            int n = in.read(b, offset + total, length - total);
            // End of stream stops the loop, and the partial total is returned, so callers compare
            // the result with length.
            if (n <= 0) {
                break;
            }
            total += n;
        }
        return total;
    }

    public static void fillFloat(float[] a, int beginInclusive, int endExclusive, float val) {
        // The range is half-open: beginInclusive is filled, endExclusive is not.
        for (int i = beginInclusive; i < endExclusive; i++) {
            a[i] = val;
        }
    }

    public static void copyFloats(float[] src, int srcPos, float[] dst, int dstPos, int length) {
        for (int i = 0; i < length; i++) {
            dst[dstPos] = src[srcPos];
            dstPos++;
            srcPos++;
        }
    }

    public static void copyFloatsFromStart(float[] src, float[] dst, int length) {
        copyFloats(src, 0, dst, 0, length);
    }

    public static int getInChannelConfig(int channels) {
        // Counts other than 2 map to mono, as in getOutChannelConfig.
        return (channels == 2) ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
    }

}
