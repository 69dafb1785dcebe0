package com.torvonix;

import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helpers: WAV files of known samples, the audio played, and bounded waits. */
public class TestAudio {

	/** A 44-byte header 11025 Hz mono 16-bit WAV holding the samples. */
	public static byte[] wav(short[] samples) {
		byte[] data = new byte[44 + samples.length * 2];
		byte[] header = {'R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0, 1, 0, 1, 0};
		System.arraycopy(header, 0, data, 0, header.length);
		writeInt(data, 4, 36 + samples.length * 2);
		writeInt(data, 24, 11025);
		writeInt(data, 28, 22050);
		data[32] = 2;
		data[34] = 16;
		System.arraycopy(new byte[] {'d', 'a', 't', 'a'}, 0, data, 36, 4);
		writeInt(data, 40, samples.length * 2);
		for (int i = 0; i < samples.length; i++) {
			data[44 + 2 * i] = (byte) samples[i];
			data[45 + 2 * i] = (byte) (samples[i] >> 8);
		}
		return data;
	}

	public static void writeWav(File file, short[] samples) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(wav(samples));
		}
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
		for (int i = 0; i < samples.length; i++) {
			samples[i] = (short) ((data[offset + 2 * i] & 0xff) | (data[offset + 2 * i + 1] << 8));
		}
		return samples;
	}

	private static void writeInt(byte[] data, int pos, int value) {
		for (int i = 0; i < 4; i++) {
			data[pos + i] = (byte) (value >> (8 * i));
		}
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
