package com.quanevan.portablescanner;

import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the farm server stand-in once per run (stopped when the JVM exits), points
 * pref_server_address at it and starts MainActivity as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/** An address of the stand-in's namespace where nothing listens (server.sh). */
	static final String SILENT_ADDRESS = "10.251.110.3";
	private static final String SCRIPT = new File("stubs/farm-server/server.sh").getAbsolutePath();
	private static String sFarmAddress;

	static synchronized String farmAddress() throws Exception {
		if (sFarmAddress == null) {
			// A stand-in left from an earlier run is stopped first, so every run starts on farm.json.
			new ProcessBuilder("bash", SCRIPT, "stop").inheritIO().start().waitFor();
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

	/** Stops or continues the farm server stand-in's process: while stopped, nothing is answered. */
	static void pauseFarm(boolean pause) throws Exception {
		String pid = new String(Files.readAllBytes(Paths.get("/tmp/portablescanner-farm.pid"))).trim();
		new ProcessBuilder("kill", pause ? "-STOP" : "-CONT", pid).inheritIO().start().waitFor();
	}

	static void setServerAddress(String address) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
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

	/** Shows tab 0 to 3 as a user's swipe does and returns its view. */
	static View tab(MainActivity activity, int position) {
		((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(position, false);
		idle();
		return activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.container + ":" + position).getView();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static void click(View root, int id) {
		root.findViewById(id).performClick();
		idle();
	}

	static AlertDialog latestDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	static String message(AlertDialog dialog) {
		return text(dialog.getWindow().getDecorView(), android.R.id.message);
	}

	/** Presses F9 while a dialog has the keys, holding the tag to the reader stand-in. */
	static void scanInDialog(AlertDialog dialog, String tag) {
		System.setProperty("rfid.tag", tag);
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F9));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F9));
		idle();
	}
}
