/*
 * Checks the recording side. RawRecorder runs on its own thread against a scripted Robolectric
 * microphone. The file runs WAV header writing and patching on bytes and a temporary file, PCM
 * sample conversion, and both ring buffers, including a writer blocked on a full buffer and a
 * writer and reader running at once. clearMicrophone removes the shadow source after each test, so
 * one test's microphone never feeds the next. Threads are always joined with a bound so that a
 * hang fails the test instead of stalling it.
 */
package com.torvonix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RecorderPartsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void clearMicrophone() {
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void recorderWritesAMonoHeaderAndAveragesEveryFourSamplesTo11025Hz() throws Exception {
		final int total = 44100;
		// The microphone gives 44100 samples of sample % 400 × 10, a ramp from 0 to 3990 that
		// repeats every 400 samples.
		ShadowAudioRecord.setSource(TestAudio.microphone(total, sample -> sample % 400 * 10));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		RawRecorder recorder = new RawRecorder();
		recorder.setOutputStream(out);
		recorder.start();
		long end = System.currentTimeMillis() + 10000;
		// Waits up to 10 s for the 44-byte header plus 11025 samples of 2 bytes each, then stops
		// the recorder and joins it.
		while (out.size() < 44 + total / 2 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		recorder.setStopped(true);
		recorder.join(5000);

		byte[] wav = out.toByteArray();
		assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
		// Header offsets: "data" at 36, channels at 22, rate at 24 and bits per sample at 34.
		assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
		assertEquals(1, WavUtils.readShortLE(wav, 22));
		assertEquals(11025, WavUtils.readIntLE(wav, 24));
		assertEquals(16, WavUtils.readShortLE(wav, 34));
		short[] samples = TestAudio.samples(wav, 44);
		assertEquals(total / 4, samples.length);
		for (int k = 0; k < samples.length; k++) {
			// Group k starts at sample 4k. Because 400 is a multiple of 4, a group never crosses
			// the ramp's wrap, so it holds first, +10, +20 and +30, which average to first + 15.
			// For k = 1 that is 40, 50, 60 and 70, giving 55.
			int first = 4 * k % 400 * 10;
			assertEquals((first * 4 + 60) / 4, samples[k]);
		}
	}

	@Test
	public void recorderFailuresEndTheRecordingAndReachTheFinishedListener() throws Exception {
		// without an output stream the fatal error still ends in the finished listener
		boolean[] finished = new boolean[1];
		int[] polls = new int[1];
		// No output stream is ever set on this recorder.
		RawRecorder noOutput = new RawRecorder();
		noOutput.setFinishedListener(() -> finished[0] = true);
		noOutput.setAmplitudeListener(() -> polls[0]++);
		noOutput.start();
		noOutput.join(5000);
		assertTrue(finished[0]);
		// and the amplitude poll on the main thread stops with it
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		int seen = polls[0];
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(seen, polls[0]);

		// a dead microphone ends the recording
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Every read returns the negative error code -6, and the recorder thread must end
				// by itself.
				return -6;
			}
		});
		RawRecorder dead = new RawRecorder();
		dead.setOutputStream(new ByteArrayOutputStream());
		dead.start();
		dead.join(5000);
		assertFalse(dead.isAlive());

		// output that cannot be flushed makes a failed recording
		ShadowAudioRecord.setSource(TestAudio.microphone(4410, sample -> 1000));
		RawRecorder unflushed = new RawRecorder();
		unflushed.setOutputStream(new ByteArrayOutputStream() {
			@Override
			public void flush() throws IOException {
				throw new IOException("card removed");
			}
		});
		unflushed.start();
		// Stopping at once forces the final flush, which throws, and the recording is marked
		// failed.
		unflushed.setStopped(true);
		unflushed.join(5000);
		assertTrue(unflushed.isRecordingFailed());
	}

	@Test
	public void headerPatchWritesTheRiffAndDataSizesFromTheFileLength() throws IOException {
		// The size fields at bytes 4 to 7 and 40 to 43 are zeroed. 1000 samples make 2000 data
		// bytes and a 2044-byte file, so patching must write a RIFF size of 2044 - 8 = 2036 and a
		// data size of 2000.
		File file = folder.newFile("take.wav");
		byte[] wav = TestAudio.wav(new short[1000]);
		for (int i = 4; i < 8; i++) {
			wav[i] = 0;
			wav[36 + i] = 0;
		}
		Files.write(file.toPath(), wav);
		WavUtils.patchWavHeader(file);
		byte[] patched = Files.readAllBytes(file.toPath());
		assertEquals(2036, WavUtils.readIntLE(patched, 4));
		assertEquals(2000, WavUtils.readIntLE(patched, 40));

		// a stereo header counts both channels in its byte rate and block align
		ByteArrayOutputStream stereo = new ByteArrayOutputStream();
		// With 2 channels at 11025 Hz, the byte rate at 28 is 11025 × 2 × 2 = 44100 and the block
		// align at 32 is 4.
		WavUtils.writeWavHeader(new WavOutputStream(stereo), 11025, 2, 0);
		assertEquals(44100, WavUtils.readIntLE(stereo.toByteArray(), 28));
		assertEquals(4, WavUtils.readShortLE(stereo.toByteArray(), 32));
	}

	@Test
	public void pcmConversionsRoundTripAndClampTheFullScale() {
		// These are little-endian 16-bit values: -32768 becomes -1, 32767 becomes 32767/32768, -1
		// becomes -1/32768 and 1 becomes 1/32768. The conversion returns a float count of 4, and
		// the way back returns a byte count of 8.
		byte[] pcm = {0x00, (byte) 0x80, (byte) 0xff, 0x7f, (byte) 0xff, (byte) 0xff, 0x01, 0x00};
		float[] floats = new float[4];
		assertEquals(4, WavUtils.pcm16ToFloat(pcm, pcm.length, floats, 0));
		assertArrayEquals(new float[] {-1f, 32767 / 32768f, -1 / 32768f, 1 / 32768f}, floats, 0f);
		byte[] back = new byte[8];
		assertEquals(8, WavUtils.floatToPcm16Default(floats, 4, back));
		assertArrayEquals(pcm, back);

		byte[] clamped = new byte[4];
		// Out-of-range floats clamp: 1.5 to 32767 (ff 7f) and -1.5 to -32768 (00 80).
		WavUtils.floatToPcm16Default(new float[] {1.5f, -1.5f}, 2, clamped);
		assertArrayEquals(new byte[] {(byte) 0xff, 0x7f, 0x00, (byte) 0x80}, clamped);

		byte[] stereo = new byte[4];
		// The stereo variant writes each sample to both channels, so one float gives 4 bytes.
		assertEquals(4, WavUtils.floatToPcm16Stereo(new float[] {1 / 32768f}, 1, stereo));
		assertArrayEquals(new byte[] {1, 0, 1, 0}, stereo);
	}

	@Test
	public void byteRingBufferWrapsAroundItsEnd() {
		// Writing and consuming 6 bytes moves the read position to 6. Then 7 and 8 fill indices 6
		// and 7, and 9, 10 and 11 wrap to 0 to 2. A readable count of 5 is therefore split {2, 3},
		// and after consuming, the read position is 3.
		ByteRingBuffer ring = new ByteRingBuffer(8, false);
		ring.write(new byte[] {1, 2, 3, 4, 5, 6}, 0, 6);
		ring.consume(6);
		ring.write(new byte[] {7, 8, 9, 10, 11}, 0, 5);
		int[] counts = new int[2];
		ring.getReadableCounts(5, counts);
		assertArrayEquals(new int[] {2, 3}, counts);
		byte[] buffer = ring.getBuffer();
		assertEquals(7, buffer[ring.getReadPosition()]);
		assertEquals(9, buffer[0]);
		ring.consume(5);
		assertEquals(0, ring.getPendingBytes());
		assertEquals(3, ring.getReadPosition());
	}

	@Test
	public void floatRingBufferWrapsAroundItsEnd() {
		FloatRingBuffer ring = new FloatRingBuffer(8, false);
		float[] out = new float[8];
		ring.write(new float[] {1, 2, 3, 4, 5, 6}, 0, 6);
		assertEquals(6, ring.read(out, 0, 6));
		ring.write(new float[] {7, 8, 9, 10, 11}, 0, 5);
		// A read asks for 8 but gets only the 5 pending floats. A read on an empty buffer then
		// returns 0 at once.
		assertEquals(5, ring.read(out, 0, 8));
		assertArrayEquals(new float[] {7, 8, 9, 10, 11}, java.util.Arrays.copyOf(out, 5), 0f);
		assertEquals(0, ring.getPending());
		assertTrue(ring.read(out, 0, 1) == 0);
	}

	@Test
	public void anInterruptedWriterBlockedOnAFullRingBufferReturnsAndKeepsTheInterrupt() throws Exception {
		FloatRingBuffer floats = new FloatRingBuffer(8, false);
		// The buffer is full, so the next write waits. An interrupt must make it return with the
		// flag still set, dropping the extra float and leaving 8 pending.
		floats.write(new float[8], 0, 8);
		assertTrue(returnsInterrupted(() -> floats.write(new float[1], 0, 1)));
		assertEquals(8, floats.getPending());

		ByteRingBuffer bytes = new ByteRingBuffer(8, false);
		bytes.write(new byte[8], 0, 8);
		assertTrue(returnsInterrupted(() -> bytes.write(new byte[1], 0, 1)));
		assertEquals(8, bytes.getPendingBytes());
	}

	/** Runs the write on a thread that is interrupted: true when it returns with the interrupt kept. */
	private static boolean returnsInterrupted(Runnable write) throws InterruptedException {
		// kept stays false if the write has not returned within the 5 s join. The interrupt may
		// land before or during the write, and either way must end it.
		boolean[] kept = new boolean[1];
		Thread writer = new Thread(() -> {
			write.run();
			kept[0] = Thread.currentThread().isInterrupted();
		});
		writer.setDaemon(true);
		writer.start();
		writer.interrupt();
		writer.join(5000);
		return kept[0];
	}

	@Test
	public void floatRingBufferKeepsEveryFloatWhileAWriterAndAReaderRunTogether() throws Exception {
		// 4,000,000 floats go through a 4096-float ring in chunks of 100, each one valued (index)
		// % 251. Since 251 shares no factor with 100, 64 or 4096, any lost, repeated or reordered
		// float shows up as a mismatch.
		final FloatRingBuffer ring = new FloatRingBuffer(4096, false);
		final int total = 4000000;
		Thread writer = new Thread(() -> {
			float[] chunk = new float[100];
			for (int sent = 0; sent < total; sent += chunk.length) {
				for (int i = 0; i < chunk.length; i++) {
					chunk[i] = (sent + i) % 251;
				}
				ring.write(chunk, 0, chunk.length);
			}
		});
		writer.start();
		float[] out = new float[64];
		int received = 0;
		long end = System.currentTimeMillis() + 20000;
		// The reader polls with 64-float reads until it has received everything or 20 s have
		// passed.
		while (received < total && System.currentTimeMillis() < end) {
			int n = ring.read(out, 0, out.length);
			for (int i = 0; i < n; i++) {
				assertEquals((received + i) % 251, out[i], 0f);
			}
			received += n;
		}
		writer.join(5000);
		assertEquals(total, received);
		assertEquals(0, ring.getPending());
	}

	@Test
	public void byteRingBufferKeepsEveryByteWhileAWriterAndAReaderRunTogether() throws Exception {
		final ByteRingBuffer ring = new ByteRingBuffer(4096, false);
		final int total = 4000000;
		Thread writer = new Thread(() -> {
			byte[] chunk = new byte[100];
			for (int sent = 0; sent < total; sent += chunk.length) {
				for (int i = 0; i < chunk.length; i++) {
					chunk[i] = (byte) ((sent + i) % 251);
				}
				ring.write(chunk, 0, chunk.length);
			}
		});
		writer.start();
		int[] counts = new int[2];
		int received = 0;
		long end = System.currentTimeMillis() + 20000;
		while (received < total && System.currentTimeMillis() < end) {
			// Up to 64 bytes are peeked through the two readable counts. The first counts[0] sit
			// from the read position on, and the rest continue at index 0 after the wrap. consume
			// then releases them.
			ring.getReadableCounts(64, counts);
			byte[] buffer = ring.getBuffer();
			for (int i = 0; i < counts[0] + counts[1]; i++) {
				int at = i < counts[0] ? ring.getReadPosition() + i : i - counts[0];
				// Masking with 0xff compares the byte as unsigned, matching the 0 to 250 written.
				assertEquals((received + i) % 251, buffer[at] & 0xff);
			}
			ring.consume(counts[0] + counts[1]);
			received += counts[0] + counts[1];
		}
		writer.join(5000);
		assertEquals(total, received);
		assertEquals(0, ring.getPendingBytes());
	}
}
