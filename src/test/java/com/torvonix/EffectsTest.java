package com.torvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvonix.effect.BandNormalizer;
import com.torvonix.effect.DelayEffect;
import com.torvonix.ultra_voice_changer_2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class EffectsTest {

	@Test
	public void delayAddsTheDelayedCopyAndFeedsItBack() {
		DelayEffect delay = new DelayEffect(0.01f, 0.5f);
		delay.prepare(512);
		float[] block = new float[512];
		block[0] = 1f;
		delay.process(block, 0, 256);
		delay.process(block, 256, 256);
		// 0.01 s is 110 samples at 11025 Hz
		assertEquals(1f, block[0], 1e-6);
		assertEquals(0.5f, block[110], 1e-6);
		assertEquals(0.25f, block[220], 1e-6);
		assertEquals(0.125f, block[330], 1e-6);
		assertEquals(0f, block[111], 1e-6);
	}

	@Test
	public void spectrumReaderTransformsTheCarrier() throws IOException {
		WavSpectrumReader reader = new WavSpectrumReader(
				RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.carrier));
		assertEquals(100, reader.spectrumCount());
		float[] spectrum = reader.getSpectrum(50);
		int peak = 1;
		for (int k = 1; k < 256; k++) {
			if (magnitude(spectrum, k) > magnitude(spectrum, peak)) {
				peak = k;
			}
		}
		// a 110 Hz sawtooth: 512 points at 11025 Hz put it in bin 5
		assertEquals(5, peak);
	}

	private static double magnitude(float[] spectrum, int k) {
		return Math.hypot(spectrum[2 * k], spectrum[2 * k + 1]);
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
			voice[2 * k + 1] = 3f;
		}
		normalizer.process(voice, carrier, 0);
		double band = 0;
		for (int k = 17; k <= 32; k++) {
			assertEquals(voice[2 * k], voice[2 * k + 1], 1e-5);
			band += voice[2 * k] * voice[2 * k] + voice[2 * k + 1] * voice[2 * k + 1];
		}
		assertEquals(3 * 4, Math.sqrt(band), 1e-3);
		assertEquals(0f, voice[2 * 40], 1e-6);
	}

	@Test
	public void voiceEffectEntryParsesKeyNameAndDefault() {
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
