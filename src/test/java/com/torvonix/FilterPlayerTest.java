/*
 * Runs FilterPlayer synchronously on WAV bytes held in memory and decodes what it writes to a byte
 * stream. Each player test goes through run(), which checks the 'R' of RIFF and the 11025 Hz rate
 * at byte 24 before taking the samples after the 44-byte header. The cases cover plain
 * passthrough, FFT overlap-add with a no-op frame filter, padding of a short last frame, a read
 * error part-way through, resampling, and the spectral noise cleaner. Two small cases check
 * AudioPlayer's stop flag and the Profiler section timer.
 */
package com.torvonix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torvonix.effect.FrameProcessor;
import com.torvonix.effect.SpectralProcessor;

import org.jtransforms.fft.FloatFFT_1D;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class FilterPlayerTest {

	/**
	 * run() executes playback on the calling thread, so the output is complete when it returns.
	 */
	private static short[] run(FilterPlayer player) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		player.setOutputStream(out);
		player.run();
		byte[] wav = out.toByteArray();
		assertEquals('R', wav[0]);
		assertEquals(11025, WavUtils.readIntLE(wav, 24));
		return TestAudio.samples(wav, 44);
	}

	private static short[] noise(int count, double amplitude, long seed) {
		Random random = new Random(seed);
		short[] samples = new short[count];
		for (int i = 0; i < count; i++) {
			// A fixed seed makes each noise buffer the same on every run. The amplitude is a
			// fraction of full scale.
			samples[i] = (short) (amplitude * 32767 * (random.nextDouble() * 2 - 1));
		}
		return samples;
	}

	private static double rms(short[] samples, int from, int to) {
		double sum = 0;
		for (int i = from; i < to; i++) {
			sum += (double) samples[i] * samples[i];
		}
		return Math.sqrt(sum / (to - from));
	}

	@Test
	public void withoutFiltersTheInputComesBack() {
		short[] input = noise(5000, 0.5, 1);
		FilterPlayer player = new FilterPlayer(new ByteArrayInputStream(TestAudio.wav(input)));
		assertArrayEquals(input, run(player));
	}

	@Test
	public void aFrameFilterThatChangesNothingGivesTheInputBackThroughFftAndOverlapAdd() {
		short[] input = noise(8192, 0.5, 2);
		FilterPlayer player = new FilterPlayer(new ByteArrayInputStream(TestAudio.wav(input)));
		// The frame filter leaves every frame untouched, so any difference comes only from the
		// transform and overlap-add path.
		player.addFilter(new FrameProcessor() {
			@Override
			public void process(float[] frame, float[] sideChain, int offset) {
			}
		});
		short[] output = run(player);
		// the first half frame has only one window over it
		for (int i = 256; i < input.length - 512; i++) {
			assertEquals("sample " + i, input[i], output[i], 2);
		}
	}

	@Test
	public void aShortLastFrameIsPaddedWithSilence() {
		// 868 samples, which is one full frame, a half frame and 100 samples over.
		short[] input = noise(512 + 256 + 100, 0.5, 5);
		FilterPlayer player = new FilterPlayer(new ByteArrayInputStream(TestAudio.wav(input)));
		final float[] last = new float[512];
		player.addFilter(new FrameProcessor() {
			@Override
			public void process(float[] frame, float[] sideChain, int offset) {
				// Each call overwrites the copy, so after the run it holds the spectrum of the
				// final frame.
				System.arraycopy(frame, offset, last, 0, 512);
			}
		});
		run(player);
		// The scaled inverse turns the captured spectrum back into 512 time samples.
		new FloatFFT_1D(512).realInverse(last, true);
		// the last frame holds only the half frame kept from the one before
		for (int i = 256; i < 512; i++) {
			assertEquals("sample " + i, 0f, last[i], 1e-5f);
		}
	}

	@Test
	public void aReadErrorEndsTheRunAsNotCompletedAndTheListenerHearsTheEndOnce() {
		// Each read charges its requested length against a 4000-byte budget and throws once the
		// budget goes negative, so the error hits part-way through an 8044-byte file.
		InputStream failing = new FilterInputStream(new ByteArrayInputStream(TestAudio.wav(noise(4000, 0.5, 6)))) {
			private int left = 4000;

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				if ((left -= len) < 0) {
					throw new IOException("card removed");
				}
				return super.read(b, off, len);
			}
		};
		FilterPlayer player = new FilterPlayer(failing);
		final int[] finished = new int[1];
		player.progressListener = new PlaybackListener() {
			@Override
			public void onProgress(String tag1, String tag2, int value) {
			}

			@Override
			public void onFinished() {
				finished[0]++;
			}
		};
		run(player);
		// After the error the player counts as stopped, and onFinished has run exactly once.
		assertTrue(player.isStopRequested());
		assertEquals(1, finished[0]);
	}

	@Test
	public void clearingTheStopFlagKeepsThePlaybackThread() {
		AudioPlayer player = new AudioPlayer();
		PlaybackThread thread = new PlaybackThread(1);
		player.audioThread = thread;
		// Clearing the stop flag must not drop or replace the thread already set.
		player.setStopped(false);
		assertSame(thread, player.audioThread);
	}

	@Test
	public void profilerKeepsAMinimumOfZero() {
		// An elapsed time of 0 has to be kept as the minimum rather than treated as "no value
		// yet". Here the minimum is 0 and the maximum is 7.
		Profiler.SectionTimer timer = new Profiler().new SectionTimer();
		timer.setStartTime(100);
		timer.recordElapsed(100);
		timer.setStartTime(100);
		timer.recordElapsed(107);
		assertEquals(0, timer.getMinTime());
		assertEquals(7, timer.getMaxTime());
	}

	@Test
	public void setSampleRatesResamplesByTheirRatio() {
		short[] input = noise(4096, 0.5, 3);
		FilterPlayer player = new FilterPlayer(new ByteArrayInputStream(TestAudio.wav(input)));
		// A 2:1 ratio keeps every second sample exactly, so 4096 input samples become 2048 with
		// output[k] equal to input[2k].
		player.setSampleRates(2, 1);
		short[] output = run(player);
		assertEquals(input.length / 2, output.length);
		for (int k = 0; k < output.length; k++) {
			assertEquals(input[2 * k], output[k]);
		}
	}

	@Test
	public void noiseCleanerAttenuatesNoiseAtTheLearnedFloorAndPassesALouderTone() {
		int second = 11025;
		// Four seconds of low noise at 0.02 of full scale, with a 0.5 tone at 440 Hz added over
		// seconds 2 to 4.
		short[] input = noise(4 * second, 0.02, 4);
		short[] tone = TestAudio.tone(2 * second, 440, 0.5);
		for (int i = 0; i < tone.length; i++) {
			input[2 * second + i] += tone[i];
		}
		FilterPlayer player = new FilterPlayer(new ByteArrayInputStream(TestAudio.wav(input)));
		player.addFilter(new SpectralProcessor());
		short[] output = run(player);
		// output lags the input by 12 frames of 256 samples
		int lag = 12 * 256;
		// The output windows are shifted by the 3072-sample lag. The tone windows drop 2000
		// samples at each end to leave out the onset and the fade.
		double noiseIn = rms(input, second, 2 * second - lag);
		double noiseOut = rms(output, second + lag, 2 * second);
		double toneIn = rms(input, 2 * second + 2000, 4 * second - 2000 - lag);
		double toneOut = rms(output, 2 * second + 2000 + lag, 4 * second - 2000);
		// The noise must drop by more than a quarter, and the tone must stay within 10% of its
		// input level.
		assertTrue(noiseOut < 0.75 * noiseIn);
		assertEquals(toneIn, toneOut, 0.1 * toneIn);
	}
}
