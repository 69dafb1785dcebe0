/*
 * Drives recording through the activity, with Robolectric's AudioRecord shadow fed by a synthetic
 * microphone, and checks the files left in the external files directory. A normal take moves
 * through REC and CLEANING NOISE to READY..; it ends as a mono 11025 Hz WAV in current.wav, while
 * the previous current.wav is archived under an ultra- name. Other tests cover a short take, a
 * microphone that cannot start, a temp file that cannot be created, MediaRecorder codes and
 * trimming history to nine takes.
 */
package com.torvonix.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import com.torvonix.RecordingVisualizerView;
import com.torvonix.TestAudio;
import com.torvonix.WavUtils;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

	/** A microphone giving a 440 Hz tone for the given seconds, then nothing. */
	static ShadowAudioRecord.AudioRecordSource toneMicrophone(double seconds) {
		// Sample n is 12000·sin(2π·440·n/44100), and 4.5 seconds gives (int)(4.5 × 44100) = 198450
		// samples.
		return TestAudio.microphone((int) (seconds * 44100), sample -> (int) (12000 * Math.sin(2 * Math.PI * 440 * sample / 44100)));
	}

	/** A microphone that cannot be initialised. */
	@Implements(AudioRecord.class)
	public static class BrokenMicrophone {
		@Implementation
		protected static int native_get_min_buff_size(int rate, int channels, int format) {
			// Only setup is made to fail; the buffer size query still answers a positive size.
			return 4096;
		}

		@Implementation
		protected int native_setup(Object a, Object b, int[] c, int d, int e, int f, int g, int[] h, Parcel i, long j, int k, int l) {
			return -20;
		}
	}

	private MainActivity activity;
	private File dir;

	@Before
	public void launch() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		dir = activity.getExternalFilesDir(null);
	}

	@After
	public void stop() {
		activity.stopAll();
		// Clearing the microphone source keeps one test's tone from feeding the next.
		ShadowAudioRecord.clearSource();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private File[] history() {
		// Archived takes are the files whose names start with ultra-.
		return dir.listFiles((d, name) -> name.startsWith("ultra-"));
	}

	@Test
	public void recordingATakeCleansItIntoCurrentAndArchivesThePrevious() throws Exception {
		byte[] welcome = Files.readAllBytes(new File(dir, "current.wav").toPath());
		ShadowAudioRecord.setSource(toneMicrophone(4.5));
		RecordingVisualizerView bars = activity.findViewById(R.id.recording_visualizer_view);

		activity.findViewById(R.id.record).performClick();
		TestAudio.waitFor(() -> text(R.id.blinkText).equals("REC"), 2000);
		assertEquals(View.VISIBLE, bars.getVisibility());
		// after it is shown, only new amplitudes redraw the bars
		shadowOf(bars).clearWasInvalidated();
		// A fresh invalidation shows the bars keep redrawing while the microphone feeds samples.
		TestAudio.waitFor(() -> shadowOf(bars).wasInvalidated(), 5000);
		TestAudio.waitFor(() -> text(R.id.recordedDuration).equals("00:04"), 10000);

		// A second press on record ends the take and starts noise cleaning.
		activity.findViewById(R.id.record).performClick();
		TestAudio.waitFor(() -> text(R.id.blinkText).equals("CLEANING NOISE"), 5000);
		TestAudio.waitFor(() -> text(R.id.blinkText).equals("READY.."), 20000);

		byte[] current = Files.readAllBytes(new File(dir, "current.wav").toPath());
		// These are standard WAV header fields: the RIFF size at byte 4 counts all but the first 8
		// bytes, the data size at byte 40 counts all but the 44-byte header, byte 22 holds the
		// channel count and byte 24 the sample rate.
		assertEquals(current.length - 8, WavUtils.readIntLE(current, 4));
		assertEquals(current.length - 44, WavUtils.readIntLE(current, 40));
		assertEquals(1, WavUtils.readShortLE(current, 22));
		assertEquals(11025, WavUtils.readIntLE(current, 24));
		// At 11025 Hz mono 16-bit, one second is 11025 × 2 = 22050 bytes, so the data must last
		// 4.5 s within 0.3 s.
		assertEquals(4.5, (current.length - 44) / 22050.0, 0.3);
		File[] history = history();
		assertEquals(1, history.length);
		// The single archived take is the welcome audio that was current before recording.
		assertArrayEquals(welcome, Files.readAllBytes(history[0].toPath()));
		assertTrue(activity.findViewById(R.id.one).isEnabled());
		assertFalse(new File(dir, "temp.wav").exists());
		assertFalse(new File(dir, "cleaned.wav").exists());
	}

	@Test
	public void aTakeUnderThreeSecondsIsDropped() throws Exception {
		byte[] welcome = Files.readAllBytes(new File(dir, "current.wav").toPath());
		ShadowAudioRecord.setSource(toneMicrophone(2.5));
		activity.findViewById(R.id.record).performClick();
		TestAudio.waitFor(() -> text(R.id.recordedDuration).equals("00:02"), 10000);
		activity.findViewById(R.id.stop).performClick();
		TestAudio.waitFor(() -> "Record at least 2 seconds of audio..".equals(ShadowToast.getTextOfLatestToast()), 5000);

		// The short take is discarded: temp.wav is gone, current.wav still holds the welcome audio
		// and nothing is archived.
		assertFalse(new File(dir, "temp.wav").exists());
		assertArrayEquals(welcome, Files.readAllBytes(new File(dir, "current.wav").toPath()));
		assertEquals(0, history().length);
	}

	@Test
	@Config(shadows = BrokenMicrophone.class)
	public void aMicrophoneThatCannotStartShowsTheErrorDialog() throws Exception {
		activity.findViewById(R.id.record).performClick();
		TestAudio.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.recording_instance_error),
				shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void aTempFileThatCannotBeCreatedEndsTheRecordingSoANewOneCanStart() throws Exception {
		File temp = new File(dir, "temp.wav");
		// A directory named temp.wav stops the recorder from creating that file, which the toast
		// below reports.
		assertTrue(temp.mkdir());
		ShadowAudioRecord.setSource(toneMicrophone(4.5));
		activity.findViewById(R.id.record).performClick();
		TestAudio.waitFor(() -> ShadowToast.showedToast("Unable to create output file for recording.."), 5000);
		assertTrue(temp.delete());
		activity.findViewById(R.id.stop).performClick();
		// the record button starts a new recording once the first recorder has ended
		TestAudio.waitFor(() -> {
			// Each retry clicks again and drains the main looper, because a click made before the
			// first recorder has ended may not start a recording.
			activity.findViewById(R.id.record).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			return text(R.id.blinkText).equals("REC");
		}, 5000);
	}

	@Test
	public void mediaRecorderCodesGiveTheirOwnMessages() {
		// Both callbacks are called directly with a null recorder, and idling the looper lets each
		// posted toast appear before it is read.
		activity.onRecordingInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("INFO:Maximum recording duration has been reached..", ShadowToast.getTextOfLatestToast());
		activity.onRecordingError(null, 2, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// Code 2 has no message of its own, so the generic text carries the number.
		assertEquals("ERROR:Media Recorder Error (unknown error code=2)", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void historyKeepsTheNineNewestTakes() throws Exception {
		long now = System.currentTimeMillis();
		// Eleven takes are written, with ultra-0 newest and each later one a minute older, so
		// their order by modification time is clear.
		for (int i = 0; i < 11; i++) {
			File take = new File(dir, "ultra-" + i + ".wav");
			TestAudio.writeWav(take, new short[100]);
			take.setLastModified(now - i * 60000);
		}
		activity.onPause();
		// Pausing and resuming makes the activity reread its history, and any take older than the
		// ninth newest is deleted.
		activity.onResume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(9, history().length);
		// The two oldest, ultra-9 and ultra-10, are the ones removed, and the ninth history button
		// becomes enabled.
		assertFalse(new File(dir, "ultra-9.wav").exists());
		assertFalse(new File(dir, "ultra-10.wav").exists());
		assertTrue(activity.findViewById(R.id.nine).isEnabled());
	}
}
