/*
 * Edits one pig record in a form and saves it through the CommunicationManager singleton, either
 * adding a new pig or updating a stored one. The pig arrives as a fragment argument and lives in
 * mPigInformation: updateFields copies it into the widgets, and saveFields copies the widgets back
 * before SavePig sends it. onStart must fill the spinner adapters before updateFields can select
 * entries in them. Scans from the activity start a new pig when the transponder is unknown, and
 * the insemination date is entered only through a DatePickerDialog whose buttons report back to
 * this fragment.
 */
package com.quanevan.portablescanner;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanevan.portablescanner.communication.CommunicationManager;
import com.quanevan.portablescanner.communication.FeedingPlan;
import com.quanevan.portablescanner.communication.Group;
import com.quanevan.portablescanner.communication.Pen;
import com.quanevan.portablescanner.communication.PigInformation;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EditFragment extends Fragment
	implements  MainActivity.ScanButtonHandler,
				View.OnClickListener,
				View.OnFocusChangeListener,
				DialogInterface.OnClickListener {
	private static final String ARG_PIG_INFORMATION = "pigInformation";

	private Spinner mSpinnerGroup;
	private Spinner mSpinnerStrategy;
	private Spinner mSpinnerPen;
	private EditText mTextInseminationDate;
	private TextView mTextTransponder;
	private EditText mTextNumber;

	private Button mSaveButton;
	private Button mCancelButton;

	private List<Group> mGroups;
	private ArrayAdapter<Group> mGroupAdapter;

	private List<Pen> mPens;
	private ArrayAdapter<Pen> mPenAdapter;

	private List<FeedingPlan> mStrategies;
	private ArrayAdapter<FeedingPlan> mStrategyAdapter;

	private DateFormat mFormatter;
	private DatePickerDialog mDatePickerDialog;

	/**
	 * The pig being edited. It is null when none was passed in, and it is replaced by a fresh
	 * PigInformation after an unknown scan, a successful add or EmptyFields.
	 */
	private PigInformation mPigInformation;

	public EditFragment() {}

	public static EditFragment newInstance(PigInformation pigInfo) {
		EditFragment result = new EditFragment();
		Bundle args = new Bundle();
		// A null pig leaves the key absent, so onCreate reads null and the form starts with no pig
		// loaded.
		if (pigInfo != null) {
			args.putSerializable(ARG_PIG_INFORMATION, pigInfo);
		}
		result.setArguments(args);
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM);

		if (getArguments() != null) {
			mPigInformation = (PigInformation)getArguments().getSerializable(ARG_PIG_INFORMATION);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_edit, container, false);

		findViews(result);

		mSaveButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
		// Focus on the date field opens the picker instead of the keyboard; see onFocusChange.
		mTextInseminationDate.setOnFocusChangeListener(this);

		Calendar today = Calendar.getInstance();
		// No date-set listener is given, so the result comes from the two buttons below, which
		// both report to onClick(DialogInterface, int). The picker starts at today until
		// updateFields moves it to a stored insemination date.
		mDatePickerDialog = new DatePickerDialog(getContext(), null,
				today.get(Calendar.YEAR),
				today.get(Calendar.MONTH),
				today.get(Calendar.DAY_OF_MONTH)
		);
		mDatePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(R.string.cancel), this);
		mDatePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, getString(R.string.ok), this);

		return result;
	}

	@Override
	public void onStart() {
		CommunicationManager communicationManager = CommunicationManager.getInstance();

		// The spinners show new lists copied from the manager's results. onStart runs each time
		// the fragment starts, so the lists and adapters are rebuilt each time.
		mGroups = new ArrayList<>(communicationManager.getGroups());
		mGroupAdapter = new ArrayAdapter<Group>(getContext(), android.R.layout.simple_spinner_item, mGroups);
		mGroupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerGroup.setAdapter(mGroupAdapter);

		mStrategies = new ArrayList<>(communicationManager.getStrategies());
		mStrategyAdapter = new ArrayAdapter<FeedingPlan>(getContext(), android.R.layout.simple_spinner_item, mStrategies);
		mStrategyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerStrategy.setAdapter(mStrategyAdapter);

		mPens = new ArrayList<>(communicationManager.getPens(false));
		mPenAdapter = new ArrayAdapter<Pen>(getContext(), android.R.layout.simple_spinner_item, mPens);
		mPenAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerPen.setAdapter(mPenAdapter);

		// Only a pig with a positive id is treated as stored. It is copied into the form, and on
		// each onStart this replaces anything typed but not saved. Otherwise Save reads Add,
		// Cancel is hidden and the fields are left as they are.
		if (mPigInformation != null && mPigInformation.getId() > 0) {
			updateFields();
		} else {
			mSaveButton.setText(R.string.add);
			mCancelButton.setVisibility(View.INVISIBLE);
		}

		super.onStart();
	}

	private void findViews(View view) {
		mTextTransponder = view.findViewById(R.id.textTransponder);
		mTextNumber = view.findViewById(R.id.textPigNumber);

		mTextInseminationDate = view.findViewById(R.id.textInseminationDate);
		mSpinnerGroup = view.findViewById(R.id.textGroup);
		mSpinnerStrategy = view.findViewById(R.id.textStrategy);
		mSpinnerPen = view.findViewById(R.id.textPen);

		mSaveButton = view.findViewById(R.id.saveButton);
		mCancelButton = view.findViewById(R.id.cancelButton);
	}

	/**
	 * Walks the view tree depth first and collects every Button in child order, searching nested
	 * ViewGroups recursively.
	 */
	private List<Button> getAllButtons(ViewGroup view) {
		List<Button> results = new ArrayList<>();

		for (int loop = 0; loop < view.getChildCount(); loop++) {
			View v = view.getChildAt(loop);
			if (v instanceof ViewGroup) {
				results.addAll(getAllButtons((ViewGroup)v));
			} else if (v instanceof Button) {
				results.add((Button)v);
			}
		}

		return results;
	}

	private void updateFields() {
	if (mPigInformation != null) {
			mTextTransponder.setText(mPigInformation.getTransponder());
			// A pig without a positive id, such as one created by a scan, shows an empty number
			// for the user to type.
			if (mPigInformation.getId() > 0) {
				mTextNumber.setText(String.valueOf(mPigInformation.getNumber()));
			} else {
				mTextNumber.setText("");
			}
			if (mPigInformation.getInseminationDate() != null) {
				mTextInseminationDate.setText(mFormatter.format(mPigInformation.getInseminationDate()));
			} else {
				mTextInseminationDate.setText("");
			}

			// A null group, plan or pen selects the first entry. Otherwise getPosition locates the
			// pig's own object in the adapter list by equals.
			Group group = mPigInformation.getGroup();
			if (group != null) {
				mSpinnerGroup.setSelection(mGroupAdapter.getPosition(group), true);
			} else {
				mSpinnerGroup.setSelection(0, true);
			}

			FeedingPlan strategy = mPigInformation.getFeedingPlan();
			if (strategy != null) {
				mSpinnerStrategy.setSelection(mStrategyAdapter.getPosition(strategy), true);
			} else {
				mSpinnerStrategy.setSelection(0, true);
			}

			Pen pen = mPigInformation.getPen();
			if (pen != null) {
				mSpinnerPen.setSelection(mPenAdapter.getPosition(pen), true);
			} else {
				mSpinnerPen.setSelection(0, true);
			}

			// Moving the picker to the stored date makes it open on that day. With no stored date
			// the picker keeps the day it last showed.
			if (mPigInformation.getInseminationDate() != null) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(mPigInformation.getInseminationDate());
				mDatePickerDialog.updateDate(
						calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH)
				);
			}
		} else {
			// Reached when Save is pressed with no pig loaded: dashes mark the number and date,
			// and all three spinners go back to their first entry.
			mTextNumber.setText(R.string._dash);

			mSpinnerGroup.setSelection(0, true);
			mSpinnerStrategy.setSelection(0, true);
			mSpinnerPen.setSelection(0, true);
			mTextInseminationDate.setText(R.string._dash);
		}
	}

	@Override
	public void handleScan(String scanData) {
		CommunicationManager communicationManager = CommunicationManager.getInstance();
		PigInformation pigInfo = communicationManager.getPigByTransponder(scanData);
		// An unknown transponder starts a new pig that carries only that transponder. A known one
		// is refused with a dialog whose OK blanks the form.
		if (pigInfo == null) {
			mPigInformation = new PigInformation();
			mPigInformation.setTransponder(scanData);
			updateFields();
		} else {
			Dialog dialog = CreateTransponderExistsDialog(scanData);
			dialog.show();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.saveButton:
				// With no pig loaded there is nothing to save, so the form is only reset to
				// dashes.
				if (mPigInformation == null) {
					updateFields();
				} else {
					// A pig with neither a weaning nor a farrowing date has nothing that a changed
					// insemination date would reset, so it is saved at once.
					if (mPigInformation.getWeaningDate() == null && mPigInformation.getFarrowingDate() == null) {
						SavePig();
					} else {
						// Changing the insemination date resets farrowing and weaning dates, so confirm first
						if (!mPigInformation.IsNew() && InseminationDateIsChanged()) {
							Dialog dialog = CreateInseminationChangedDialog();
							dialog.show();
						} else {
							SavePig();
						}
					}
				}
				break;
			case R.id.cancelButton:
				// Finishes EditActivity. Unless an earlier update set RESULT_OK with the pig, the
				// caller receives no data.
				this.getActivity().finish();
				break;
		}
	}

	/**
	 * saveFields runs first so the manager receives the form values. Once a new pig is added the
	 * form is reset to a fresh PigInformation, so the dialog text uses the transponder captured
	 * before the reset. A failed add keeps the form for another try.
	 */
	private void SavePig() {
		CommunicationManager communicationManager = CommunicationManager.getInstance();
		boolean result = false;
		Dialog dialog;

		saveFields();
		if (mPigInformation.IsNew()) {
			result = communicationManager.addPig(mPigInformation);
			dialog = CreateAddedPigDialog(mPigInformation.getTransponder());

			if (result) {
				mPigInformation = new PigInformation();
				updateFields();
			}
		} else {
			result = communicationManager.updatePig(mPigInformation);
			dialog = CreateUpdatedPigDialog(mPigInformation.getTransponder());
			// InformationFragment shows the saved pig from this result once EditActivity closes.
			if (result) {
				getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("PigInformation", mPigInformation));
			}
		}

		if (result) {
			dialog.show();
		} else {
			CreateErrorDialog().show();
		}
	}

	private Dialog CreateInseminationChangedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.warning));
		builder.setMessage(getString(R.string.alert_description_insemination_changed));
		// OK clears both later dates, then calls SavePig, which reads the form again through
		// saveFields. Cancel saves nothing and leaves the form as typed.
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mPigInformation.setFarrowingDate(null);
				mPigInformation.setWeaningDate(null);
				SavePig();
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		return builder.create();
	}

	private Dialog CreateUpdatedPigDialog(String transponder) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The update reuses the new-pig success title. Its OK blanks the form through EmptyFields,
		// just as after an add.
		builder.setTitle(getString(R.string.alert_title_success_save_new_pig));
		builder.setMessage(String.format(getString(R.string.alert_description_success_updated_pig), transponder));
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				EmptyFields();
			}
		});

		return builder.create();
	}

	private Dialog CreateAddedPigDialog(String transponder) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.alert_title_success_save_new_pig));
		builder.setMessage(String.format(getString(R.string.alert_description_success_save_new_pig), transponder));
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				EmptyFields();
			}
		});

		return builder.create();
	}

	private Dialog CreateErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.alert_description_error_save_pig));
		builder.setTitle(getString(R.string.alert_title_error_save_pig));
		// The empty handler only closes the dialog, so the typed values stay for another try.
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		return builder.create();
	}

	private Dialog CreateTransponderExistsDialog(String scanData) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(String.format(getString(R.string.alert_description_transponder_exists), scanData));
		builder.setTitle(getString(R.string.alert_title_transponder_exists));
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				EmptyFields();
			}
		});

		return builder.create();
	}

	/**
	 * Replaces the pig with a blank one and refills the widgets from it, so the form then behaves
	 * as it does for a new pig.
	 */
	private void EmptyFields() {
		mPigInformation = new PigInformation();
		updateFields();
	}

	private boolean InseminationDateIsChanged() {
		Date date;
		try {
			// The field text is written by mFormatter, so it parses back with the same format.
			// Empty text throws ParseException and counts as unchanged.
			date = mFormatter.parse(mTextInseminationDate.getText().toString());
		} catch (ParseException e) {
			e.printStackTrace();
			return false;
		}

		// Date.equals compares exact milliseconds, and the parsed text falls at local midnight. A
		// stored date with any other time of day therefore also counts as changed.
		return !date.equals(mPigInformation.getInseminationDate());
	}

	private void saveFields() {
		// Empty number text keeps the pig's existing number. Non-numeric text such as "12a" throws
		// NumberFormatException, which is logged, and the old number is kept.
		if (!mTextNumber.getText().toString().equals("")) {
			try {
				mPigInformation.setNumber(Integer.parseInt(mTextNumber.getText().toString()));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		// Each spinner's current selection is stored as it is, which is null when that spinner's
		// list is empty.
		mPigInformation.setGroup((Group)mSpinnerGroup.getSelectedItem());
		mPigInformation.setFeedingPlan((FeedingPlan)mSpinnerStrategy.getSelectedItem());
		mPigInformation.setPen((Pen)mSpinnerPen.getSelectedItem());

		// Text that does not parse clears the stored insemination date. For example, the empty
		// field left by the picker's Cancel gives "" → ParseException → null.
		try {
			mPigInformation.setInseminationDate(mFormatter.parse(mTextInseminationDate.getText().toString()));
		} catch (ParseException e) {
			mPigInformation.setInseminationDate(null);
		}
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// Gaining focus opens the picker. Clearing focus straight away lets the next tap gain
		// focus and open it again.
		if (hasFocus){
			mDatePickerDialog.show();
		}
		view.clearFocus();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the date picker registers this listener, so the cast holds.
		DatePickerDialog datePickerDialog = (DatePickerDialog)dialog;

		// The picker's Cancel empties the date field, so it removes the date instead of only
		// closing the picker.
		if (which == DatePickerDialog.BUTTON_NEGATIVE) {
			mTextInseminationDate.setText("");
		} else if (which == DatePickerDialog.BUTTON_POSITIVE) {
			// Calendar.set keeps the current time of day, but the medium date format writes only
			// the day. DatePicker months start at 0, as Calendar's do, so no adjustment is needed.
			Calendar calendar = Calendar.getInstance();
			calendar.set(datePickerDialog.getDatePicker().getYear(), datePickerDialog.getDatePicker().getMonth(), datePickerDialog.getDatePicker().getDayOfMonth());
			mTextInseminationDate.setText(mFormatter.format(calendar.getTime()));
		}
	}
}
