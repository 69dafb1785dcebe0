package com.torvonix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.torvonix.TestAudio;
import com.torvonix.TestAudio.CapturingAudioTrack;
import com.torvonix.ultra_voice_changer_2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CapturingAudioTrack.class)
public class PlaybackTest {

	private String blinkText(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.blinkText)).getText().toString();
	}

	@Test
	public void allEffects() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		short[] take = TestAudio.tone(11025 * 2, 220, 0.5);
		for (int i = 0; i < take.length; i++) take[i] = (short) (i % 2000 * 8);
		TestAudio.writeWav(new File(activity.getExternalFilesDir(null), "current.wav"), take);
		Spinner spinner = activity.findViewById(R.id.voice_effects_spinner);
		for (int p = 0; p < spinner.getCount(); p++) {
			CapturingAudioTrack.played.reset();
			spinner.setSelection(p);
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
			if (!blinkText(activity).equals("PLAY")) activity.findViewById(R.id.play).performClick();
			TestAudio.waitFor(() -> blinkText(activity).equals("PLAY"), 2000);
			TestAudio.waitFor(() -> blinkText(activity).equals("READY.."), 20000);
			short[] out = CapturingAudioTrack.playedSamples();
			int first = -1; for (int i = 0; i < out.length; i++) if (out[i] != 0) { first = i; break; }
			StringBuilder sb = new StringBuilder();
			for (int i = Math.max(first,0); i < Math.min(out.length, Math.max(first,0) + 12); i++) sb.append(out[i]).append(' ');
			System.out.println("EFFECT " + spinner.getItemAtPosition(p) + " ratio=" + (out.length / (double) take.length) + " first=" + first + " : " + sb);
		}
	}
}
