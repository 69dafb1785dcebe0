/*
 * Plays the current take through the voice effects and checks what reaches AudioTrack, whose
 * CapturingAudioTrack shadow records the samples. Each test launches the activity, overwrites
 * current.wav with a synthetic take and clears the capture. Selecting a spinner entry starts
 * playback, and the blink text moves from PLAY back to READY.. when playback ends. The visualizer
 * is checked two ways: through a Visualizer shadow that keeps the instance the app created, and by
 * drawing the view onto a Canvas that counts line segments.
 */
package com.torvonix.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.torvonix.TestAudio;
import com.torvonix.TestAudio.CapturingAudioTrack;
import com.torvonix.VisualizerView;
import com.torvonix.ultra_voice_changer_2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CapturingAudioTrack.class)
public class PlaybackTest {

	/** A Visualizer that answers a capture size range, keeping the one the app made. */
	@Implements(Visualizer.class)
	public static class CapturingVisualizer extends ShadowVisualizer {
		/**
		 * Set in setDataCaptureListener, so a test can reach the Visualizer the activity built and
		 * feed it a waveform.
		 */
		static CapturingVisualizer latest;

		@Implementation
		protected static int[] getCaptureSizeRange() {
			return new int[] {128, 1024};
		}

		@Implementation
		protected static int getMaxCaptureRate() {
			// Android reports capture rates in milliHertz, so this answers 20 Hz.
			return 20000;
		}

		@Override
		@Implementation
		protected int setDataCaptureListener(Visualizer.OnDataCaptureListener listener, int rate, boolean waveform, boolean fft) {
			latest = this;
			return super.setDataCaptureListener(listener, rate, waveform, fft);
		}
	}

	/**
	 * The take holds 22050 16-bit samples, and the effect ratios below are measured against this
	 * length.
	 */
	private static final int TAKE = 22050;
	private MainActivity activity;
	private short[] take;

	@Before
	public void launch() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		take = new short[TAKE];
		for (int i = 0; i < TAKE; i++) {
			// A ramp in steps of 8 that wraps every 2000 samples: its peak is 1999 × 8 = 15992,
			// within short range, and sample 2001 is 8. The ramp makes a reversed copy
			// distinguishable from a forward one.
			take[i] = (short) (i % 2000 * 8);
		}
		TestAudio.writeWav(current(), take);
		// Clears whatever the launch itself played.
		CapturingAudioTrack.played.reset();
	}

	@After
	public void stop() {
		// Stops any playback still running so it cannot write into the next test's capture.
		activity.stopAll();
	}

	private File current() {
		return new File(activity.getExternalFilesDir(null), "current.wav");
	}

	private String blinkText() {
		return ((TextView) activity.findViewById(R.id.blinkText)).getText().toString();
	}

	/** Choosing an effect other than the selected one plays it. */
	private void select(Spinner spinner, int position) throws InterruptedException {
		spinner.setSelection(position);
		TestAudio.waitFor(() -> blinkText().equals("PLAY"), 2000);
	}

	@Test
	public void backwardsPlaysTheTakeReversedThroughAudioTrack() throws Exception {
		Spinner spinner = activity.findViewById(R.id.voice_effects_spinner);
		select(spinner, 2);
		assertEquals("Backwards", spinner.getSelectedItem());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.visualizer_view).getVisibility());
		// Playback has finished once the blink text returns to READY...
		TestAudio.waitFor(() -> blinkText().equals("READY.."), 20000);

		// the player skips 44 bytes of the reversed data as a WAV header
		short[] expected = new short[TAKE - 22];
		for (int i = 0; i < expected.length; i++) {
			// The 44 skipped bytes are 22 shorts, so the array is 22050 − 22 = 22028 long and
			// begins at take[22027].
			expected[i] = take[TAKE - 23 - i];
		}
		assertArrayEquals(expected, CapturingAudioTrack.playedSamples());
	}

	@Test
	public void everyEffectPlaysTheTakeAtTheLengthItsRateGives() throws Exception {
		Map<String, Double> ratios = new HashMap<String, Double>();
		ratios.put("Hyper", 0.5);
		ratios.put("Bee", 0.375);
		ratios.put("Slow Motion", 1.5);
		ratios.put("Fast Normal", 0.5);
		ratios.put("Fast Backwards", 0.5);
		ratios.put("Slow Normal", 1.5);
		ratios.put("Slow Backwards", 1.5);
		Spinner spinner = activity.findViewById(R.id.voice_effects_spinner);
		for (int p = 0; p < spinner.getCount(); p++) {
			CapturingAudioTrack.played.reset();
			select(spinner, p);
			TestAudio.waitFor(() -> blinkText().equals("READY.."), 20000);
			String name = (String) spinner.getItemAtPosition(p);
			short[] played = CapturingAudioTrack.playedSamples();
			// Played length over take length must match the effect's rate within 0.06, and names
			// missing from the map count as 1.0. Bee's 0.375, for example, means about 8269
			// samples.
			assertEquals(name, ratios.getOrDefault(name, 1.0), played.length / (double) TAKE, 0.06);
			int loud = 0;
			for (short s : played) {
				loud = Math.max(loud, Math.abs(s));
			}
			// A peak above 500 shows the effect produced sound rather than silence.
			assertTrue(name, loud > 500);
		}
	}

	@Test
	public void aMissingOrTooShortFileIsRefused() throws Exception {
		// A 30-sample file is too short to play, so pressing play must only show the toast and
		// leave the status at READY...
		TestAudio.writeWav(current(), new short[30]);
		activity.findViewById(R.id.play).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("File does not exist or is too short to be playable"));
		assertEquals("READY..", blinkText());
	}

	@Test
	@Config(shadows = {CapturingAudioTrack.class, CapturingVisualizer.class})
	public void theVisualizerDrawsThePlaybackWaveform() throws Exception {
		// Relaunches the activity so the Visualizer it creates is built under the
		// CapturingVisualizer shadow this test adds.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View view = activity.findViewById(R.id.visualizer_view);
		// Drops invalidations left by layout, so only the capture below can set the flag.
		shadowOf(view).clearWasInvalidated();
		CapturingVisualizer.latest.setSource(new ShadowVisualizer.VisualizerSource() {
			@Override
			public int getWaveForm(byte[] waveform) {
				waveform[0] = 100;
				// 0 is Visualizer.SUCCESS, and the non-zero first byte gives the view something to
				// draw.
				return 0;
			}
		});
		CapturingVisualizer.latest.triggerDataCapture();
		assertTrue(shadowOf(view).wasInvalidated());
	}

	@Test
	public void theVisualizerDrawsOnlyTheSegmentsOfTheLatestWaveform() {
		VisualizerView view = activity.findViewById(R.id.visualizer_view);
		int[] segments = new int[1];
		// Both drawLines overloads record the segment count at 4 floats per line, so the check
		// holds whichever overload the view calls.
		Canvas canvas = new Canvas() {
			@Override
			public void drawLines(float[] points, int offset, int count, Paint paint) {
				segments[0] = count / 4;
			}

			@Override
			public void drawLines(float[] points, Paint paint) {
				segments[0] = points.length / 4;
			}
		};
		view.setWaveform(new byte[100]);
		view.draw(canvas);
		view.setWaveform(new byte[10]);
		view.draw(canvas);
		// Ten bytes give 10 points joined by 9 segments. Seeing 9 rather than 99 shows the second
		// draw ignores the longer first waveform.
		assertEquals(9, segments[0]);
	}
}
