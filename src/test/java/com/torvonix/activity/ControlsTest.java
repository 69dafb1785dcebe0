/*
 * Drives MainActivity under Robolectric, with CapturingAudioTrack keeping every byte written to
 * the audio track. The tests cover effect choice, the star pick, stop, history buttons, the back
 * key, orientation, banner ads, storage alerts, the privacy link and a missing Play Services. Work
 * posted to the main looper runs only when a test idles it. Playback is judged from the blink
 * text: "PLAY" while playing and "READY.." when idle. tearDown stops all audio and restores the
 * SUCCESS availability status, so no playback or status leaks into the next test.
 */
package com.torvonix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.torvonix.TestAudio;
import com.torvonix.TestAudio.CapturingAudioTrack;
import com.torvonix.ultra_voice_changer_2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CapturingAudioTrack.class)
public class ControlsTest {

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	/**
	 * The storage state is set before the activity is built, because the alert shown depends on
	 * it. setup() takes the activity to resumed, and idle() runs what that posted.
	 */
	private MainActivity launch(String storageState) {
		ShadowEnvironment.setExternalStorageState(storageState);
		CapturingAudioTrack.played.reset();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@After
	public void tearDown() {
		if (activity != null) {
			activity.stopAll();
		}
		GoogleApiAvailability.getInstance().setStatus(ConnectionResult.SUCCESS);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private File file(String name) {
		return new File(activity.getExternalFilesDir(null), name);
	}

	/**
	 * Waits up to 2 s for playback to start, then up to 20 s for it to end, so the captured audio
	 * covers the whole play.
	 */
	private void playToEnd(Runnable action) throws InterruptedException {
		CapturingAudioTrack.played.reset();
		action.run();
		TestAudio.waitFor(() -> text(R.id.blinkText).equals("PLAY"), 2000);
		TestAudio.waitFor(() -> text(R.id.blinkText).equals("READY.."), 20000);
	}

	private int indexOf(Spinner spinner, String name) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).equals(name)) {
				return i;
			}
		}
		// The assertion carries the missing name as its message.
		throw new AssertionError(name);
	}

	@Test
	public void choosingAnotherEffectReplaysTheTakeWithItAndTheSameOneDoesNothing() throws Exception {
		launch(Environment.MEDIA_MOUNTED);
		// The tone has 22050 samples, which is 2 s at 11025 Hz.
		TestAudio.writeWav(file("current.wav"), TestAudio.tone(22050, 300, 0.5));
		Spinner spinner = activity.findViewById(R.id.voice_effects_spinner);

		playToEnd(() -> spinner.setSelection(indexOf(spinner, "Hyper")));
		// About 11025 mono samples are played, half the take.
		assertEquals(0.5, CapturingAudioTrack.playedSamples().length / 22050.0, 0.05);

		CapturingAudioTrack.played.reset();
		// Choosing the effect that is already selected leaves the player idle.
		spinner.setSelection(indexOf(spinner, "Hyper"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("READY..", text(R.id.blinkText));
	}

	@Test
	public void starPicksEveryEffectOnceARoundStartingWithAnotherOne() throws Exception {
		launch(Environment.MEDIA_MOUNTED);
		Spinner spinner = activity.findViewById(R.id.voice_effects_spinner);
		// Clicking the star once per entry must give every position exactly once. The first pick
		// must differ from the starting effect and start playback.
		int initial = spinner.getSelectedItemPosition();
		Set<Integer> picked = new HashSet<Integer>();
		for (int i = 0; i < spinner.getCount(); i++) {
			activity.findViewById(R.id.star).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			int position = spinner.getSelectedItemPosition();
			if (i == 0) {
				assertNotEquals(initial, position);
				assertEquals("PLAY", text(R.id.blinkText));
			}
			assertTrue(picked.add(position));
		}
		assertEquals(spinner.getCount(), picked.size());
	}

	@Test
	public void stopEndsPlaybackAndShowsReady() throws Exception {
		launch(Environment.MEDIA_MOUNTED);
		activity.findViewById(R.id.play).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("PLAY", text(R.id.blinkText));

		activity.findViewById(R.id.stop).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("READY..", text(R.id.blinkText));
		// No bytes may be added during the second after stop, and less than 44100 bytes in total
		// may have been played.
		int played = CapturingAudioTrack.played.size();
		Thread.sleep(1000);
		assertEquals(played, CapturingAudioTrack.played.size());
		assertTrue(played < 2 * 2 * 11025);
	}

	@Test
	public void historyButtonsPlayOlderTakesAndThePlayButtonGoesBackToTheNewest() throws Exception {
		launch(Environment.MEDIA_MOUNTED);
		TestAudio.writeWav(file("ultra-old.wav"), TestAudio.tone(11025 * 3, 300, 0.5));
		TestAudio.writeWav(file("ultra-new.wav"), TestAudio.tone(11025 * 2, 300, 0.5));
		// The old take is dated 60 s earlier, and pause/resume makes the activity list the two
		// files. Only the first two history buttons are enabled.
		file("ultra-old.wav").setLastModified(System.currentTimeMillis() - 60000);
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < activity.historyButtonIds.length; i++) {
			assertEquals(i < 2, activity.findViewById(activity.historyButtonIds[i]).isEnabled());
		}

		// The second button plays the older 3 s take. It gets the highlight size and colour, while
		// the other button keeps the regular ones.
		playToEnd(() -> activity.findViewById(R.id.two).performClick());
		assertEquals("-2", text(R.id.historyIndex));
		assertEquals("00:03", text(R.id.recordedDuration));
		assertEquals(3.0, CapturingAudioTrack.playedSamples().length / 11025.0, 0.2);
		Button chosen = activity.findViewById(R.id.two);
		Button other = activity.findViewById(R.id.one);
		assertEquals(activity.getResources().getDimension(R.dimen.hilite_button_text_size), chosen.getTextSize(), 0.01);
		assertEquals(activity.getColor(R.color.hilite_button_text_color), chosen.getCurrentTextColor());
		assertEquals(activity.getResources().getDimension(R.dimen.regular_button_text_size), other.getTextSize(), 0.01);
		assertEquals(activity.getColor(R.color.regular_button_text_color), other.getCurrentTextColor());

		// The play button goes back to the newest take and clears the history index.
		playToEnd(() -> activity.findViewById(R.id.play).performClick());
		assertEquals("", text(R.id.historyIndex));
		assertEquals("00:05", text(R.id.recordedDuration));
	}

	@Test
	public void backKeyShortPressIsSwallowedAndLongPressShowsTheVersion() {
		launch(Environment.MEDIA_MOUNTED);
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Both halves of a short press are consumed, and the activity does not finish.
		assertTrue(activity.dispatchKeyEvent(down));
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());

		activity.dispatchKeyEvent(down);
		// A repeat 600 ms later flagged as a long press must show a toast with the version.
		activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, down.getEventTime() + 600, 1, KeyEvent.FLAG_LONG_PRESS));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("version 1.2"));
	}

	@Test
	public void aPhoneIsLockedToPortrait() {
		launch(Environment.MEDIA_MOUNTED);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}

	@Test
	@Config(qualifiers = "sw600dp-port")
	public void aTabletRotatesAndARotationRebuildsTheBanner() {
		launch(Environment.MEDIA_MOUNTED);
		assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		FrameLayout adSection = activity.findViewById(R.id.ad_section);
		AdView before = (AdView) adSection.getChildAt(0);

		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);

		assertEquals(1, adSection.getChildCount());
		AdView after = (AdView) adSection.getChildAt(0);
		assertNotSame(before, after);
		assertEquals(1, after.getLoadCount());
	}

	/**
	 * Compares the message of each shown AlertDialog with the string resource.
	 */
	private boolean dialogShown(int messageId) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			CharSequence message = shadowOf((android.app.AlertDialog) dialog).getMessage();
			if (message != null && message.toString().equals(activity.getString(messageId))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void storageThatIsReadOnlyOrNotMountedShowsItsAlert() {
		launch(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertTrue(dialogShown(R.string.sdcard_needs_to_be_writable));

		// A second launch in the same test checks the removed-storage alert.
		launch(Environment.MEDIA_REMOVED);
		assertTrue(dialogShown(R.string.sdcard_needs_to_be_mounted));
	}

	@Test
	public void privacyLinkIsAClickableUrl() {
		launch(Environment.MEDIA_MOUNTED);
		TextView link = activity.findViewById(R.id.privacy_link);
		// The text must carry exactly one https link, and LinkMovementMethod makes it respond to
		// taps.
		URLSpan[] urls = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class);
		assertEquals(1, urls.length);
		assertTrue(urls[0].getURL().startsWith("https://"));
		assertTrue(link.getMovementMethod() instanceof LinkMovementMethod);
	}

	@Test
	public void bannerLoadsAtMostOnceIn30Seconds() {
		launch(Environment.MEDIA_MOUNTED);
		FrameLayout adSection = activity.findViewById(R.id.ad_section);
		AdView banner = (AdView) adSection.getChildAt(0);
		assertEquals(1, banner.getLoadCount());
		// Resuming straight away does not load the banner a second time.
		controller.pause().resume();
		assertEquals(1, banner.getLoadCount());
	}

	@Test
	public void withoutPlayServicesItsDialogShowsAndAdsStayOff() {
		// Any status other than SUCCESS must bring up the availability dialog and leave the banner
		// unloaded.
		GoogleApiAvailability.getInstance().setStatus(2);
		launch(Environment.MEDIA_MOUNTED);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		FrameLayout adSection = activity.findViewById(R.id.ad_section);
		assertEquals(0, ((AdView) adSection.getChildAt(0)).getLoadCount());
	}
}
