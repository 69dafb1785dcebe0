package com.torvonix;

import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.IntUnaryOperator;

/** Test helpers: WAV files of known samples, the audio played, and bounded waits. */
public class TestAudio {

	/** A 44-byte header 11025 Hz mono 16-bit WAV holding the samples. */
	public static byte[] wav(short[] samples) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (WavOutputStream out = new WavOutputStream(bytes)) {
			WavUtils.writeWavHeader(out, 11025, 1, samples.length * 2);
			for (short sample : samples) {
				out.write(sample & 0xff);
				out.write((sample >> 8) & 0xff);
			}
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return bytes.toByteArray();
	}

	public static void writeWav(File file, short[] samples) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(wav(samples));
		}
	}

	/** The bytes from offset on, at most max of them a read, as a pipe may give them. */
	public static ByteArrayInputStream trickle(byte[] data, int offset, int max) {
		return new ByteArrayInputStream(data, offset, data.length - offset) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, max));
			}
		};
	}

	/** A sine of the given frequency at 11025 Hz. */
	public static short[] tone(int count, double hz, double amplitude) {
		short[] samples = new short[count];
		for (int i = 0; i < count; i++) {
			samples[i] = (short) Math.round(amplitude * 32767 * Math.sin(2 * Math.PI * hz * i / 11025));
		}
		return samples;
	}

	/** Samples 16-bit little-endian from offset on. */
	public static short[] samples(byte[] data, int offset) {
		short[] samples = new short[(data.length - offset) / 2];
		WavUtils.pcm16ToShort(Arrays.copyOfRange(data, offset, data.length), samples.length * 2, samples, 0);
		return samples;
	}

	/**
	 * A microphone for ShadowAudioRecord: total 44100 Hz mono 16-bit samples given by sampleAt,
	 * whole groups of four at a time, then nothing.
	 */
	public static ShadowAudioRecord.AudioRecordSource microphone(int total, IntUnaryOperator sampleAt) {
		return new ShadowAudioRecord.AudioRecordSource() {
			private int sample;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				int count = Math.min(size / 8 * 4, total - sample);
				if (count <= 0) {
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						return 0;
					}
					return 0;
				}
				for (int i = 0; i < count; i++, sample++) {
					short v = (short) sampleAt.applyAsInt(sample);
					data[offset + 2 * i] = (byte) v;
					data[offset + 2 * i + 1] = (byte) (v >> 8);
				}
				return count * 2;
			}
		};
	}

	/** Idles the main looper until the condition holds; fails after timeoutMs. */
	public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** Keeps what PlaybackThread writes to AudioTrack as byte arrays. */
	@Implements(AudioTrack.class)
	public static class CapturingAudioTrack extends ShadowAudioTrack {

		public static final ByteArrayOutputStream played = new ByteArrayOutputStream();

		@Implementation
		protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
			synchronized (played) {
				played.write(data, offset, size);
			}
			return size;
		}

		/** The mono samples played: the 22050 Hz track gets each 11025 Hz sample twice. */
		public static short[] playedSamples() {
			short[] both;
			synchronized (played) {
				both = samples(played.toByteArray(), 0);
			}
			short[] mono = new short[both.length / 2];
			for (int i = 0; i < mono.length; i++) {
				mono[i] = both[2 * i];
			}
			return mono;
		}
	}
}
