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

@RunWith(RobolectricTestRunner.class)
public class StreamsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static byte[] readAll(InputStream in, int chunk) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[chunk];
		int n;
		while ((n = in.read(buffer, 0, chunk)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static short[] ramp(int count) {
		short[] samples = new short[count];
		for (int i = 0; i < count; i++) {
			samples[i] = (short) (i * 3 - 30000);
		}
		return samples;
	}

	@Test
	public void directionalStreamReadsTheDataForwardOrInReverseSampleOrder() throws IOException {
		short[] samples = ramp(20000);
		File file = folder.newFile("take.wav");
		TestAudio.writeWav(file, samples);

		assertArrayEquals(samples, TestAudio.samples(readAll(new DirectionalInputStream(file, false), 1024), 0));

		short[] reversed = TestAudio.samples(readAll(new DirectionalInputStream(file, true), 1024), 0);
		assertEquals(samples.length, reversed.length);
		for (int i = 0; i < samples.length; i++) {
			assertEquals(samples[samples.length - 1 - i], reversed[i]);
		}
	}

	private static double stretch(float rate) throws IOException {
		short[] take = TestAudio.tone(22050, 200, 0.5);
		byte[] data = TestAudio.wav(take);
		InputStream source = new ByteArrayInputStream(data, 44, data.length - 44);
		byte[] out = readAll(new PicolaInputStream(source, rate), 1024);
		return out.length / 2 / (double) take.length;
	}

	@Test
	public void picolaStretchesByItsRateBelowAndAboveOne() throws IOException {
		assertEquals(0.5, stretch(0.5f), 0.05);
		assertEquals(1.5, stretch(1.5f), 0.05);
	}
}
