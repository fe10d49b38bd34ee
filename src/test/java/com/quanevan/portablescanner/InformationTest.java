/*
 * Covers the Information tab, tab 0: finding a pig by number or by a scanned tag, how each field
 * is formatted, and how an unknown pig is shown. It also covers assigning a newly scanned
 * transponder through a dialog, and opening EditActivity and showing the saved pig on return.
 * Values come from the farm server's data and are checked both on the tab and through
 * CommunicationManager.
 */
package com.quanevan.portablescanner;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.quanevan.portablescanner.communication.CommunicationManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.text.DateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InformationTest extends AppTest {
	private static View searchNumber(MainActivity activity, String number) {
		// Shows tab 0, types the number and clicks search, then returns the tab so its fields can
		// be read.
		View tab = tab(activity, 0);
		((EditText) tab.findViewById(R.id.pigNumberText)).setText(number);
		click(tab, R.id.searchButton);
		return tab;
	}

	@Test
	public void searchByNumberShowsThePigAndDashesForAnUnknownOne() {
		MainActivity activity = startMain().get();
		View tab = searchNumber(activity, "101");

		LocalDate insemination = LocalDate.of(2026, 10, 1);
		// Built the way the tab shows the date, followed by the days since insemination in
		// brackets. The count runs up to today, so the expected text moves with the clock.
		String date = DateFormat.getDateInstance(DateFormat.MEDIUM)
				.format(Date.from(insemination.atStartOfDay(ZoneId.systemDefault()).toInstant()));
		assertEquals("E1000101", text(tab, R.id.textTransponder));
		assertEquals("101", text(tab, R.id.textPigNumber));
		assertEquals("Sows", text(tab, R.id.textGroup));
		assertEquals("Gestation", text(tab, R.id.textStrategy));
		assertEquals("Pen A", text(tab, R.id.textPen));
		assertEquals(date + " (" + ChronoUnit.DAYS.between(insemination, LocalDate.now()) + ")",
				text(tab, R.id.textInseminationDate));
		// Feed shows two amounts with two decimals and the pig's unit, the second in brackets.
		// Yesterday's line uses the same form.
		assertEquals("1.50 kg (3.25 kg)", text(tab, R.id.textFeed));
		assertEquals("0.00 kg (3.00 kg)", text(tab, R.id.textFeedYesterday));

		searchNumber(activity, "");
		// An empty number searches nothing, so the pig already shown stays.
		assertEquals("101", text(tab, R.id.textPigNumber));

		searchNumber(activity, "107");
		// Pig 107 has no pen, which is shown as a dash.
		assertEquals("-", text(tab, R.id.textPen));

		searchNumber(activity, "999");
		// For a number no pig has, the transponder is blank and every other field is a dash.
		assertEquals("", text(tab, R.id.textTransponder));
		for (int id : new int[]{R.id.textPigNumber, R.id.textGroup, R.id.textStrategy, R.id.textPen,
				R.id.textInseminationDate, R.id.textFeed, R.id.textFeedYesterday}) {
			assertEquals("-", text(tab, id));
		}
	}

	@Test
	public void scanShowsThePigAndAnUnknownTagBesideDashes() {
		MainActivity activity = startMain().get();
		View tab = tab(activity, 0);

		scan(activity, "E1000101");
		assertEquals("101", text(tab, R.id.textPigNumber));
		assertEquals("Pen A", text(tab, R.id.textPen));

		scan(activity, "E0000000");
		// An unknown tag still shows in the transponder field, while the pig fields fall back to
		// dashes.
		assertEquals("E0000000", text(tab, R.id.textTransponder));
		assertEquals("-", text(tab, R.id.textPigNumber));
	}

	@Test
	public void transponderButtonAssignsTheScannedTagOrShowsTheRefusal() {
		MainActivity activity = startMain().get();
		View tab = searchNumber(activity, "103");

		click(tab, R.id.transponderButton);
		// The dialog waits for a scan. The tag read while it has the keys becomes pig 103's
		// transponder.
		scanInDialog(latestDialog(), "E2000103");
		assertEquals("E2000103", text(tab, R.id.textTransponder));
		assertEquals("E2000103", CommunicationManager.getInstance().getPigByNumber(103).getTransponder());

		click(tab, R.id.transponderButton);
		scanInDialog(latestDialog(), "E1000101");
		// E1000101 is pig 101's tag, so the server refuses and pig 103 keeps its new tag.
		assertEquals("The server did not assign the transponder.", message(latestDialog()));
		assertEquals("E2000103", CommunicationManager.getInstance().getPigByNumber(103).getTransponder());

		click(tab, R.id.transponderButton);
		// Cancelling the dialog gives the scan key back to the tab, so the next scan loads pig 101
		// instead of being assigned.
		latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		scan(activity, "E1000101");
		assertEquals("101", text(tab, R.id.textPigNumber));
	}

	@Test
	public void editSavesThePigAndTheTabShowsItOnReturn() {
		ActivityController<MainActivity> main = startMain();
		View tab = searchNumber(main.get(), "106");

		click(tab, R.id.editButton);
		// Robolectric does not start the activity. The intent the edit button sent is taken from
		// the shadow, and EditActivity is built from it here.
		Intent started = shadowOf(main.get()).getNextStartedActivity();
		EditActivity edit = Robolectric.buildActivity(EditActivity.class, started).setup().get();
		View form = edit.findViewById(R.id.activity_edit);
		((EditText) form.findViewById(R.id.textPigNumber)).setText("116");
		((Spinner) form.findViewById(R.id.textPen)).setSelection(1);
		click(form, R.id.saveButton);

		assertEquals("The pig with transponder E1000106 was updated.", message(latestDialog()));
		assertEquals("Pen B", CommunicationManager.getInstance().getPigByNumber(116).getPen().getName());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// Results are not passed back on their own, so the result EditActivity set is handed to
		// the main activity. The tab then shows the renumbered pig.
		shadowOf(main.get()).receiveResult(started, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		idle();
		assertEquals("116", text(tab, R.id.textPigNumber));
		assertEquals("Pen B", text(tab, R.id.textPen));

		EditActivity other = Robolectric.buildActivity(EditActivity.class, started).setup().get();
		// A second form on the same intent only checks that cancel finishes the activity.
		click(other.findViewById(R.id.activity_edit), R.id.cancelButton);
		assertTrue(other.isFinishing());
	}
}
