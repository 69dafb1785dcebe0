/*
 * Reads DirectionalInputStream over WAV files in a temporary folder and PicolaInputStream over raw
 * PCM, always through readAll. readAll loops until a read returns 0 or -1, so the tests check
 * output content and length, the end-of-stream -1, and stretch ratios measured as output samples
 * over input samples.
 */
package com.torvonix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StreamsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static byte[] readAll(InputStream in, int chunk) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[chunk];
		int n;
		// A read of 0 also ends the loop, as -1 does.
		while ((n = in.read(buffer, 0, chunk)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static short[] ramp(int count) {
		short[] samples = new short[count];
		for (int i = 0; i < count; i++) {
			// A ramp of i × 3 - 30000 gives distinct values, so a shifted or misordered sample
			// fails the comparison.
			samples[i] = (short) (i * 3 - 30000);
		}
		return samples;
	}

	@Test
	public void directionalStreamReadsTheDataForwardOrInReverseSampleOrder() throws IOException {
		short[] samples = ramp(20000);
		File file = folder.newFile("take.wav");
		TestAudio.writeWav(file, samples);

		// The stream yields only the sample data, with no header, which is why the samples are
		// decoded from offset 0.
		assertArrayEquals(samples, TestAudio.samples(readAll(new DirectionalInputStream(file, false), 1024), 0));

		short[] reversed = TestAudio.samples(readAll(new DirectionalInputStream(file, true), 1024), 0);
		assertEquals(samples.length, reversed.length);
		for (int i = 0; i < samples.length; i++) {
			// Reversal is per sample: each two-byte sample keeps its byte order.
			assertEquals(samples[samples.length - 1 - i], reversed[i]);
		}
	}

	@Test(timeout = 10000)
	public void streamsEndWithMinusOneAfterTheirData() throws IOException {
		byte[] buffer = new byte[1024];
		File file = folder.newFile("take.wav");
		TestAudio.writeWav(file, ramp(3000));
		DirectionalInputStream forward = new DirectionalInputStream(file, false);
		// 3000 samples are 6000 bytes, and the next read must return -1 rather than block.
		assertEquals(6000, readAll(forward, 1024).length);
		assertEquals(-1, forward.read(buffer, 0, 1024));
		File empty = folder.newFile("empty.wav");
		TestAudio.writeWav(empty, new short[0]);
		assertEquals(-1, new DirectionalInputStream(empty, false).read(buffer, 0, 1024));

		// a source shorter than one PICOLA block comes out as it is, then the stream ends
		byte[] data = TestAudio.wav(ramp(100));
		// The header is skipped by starting the source at byte 44. At rate 0.5, the 100 samples
		// (200 bytes) are returned unchanged.
		PicolaInputStream picola = new PicolaInputStream(new ByteArrayInputStream(data, 44, data.length - 44), 0.5f);
		assertEquals(200, picola.read(buffer, 0, 1024));
		assertArrayEquals(ramp(100), TestAudio.samples(Arrays.copyOf(buffer, 200), 0));
		assertEquals(-1, picola.read(buffer, 0, 1024));
	}

	/** The output length of a PICOLA stream over a tone, read chunk bytes at a time from a source giving at most max. */
	private static double stretch(float rate, int chunk, int max) throws IOException {
		short[] take = TestAudio.tone(22050, 200, 0.5);
		// The source starts after the header and gives at most max bytes per read.
		InputStream source = TestAudio.trickle(TestAudio.wav(take), 44, max);
		byte[] out = readAll(new PicolaInputStream(source, rate), chunk);
		// For example, 11025 output samples from the 22050-sample take give 0.5.
		return out.length / 2 / (double) take.length;
	}

	@Test
	public void picolaStretchesByItsRateBelowAndAboveOne() throws IOException {
		assertEquals(0.5, stretch(0.5f, 1024, 1 << 20), 0.05);
		assertEquals(1.5, stretch(1.5f, 1024, 1 << 20), 0.05);
	}

	@Test(timeout = 10000)
	public void picolaKeepsTheLengthAtRateOneAndTakesLargeReadsAndShortSourceReads() throws IOException {
		assertEquals(1.0, stretch(1f, 1024, 1 << 20), 0.02);
		// 32768-byte reads and sources that give only 100 bytes per read must still reach the
		// expected ratio.
		assertEquals(1.5, stretch(1.5f, 32768, 1 << 20), 0.05);
		assertEquals(0.5, stretch(0.5f, 1024, 100), 0.05);
	}
}
