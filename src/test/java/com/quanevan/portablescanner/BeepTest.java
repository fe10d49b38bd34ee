/*
 * Checks that scans make sound only once pref_use_beep is on, using the tones Robolectric's
 * ToneGenerator shadow records. tonesOfScan clears that record, scans, then runs the main looper
 * one more second so delayed tones are played before they are collected.
 */
package com.quanevan.portablescanner;

import android.media.ToneGenerator;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class BeepTest extends AppTest {
	private static List<Integer> tonesOfScan(MainActivity activity, String tag) {
		ShadowToneGenerator.reset();
		scan(activity, tag);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		List<Integer> tones = new ArrayList<>();
		for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones()) {
			tones.add(tone.type());
		}
		return tones;
	}

	@Test
	public void scanBeepsAndSearchPlaysFoundAndNotFoundTonesOnlyWithTheBeepOn() {
		MainActivity activity = startMain().get();
		// Tab 2 is Search. There a beeping scan plays tone 93 and then the found or the not-found
		// sound: E1000101 matches the empty filter, and E0000000 belongs to no pig.
		tab(activity, 2);
		assertEquals(Arrays.asList(), tonesOfScan(activity, "E1000101"));

		// The preference is read at each scan, so the activity does not have to restart.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_use_beep", true).commit();
		assertEquals(Arrays.asList(93, 91, 91), tonesOfScan(activity, "E1000101"));
		assertEquals(Arrays.asList(93, ToneGenerator.TONE_DTMF_0), tonesOfScan(activity, "E0000000"));
	}
}
