/*
 * Checks the effect building blocks and the effect-list parser on small inputs built by hand, with
 * exact expected values. Time-domain effects get a float block through prepare and process, and
 * the tests read back single samples. Spectral processors get 512-float frames in place. The peak
 * and magnitude helpers read a frame as 256 bins, with index 2k and 2k+1 as the two parts of bin
 * k. The carrier spectra come from the raw resource through Robolectric's application resources.
 */
package com.torvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvonix.effect.BandNormalizer;
import com.torvonix.effect.DelayEffect;
import com.torvonix.effect.FlangerEffect;
import com.torvonix.effect.SpectralProcessor;
import com.torvonix.effect.TremoloEffect;
import com.torvonix.ultra_voice_changer_2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EffectsTest {

	@Test
	public void delayAddsTheDelayedCopyAndFeedsItBack() {
		// A 0.01 s delay, with the second argument showing up as the per-echo gain: 1, then 0.5,
		// 0.25 and 0.125 at every further 110 samples.
		DelayEffect delay = new DelayEffect(0.01f, 0.5f);
		delay.prepare(512);
		float[] block = new float[512];
		block[0] = 1f;
		// Splitting the block into two 256-sample calls checks that the delay line carries across
		// calls, because the echo at 330 lands in the second call.
		delay.process(block, 0, 256);
		delay.process(block, 256, 256);
		// 0.01 s is 110 samples at 11025 Hz
		assertEquals(1f, block[0], 1e-6);
		assertEquals(0.5f, block[110], 1e-6);
		assertEquals(0.25f, block[220], 1e-6);
		assertEquals(0.125f, block[330], 1e-6);
		// The sample just after an echo stays zero, so the delay is an exact whole number of
		// samples with no smearing.
		assertEquals(0f, block[111], 1e-6);
	}

	@Test
	public void spectrumReaderTransformsTheCarrier() throws IOException {
		WavSpectrumReader reader = new WavSpectrumReader(carrier());
		// The carrier resource has to yield exactly 100 spectra.
		assertEquals(100, reader.spectrumCount());
		// a 110 Hz sawtooth: 512 points at 11025 Hz put it in bin 5
		assertEquals(5, peak(reader.getSpectrum(50)));
	}

	@Test
	public void spectrumReaderReadsAStreamThatGivesFewBytesAtATime() throws IOException {
		byte[] data = carrier().readAllBytes();
		// A trickle from offset 0 hands over the whole file, header included, 20 bytes per read,
		// so the reader must gather many short reads into each frame.
		WavSpectrumReader reader = new WavSpectrumReader(TestAudio.trickle(data, 0, 20));
		assertEquals(100, reader.spectrumCount());
		// Samples spectra 0, 33, 66 and 99 from across the file.
		for (int i = 0; i < 100; i += 33) {
			assertEquals(5, peak(reader.getSpectrum(i)));
		}
	}

	private static InputStream carrier() {
		return RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.carrier);
	}

	/**
	 * Starts at bin 1 so bin 0 is never chosen, and the strict comparison keeps the lowest bin on
	 * a tie.
	 */
	private static int peak(float[] spectrum) {
		int peak = 1;
		for (int k = 1; k < 256; k++) {
			if (magnitude(spectrum, k) > magnitude(spectrum, peak)) {
				peak = k;
			}
		}
		return peak;
	}

	private static double magnitude(float[] spectrum, int k) {
		return Math.hypot(spectrum[2 * k], spectrum[2 * k + 1]);
	}

	@Test
	public void noiseGateRampsItsGainAroundAnOpeningAtFourDbAFrame() {
		SpectralProcessor gate = new SpectralProcessor();
		gate.setBlockSize(512);
		// frames of level 1 in every bin, with a burst of level 10 in frames 30 to 32; the
		// output lags by 12 frames
		float[][] out = new float[60][];
		for (int n = 0; n < out.length; n++) {
			float level = n >= 30 && n <= 32 ? 10f : 1f;
			out[n] = new float[512];
			// Bins 0 and 1 stay zero and only the even (first) slot of bins 2 to 255 gets the
			// level.
			for (int k = 2; k < 256; k++) {
				out[n][2 * k] = level;
			}
			// Each frame is processed in place with no side chain, so out[n] ends up holding the
			// output of frame n - 12.
			gate.process(out[n], null, 0);
		}
		// A change of -4 dB is a factor of 10^(-0.2), about 0.631.
		double step = Math.pow(10, -4 / 20.0);
		// Index 200 is bin 100. out[42] and out[43] are burst frames 30 and 31 at full level 10.
		// out[44] is frame 32 at 10 × step, out[45] is quiet frame 33 at step², and out[41] is
		// quiet frame 29 at step.
		assertEquals(10f, out[42][200], 1e-4);
		assertEquals(10f, out[43][200], 1e-4);
		// the burst's last frame, where the gate closes, and the quiet frames on either side
		assertEquals(10 * step, out[44][200], 1e-4);
		assertEquals(step * step, out[45][200], 1e-4);
		assertEquals(step, out[41][200], 1e-4);
	}

	@Test
	public void bandNormalizerGivesTheCarrierTheVoiceBandMagnitudes() {
		BandNormalizer normalizer = new BandNormalizer();
		normalizer.setBlockSize(512);
		float[] voice = new float[512];
		float[] carrier = new float[512];
		for (int k = 2; k < 256; k++) {
			carrier[2 * k] = 1f;
			carrier[2 * k + 1] = 1f;
		}
		// the voice only has energy in the band of bins 17 to 32
		for (int k = 17; k <= 32; k++) {
			// 16 bins of magnitude 3 give a band energy of 16 × 9 = 144, so the band magnitude is
			// 12.
			voice[2 * k + 1] = 3f;
		}
		// The result is written into the voice array.
		normalizer.process(voice, carrier, 0);
		double band = 0;
		for (int k = 17; k <= 32; k++) {
			// Equal real and imaginary parts show that each bin takes the carrier's phase, which
			// is 1 + 1i.
			assertEquals(voice[2 * k], voice[2 * k + 1], 1e-5);
			band += voice[2 * k] * voice[2 * k] + voice[2 * k + 1] * voice[2 * k + 1];
		}
		assertEquals(3 * 4, Math.sqrt(band), 1e-3);
		// Bin 40 lies outside the voice's energy, so it comes out silent even though the carrier
		// is non-zero there.
		assertEquals(0f, voice[2 * 40], 1e-6);
	}

	@Test
	public void tremoloSeekedToASampleGoesOnFromThatSample() {
		TremoloEffect played = new TremoloEffect(5f, 0.8f);
		played.prepare(1000);
		float[] whole = new float[1000];
		Arrays.fill(whole, 1f);
		played.process(whole, 0, 1000);
		TremoloEffect seeked = new TremoloEffect(5f, 0.8f);
		seeked.prepare(1000);
		// After seeking to sample 600, the 400 samples must match samples 600 to 999 of an
		// uninterrupted run within 1e-3.
		seeked.seek(600);
		float[] rest = new float[400];
		Arrays.fill(rest, 1f);
		seeked.process(rest, 0, 400);
		for (int i = 0; i < 400; i++) {
			assertEquals(whole[600 + i], rest[i], 1e-3);
		}
	}

	@Test
	public void flangerSweepsItsDelayWithoutJumps() {
		// the app's flanger on a 200 Hz tone, whose samples change by at most 0.057 a step
		FlangerEffect flanger = new FlangerEffect(0.5f, 4.0f, 0f);
		flanger.prepare(256);
		float[] tone = new float[11025];
		for (int i = 0; i < tone.length; i++) {
			tone[i] = (float) (0.5 * Math.sin(2 * Math.PI * 200 * i / 11025));
		}
		// 45 chunks of 245 samples cover exactly the 11025 samples, which is a different size from
		// the 256 passed to prepare.
		for (int at = 0; at < tone.length; at += 245) {
			flanger.process(tone, at, 245);
		}
		for (int i = 100; i < tone.length - 1; i++) {
			assertEquals("sample " + i, tone[i], tone[i + 1], 0.06);
		}
	}

	@Test
	public void voiceEffectEntryParsesKeyNameAndDefault() {
		// A third field of "default" sets the default flag. Two fields leave it false, an empty
		// key is invalid, and a single field is invalid.
		VoiceEffectEntry entry = new VoiceEffectEntry("chipmunk|Chipmunk|default");
		assertTrue(entry.isValid());
		assertTrue(entry.isDefault());
		assertEquals("chipmunk", entry.getKey());
		assertEquals("Chipmunk", entry.getDisplayName());
		assertFalse(new VoiceEffectEntry("robot 2|Robot 2").isDefault());
		assertFalse(new VoiceEffectEntry("|Nameless").isValid());
		assertFalse(new VoiceEffectEntry("keyonly").isValid());
	}
}
