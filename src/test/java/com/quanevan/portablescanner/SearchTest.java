/*
 * Covers the Search tab, tab 2. A scan flashes an overlay in the found or the not-found colour,
 * depending on whether the pig matches the filter of pig numbers and group. The edit and
 * transponder buttons act on the pig of the tag last shown. flash reads the overlay's colour 200
 * ms after the scan, while the flash is showing. It then idles another second, so the next scan
 * starts from a settled overlay.
 */
package com.quanevan.portablescanner;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.quanevan.portablescanner.communication.CommunicationManager;
import com.quanevan.portablescanner.communication.PigInformation;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends AppTest {
	/** Scans on the Search tab and returns the colour the overlay flashes in. */
	private static int flash(MainActivity activity, View tab, String tag) {
		scan(activity, tag);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		int colour = ((ColorDrawable) tab.findViewById(R.id.scan_overlay).getBackground()).getColor();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return colour;
	}

	@Test
	public void scanFlashesFoundOrNotFoundByTheFilter() {
		MainActivity activity = startMain().get();
		View tab = tab(activity, 2);
		int found = activity.getResources().getColor(R.color.colorScanOverlayFound);
		int notFound = activity.getResources().getColor(R.color.colorScanOverlayNotFound);

		// "all" everywhere filters nothing.
		assertEquals(found, flash(activity, tab, "E1000105"));
		assertEquals("E1000105", text(tab, R.id.textTransponder));

		((EditText) tab.findViewById(R.id.textPigNumbers)).setText("101, 102 105");
		((Spinner) tab.findViewById(R.id.textGroup)).setSelection(2);
		// The numbers may be split by a comma or a space. With 101, 102 and 105 listed and group
		// position 2 chosen, only 101 matches both. 102 and 105 are listed but fail the group.
		assertEquals(found, flash(activity, tab, "E1000101"));
		assertEquals(notFound, flash(activity, tab, "E1000102"));
		assertEquals(notFound, flash(activity, tab, "E1000105"));

		// A filter that no pig matches drops the earlier matches.
		((EditText) tab.findViewById(R.id.textPigNumbers)).setText("999");
		assertEquals(notFound, flash(activity, tab, "E1000101"));
	}

	@Test
	public void editOpensEditActivityOnThePigOfTheShownTag() {
		MainActivity activity = startMain().get();
		View tab = tab(activity, 2);
		scan(activity, "E1000101");
		click(tab, R.id.editButton);

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(EditActivity.class.getName(), started.getComponent().getClassName());
		// The pig travels as a Serializable extra under the key EditActivity reads.
		assertEquals(101, ((PigInformation) started.getSerializableExtra(EditActivity.ARG_PIG_INFORMATION)).getNumber());
	}

	@Test
	public void transponderGivesTheScannedTagToThePigOfTheShownTag() {
		MainActivity activity = startMain().get();
		View tab = tab(activity, 2);
		scan(activity, "E1000104");
		click(tab, R.id.transponderButton);
		// While the dialog is open the scan key feeds it, so E2000104 goes to pig 104 instead of
		// being searched.
		scanInDialog(latestDialog(), "E2000104");

		assertEquals("E2000104", text(tab, R.id.textTransponder));
		assertEquals("E2000104", CommunicationManager.getInstance().getPigByNumber(104).getTransponder());

		click(tab, R.id.transponderButton);
		scanInDialog(latestDialog(), "E1000101");
		// The tag of pig 101 is refused, and pig 104 keeps the tag it was just given.
		assertEquals("The server did not assign the transponder.", message(latestDialog()));
		assertEquals("E2000104", CommunicationManager.getInstance().getPigByNumber(104).getTransponder());

		click(tab, R.id.transponderButton);
		latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		scan(activity, "E1000101");
		// After cancelling, a scan is searched again and replaces the shown tag.
		assertEquals("E1000101", text(tab, R.id.textTransponder));
	}
}
