/*
 * Launches the main activity under Robolectric with external storage mounted and checks the state
 * a fresh start leaves: the effects spinner's entries, the welcome audio copied into current.wav,
 * the status text and the history buttons. A second test shows that a temp.wav left in the
 * external files directory is deleted during launch.
 */
package com.torvonix.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.torvonix.ultra_voice_changer_2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launchListsEffectsWritesWelcomeAndShowsReady() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the tasks the launch posted to the main thread, so the checks below see their
		// results.
		shadowOf(Looper.getMainLooper()).idle();

		Spinner spinner = activity.findViewById(R.id.voice_effects_spinner);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < spinner.getCount(); i++) {
			names.add((String) spinner.getItemAtPosition(i));
		}
		// The spinner must hold 28 effect names, already in case-insensitive alphabetical order,
		// with Chipmunk selected.
		assertEquals(28, names.size());
		List<String> sorted = new ArrayList<String>(names);
		sorted.sort(String.CASE_INSENSITIVE_ORDER);
		assertEquals(sorted, names);
		assertEquals("Chipmunk", spinner.getSelectedItem());

		File current = new File(activity.getExternalFilesDir(null), "current.wav");
		byte[] welcome;
		try (InputStream in = activity.getResources().openRawResource(R.raw.welcome)) {
			welcome = in.readAllBytes();
		}
		// current.wav must match the raw welcome resource byte for byte.
		assertArrayEquals(welcome, Files.readAllBytes(current.toPath()));

		assertEquals("READY..", ((TextView) activity.findViewById(R.id.blinkText)).getText().toString());
		// No take has been archived yet, so every history button stays disabled.
		for (int id : activity.historyButtonIds) {
			assertFalse(((Button) activity.findViewById(id)).isEnabled());
		}
	}

	@Test
	public void launchDiscardsATakeLeftFromAnEarlierSession() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File temp = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "temp.wav");
		// 4096 zero bytes are written before the activity exists, so only its launch can remove
		// them.
		Files.write(temp.toPath(), new byte[4096]);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertFalse(temp.exists());
	}
}
