/*
 * Follows a user who starts with a server address where nothing answers and opens the settings,
 * both from the menu item and with the menu key. The user then sets the farm address, turns the
 * beep on and goes back to MainActivity. The restart must pick up both preferences: pig 101 is
 * then found and a scan plays a tone.
 */
package com.quanevan.portablescanner;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.SwitchPreference;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToneGenerator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {
	@Test
	public void settingsChangeTheServerAddressAndTheBeep() throws Exception {
		setServerAddress(SILENT_ADDRESS);
		ActivityController<MainActivity> main = startMain();
		MainActivity activity = main.get();
		// Nothing answers, so the number field shows a dash.
		assertEquals("-", searchPig101(activity));

		shadowOf(activity).clickMenuItem(R.id.action_settings);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
		// The hardware menu key opens the settings too.
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Pausing and stopping here, then restarting below, follows the lifecycle of a return from
		// another activity, and the new address is applied on that start.
		main.pause().stop();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
		EditTextPreference address = (EditTextPreference) settings.findPreference("pref_server_address");
		assertEquals(SILENT_ADDRESS, address.getText());
		address.setText(farmAddress());
		((SwitchPreference) settings.findPreference("pref_use_beep")).setChecked(true);
		main.restart().start().resume();

		assertEquals("101", searchPig101(activity));
		ShadowToneGenerator.reset();
		scan(activity, "E1000101");
		// One tone on tab 0: only the scan beep, without the Search tab's found sound.
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
	}

	private static String searchPig101(MainActivity activity) {
		View tab = tab(activity, 0);
		((EditText) tab.findViewById(R.id.pigNumberText)).setText("101");
		click(tab, R.id.searchButton);
		return text(tab, R.id.textPigNumber);
	}
}
