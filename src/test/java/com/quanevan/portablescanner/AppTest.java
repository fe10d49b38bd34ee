package com.quanevan.portablescanner;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the farm server stand-in once per run (stopped when the JVM exits), points
 * pref_server_address at it and starts MainActivity as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	private static final String SCRIPT = new File("stubs/farm-server/server.sh").getAbsolutePath();
	private static String sFarmAddress;

	static synchronized String farmAddress() throws Exception {
		if (sFarmAddress == null) {
			Process process = new ProcessBuilder("bash", SCRIPT, "start").redirectErrorStream(true).start();
			BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
			for (String line; (line = output.readLine()) != null; ) {
				sFarmAddress = line.trim();
			}
			if (process.waitFor() != 0) {
				throw new IllegalStateException("farm server stand-in: " + sFarmAddress);
			}
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					new ProcessBuilder("bash", SCRIPT, "stop").inheritIO().start().waitFor();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}));
		}
		return sFarmAddress;
	}

	@Before
	public void pointAtFarm() throws Exception {
		setServerAddress(farmAddress());
		System.clearProperty("rfid.tag");
	}

	static void setServerAddress(String address) {
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
				.edit().putString("pref_server_address", address).commit();
	}

	static ActivityController<MainActivity> startMain() {
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Holds the tag to the reader stand-in and presses F9, as the handheld's scan key does. */
	static void scan(MainActivity activity, String tag) {
		System.setProperty("rfid.tag", tag);
		activity.onKeyUp(KeyEvent.KEYCODE_F9, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F9));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
