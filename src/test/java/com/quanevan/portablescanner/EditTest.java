/*
 * Exercises the Edit tab and EditActivity against the farm server: adding a pig for an unknown
 * scanned tag, updating existing pigs, and the warning when the insemination date of a farrowed or
 * weaned pig changes. Pigs are fetched through the CommunicationManager singleton once startMain
 * has pointed it at the server, and they are put into the EditActivity intent. Results are read
 * back from the server and from the latest dialog. Dates are written and compared in the default
 * medium DateFormat, the form the date fields show and accept.
 */
package com.quanevan.portablescanner;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.quanevan.portablescanner.communication.CommunicationManager;
import com.quanevan.portablescanner.communication.PigInformation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class EditTest extends AppTest {
	private static final DateFormat FORMAT = DateFormat.getDateInstance(DateFormat.MEDIUM);

	private static Date date(int year, int month, int day) {
		// Gives local midnight of that day, the value the saved dates compare equal to. The month
		// is zero-based, like the Calendar constants passed in.
		return new GregorianCalendar(year, month, day).getTime();
	}

	/** Starts the app, which points CommunicationManager at the farm, and fetches the pig. */
	private static PigInformation pig(int number) {
		startMain();
		return CommunicationManager.getInstance().getPigByNumber(number);
	}

	/** Opens EditActivity on the pig as the Information and Search tabs do. */
	private static View edit(PigInformation pig) {
		Intent intent = new Intent().putExtra(EditActivity.ARG_PIG_INFORMATION, pig);
		// The pig goes in as a Serializable extra. The returned view is the form's root, where the
		// field ids are looked up.
		return Robolectric.buildActivity(EditActivity.class, intent).setup().get().findViewById(R.id.activity_edit);
	}

	private static void pickDate(View form, int button) {
		// Focusing the insemination date field opens the DatePickerDialog, which then becomes the
		// latest dialog.
		form.findViewById(R.id.textInseminationDate).requestFocus();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.getDatePicker().updateDate(2026, Calendar.NOVEMBER, 5);
		// As the asserts show, the positive button writes the picked date into the field and the
		// negative button clears it.
		picker.getButton(button).performClick();
		idle();
	}

	@Test
	public void scanOfUnknownTagFillsNewPigThatAddStores() throws Exception {
		MainActivity activity = startMain().get();
		// Tab 1 is Edit. With no pig loaded, its save button reads Add.
		View form = tab(activity, 1);
		assertEquals("Add", text(form, R.id.saveButton));

		// No pig has E3000001, so the scan fills a new form holding only that tag.
		scan(activity, "E3000001");
		assertEquals("E3000001", text(form, R.id.textTransponder));
		((EditText) form.findViewById(R.id.textPigNumber)).setText("150");
		((Spinner) form.findViewById(R.id.textGroup)).setSelection(1);
		// Spinner position 1, chosen just above, is the Sows group, as the stored pig shows later.
		pickDate(form, DialogInterface.BUTTON_POSITIVE);
		assertEquals(FORMAT.format(date(2026, Calendar.NOVEMBER, 5)), text(form, R.id.textInseminationDate));
		pickDate(form, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("", text(form, R.id.textInseminationDate));
		pickDate(form, DialogInterface.BUTTON_POSITIVE);
		// The manager now points where nothing answers, so the save fails. The form keeps what was
		// typed, so the second save can send it.
		CommunicationManager.getInstance().setIpAddress(SILENT_ADDRESS);
		click(form, R.id.saveButton);
		assertEquals("The server did not save the pig.", message(latestDialog()));
		assertEquals("150", text(form, R.id.textPigNumber));
		// Only the manager is switched back here. The preference still holds the farm address.
		CommunicationManager.getInstance().setIpAddress(farmAddress());
		click(form, R.id.saveButton);

		assertEquals("The pig with transponder E3000001 was added.", message(latestDialog()));
		PigInformation added = CommunicationManager.getInstance().getPigByTransponder("E3000001");
		assertEquals(150, added.getNumber());
		assertEquals("Sows", added.getGroup().getName());
		assertEquals(date(2026, Calendar.NOVEMBER, 5), added.getInseminationDate());
		// A following unknown tag starts a fresh form, so the date picked for the added pig does
		// not carry over.
		scan(activity, "E3000002");
		assertEquals("", text(form, R.id.textInseminationDate));

		scan(activity, "E1000101");
		// On the Edit tab, scanning a tag that a pig already has shows a refusal instead of
		// loading that pig.
		assertEquals("Transponder E1000101 already belongs to a pig.", message(latestDialog()));
	}

	@Test
	public void changedInseminationDateOfFarrowedPigIsSavedAfterTheWarning() {
		View form = edit(pig(102));
		// The group spinner starts on the pig's own group, and the save below must keep it.
		assertEquals("Boars", ((Spinner) form.findViewById(R.id.textGroup)).getSelectedItem().toString());

		((EditText) form.findViewById(R.id.textInseminationDate)).setText(FORMAT.format(date(2026, Calendar.MARCH, 9)));
		click(form, R.id.saveButton);
		AlertDialog warning = latestDialog();
		// Pig 102 has a farrowing date, so changing its insemination date asks first. The positive
		// button confirms.
		assertEquals("The insemination date changed: the farrowing and weaning dates will be cleared.", message(warning));
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals("The pig with transponder E1000102 was updated.", message(latestDialog()));
		PigInformation saved = CommunicationManager.getInstance().getPigByNumber(102);
		assertEquals(date(2026, Calendar.MARCH, 9), saved.getInseminationDate());
		// After the confirmed save the farrowing date is gone, as the warning said.
		assertNull(saved.getFarrowingDate());
		assertEquals("Boars", saved.getGroup().getName());
	}

	@Test
	public void refusedUpdateShowsTheErrorDialog() {
		PigInformation unknown = pig(101);
		// The server holds no pig with this id, so it refuses the update.
		unknown.setId(999);
		click(edit(unknown), R.id.saveButton);
		assertEquals("The server did not save the pig.", message(latestDialog()));
	}

	@Test
	public void warningOnlyForPigWithFarrowingOrWeaningDateWhoseDateChanged() {
		// Pig 104 has a weaning date, but its insemination date is unchanged, so it saves without
		// a warning.
		click(edit(pig(104)), R.id.saveButton);
		assertEquals("The pig with transponder E1000104 was updated.", message(latestDialog()));

		View form = edit(pig(105));
		((EditText) form.findViewById(R.id.textInseminationDate)).setText(FORMAT.format(date(2026, Calendar.APRIL, 1)));
		// Pig 105 has no farrowing or weaning date, so a new insemination date saves without
		// asking.
		click(form, R.id.saveButton);
		assertEquals("The pig with transponder E1000105 was updated.", message(latestDialog()));

		form = edit(pig(108));
		((EditText) form.findViewById(R.id.textInseminationDate)).setText(FORMAT.format(date(2026, Calendar.APRIL, 1)));
		click(form, R.id.saveButton);
		// Pig 108 does have such a date, so the same change brings up the warning.
		assertEquals("The insemination date changed: the farrowing and weaning dates will be cleared.", message(latestDialog()));
	}

	@Test
	public void recreatedEditActivityHoldsOneForm() {
		Intent intent = new Intent().putExtra(EditActivity.ARG_PIG_INFORMATION, pig(101));
		// recreate destroys and rebuilds the activity. The restored form fragment must then be the
		// only one, with no second form beside it.
		EditActivity edit = Robolectric.buildActivity(EditActivity.class, intent).setup().recreate().get();
		assertEquals(1, edit.getSupportFragmentManager().getFragments().size());
	}
}
