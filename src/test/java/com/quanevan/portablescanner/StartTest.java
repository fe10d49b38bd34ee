/*
 * Checks what starting MainActivity sets up: the toolbar as action bar, four titled tabs, the
 * reader powered while the activity is visible and freed when it stops, and the server address
 * taken from the settings. With rfid.absent set no reader can be had, and the scan key must then
 * read nothing instead of failing.
 */
package com.quanevan.portablescanner;

import android.support.design.widget.TabLayout;

import com.quanevan.portablescanner.communication.CommunicationManager;
import com.rscja.deviceapi.RFIDWithLF;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {
	@Test
	public void startShowsToolbarAndFourTabsAndHoldsReaderWhileVisible() throws Exception {
		ActivityController<MainActivity> controller = startMain();
		MainActivity activity = controller.get();

		// The theme has no action bar: the toolbar is the only way to one.
		assertNotNull(activity.findViewById(R.id.toolbar));
		assertNotNull(activity.getSupportActionBar());
		TabLayout tabs = activity.findViewById(R.id.tabs);
		String[] titles = {"Information", "Edit", "Search", "Mapping"};
		assertEquals(titles.length, tabs.getTabCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
		}

		// setup runs through resume, and by then the reader is powered on.
		assertTrue(RFIDWithLF.getInstance().isPowerOn());
		// The address from the settings is applied: the farm server stand-in answers.
		assertEquals(3, CommunicationManager.getInstance().getGroups().size());

		controller.pause().stop();
		// Stopping the activity frees the reader.
		assertFalse(RFIDWithLF.getInstance().isPowerOn());
	}

	@Test
	public void withoutAReaderTheScanKeyReadsNothing() {
		System.setProperty("rfid.absent", "true");
		try {
			MainActivity activity = startMain().get();
			scan(activity, "E1000101");
			// The transponder field stays empty even though a tag is held to the reader.
			assertEquals("", text(tab(activity, 0), R.id.textTransponder));
		} finally {
			System.clearProperty("rfid.absent");
		}
	}
}
