/*
 * Shows one pig's details, found by number through the search button or by transponder through a
 * scan passed on by MainActivity. mPigInfo holds the pig on display, and mScanMode decides what
 * the next scan does. In Find the scan looks up a pig; after the transponder button opens its
 * dialog, the next scan is assigned to the shown pig and the mode returns to Find. The edit button
 * opens EditActivity for a result with request code 1, and onActivityResult replaces the shown pig
 * with the saved one.
 */
package com.quanevan.portablescanner;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quanevan.portablescanner.communication.CommunicationManager;
import com.quanevan.portablescanner.communication.PigInformation;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class InformationFragment extends Fragment implements Button.OnClickListener, MainActivity.ScanButtonHandler, DialogInterface.OnKeyListener {
	enum ScanMode {
		Find,
		Transponder
	};

	/**
	 * Find, except between a press of the transponder button and the next scan or the closing of
	 * the dialog.
	 */
	private ScanMode mScanMode = ScanMode.Find;
	private PigInformation mPigInfo;

	private EditText mSearchField;
	private TextView mTextTransponder;
	private TextView mTextNumber;
	private TextView mTextGroup;
	private TextView mTextInseminationDate;
	private TextView mTextStrategy;
	private TextView mTextPen;
	private TextView mTextFeed;
	private TextView mTextFeedYesterday;

	private AlertDialog mDialog;

	public InformationFragment() {
	}

	public static InformationFragment newInstance() {
		InformationFragment result = new InformationFragment();
		Bundle args = new Bundle();
		result.setArguments(args);
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Built once and reused for each transponder assignment. The key listener passes key
		// presses from the open dialog on to the activity. However the dialog closes, the mode
		// returns to Find; the listener runs after a scan that the dialog passed on.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.alert_description_scan_transponder));
		builder.setTitle(getString(R.string.alert_title_scan_transponder));
		builder.setNegativeButton(getString(R.string.cancel), null);
		builder.setOnKeyListener(InformationFragment.this);
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				mScanMode = ScanMode.Find;
			}
		});
		mDialog = builder.create();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup result = (ViewGroup) inflater.inflate(R.layout.fragment_information, container, false);

		// Every Button in the layout gets this fragment as its listener; onClick acts only on the
		// search, edit and transponder ids.
		List<Button> buttons = getAllButtons(result);

		for (Button b : buttons) {
			b.setOnClickListener(this);
		}

		mSearchField = result.findViewById(R.id.pigNumberText);

		mTextTransponder = result.findViewById(R.id.textTransponder);
		mTextNumber = result.findViewById(R.id.textPigNumber);
		mTextGroup = result.findViewById(R.id.textGroup);
		mTextStrategy = result.findViewById(R.id.textStrategy);
		mTextPen = result.findViewById(R.id.textPen);
		mTextInseminationDate = result.findViewById(R.id.textInseminationDate);
		mTextFeed = result.findViewById(R.id.textFeed);
		mTextFeedYesterday = result.findViewById(R.id.textFeedYesterday);

		return result;
	}

	/**
	 * Walks the view tree depth first and collects Buttons in child order.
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

	/**
	 * Replaces the pig without refreshing the views; they change at the next updateFields.
	 */
	public void setPigInformation(PigInformation pigInfo) {
		this.mPigInfo = pigInfo;
	}

	@Override
	public void onClick(View view) {
		String pigNumber;

		switch (view.getId()) {
			case R.id.searchButton:
				pigNumber = mSearchField.getText().toString();
				// An empty search does nothing. A lookup that finds no pig sets mPigInfo to null,
				// which blanks the fields and makes the edit and transponder buttons do nothing
				// until a pig is found.
				if (pigNumber == null || pigNumber.equals("")) return;
				this.mPigInfo = CommunicationManager.getInstance().getPigByNumber(Integer.parseInt(pigNumber));
				if (mPigInfo != null) {
					updateFields(mPigInfo.getTransponder());
				} else {
					updateFields("");
				}
				break;
			case R.id.editButton:
				if (this.mPigInfo != null) {
					Intent intent = new Intent(getActivity(), EditActivity.class);
					intent.putExtra(EditActivity.ARG_PIG_INFORMATION, this.mPigInfo);
					// Request code 1 is the only one onActivityResult handles.
					this.startActivityForResult(intent, 1);
				}
				break;
			case R.id.transponderButton:
				if (this.mPigInfo != null) {
					// A shown pig is required, because the next scan is written to mPigInfo's id.
					mScanMode = ScanMode.Transponder;
					mDialog.show();
				}
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// An edit closed without a successful update returns no data, which leaves the shown pig
		// unchanged.
		if (data == null) {
			return;
		}

		switch (requestCode) {
			case 1:
				// The key matches the extra that EditFragment puts after a successful update.
				if (data.hasExtra("PigInformation")) {
					mPigInfo = (PigInformation)data.getSerializableExtra("PigInformation");
					updateFields(mPigInfo.getTransponder());
				}
				break;
			}
	}

	private void updateFields(String transponder) {
		if (mPigInfo != null) {
			final DateFormat formatter = DateFormat.getDateInstance(DateFormat.MEDIUM);

			// The transponder comes from the argument, not from mPigInfo, so an unknown scanned
			// tag is still shown beside the dashes.
			mTextTransponder.setText(transponder);
			mTextNumber.setText(String.valueOf(mPigInfo.getNumber()));

			if (mPigInfo.getGroup() != null) {
				mTextGroup.setText(mPigInfo.getGroup().getName());
			} else {
				mTextGroup.setText(R.string._dash);
			}

			if (mPigInfo.getFeedingPlan() != null) {
				mTextStrategy.setText(mPigInfo.getFeedingPlan().getName());
			} else {
				mTextStrategy.setText(R.string._dash);
			}

			if (mPigInfo.getPen() != null) {
				mTextPen.setText(mPigInfo.getPen().getName());
			} else {
				mTextPen.setText(R.string._dash);
			}

			if (mPigInfo.getInseminationDate() != null) {
				// The days-pregnant count follows the date in parentheses, for example " (30)"
				// after the date for 30 days.
				mTextInseminationDate.setText(formatter.format(mPigInfo.getInseminationDate()) + " (" + mPigInfo.getDaysPregnant() + ")");
			} else {
				mTextInseminationDate.setText(R.string._dash);
			}

			// Each line shows the remaining feed and, in parentheses, the allocated amount, each
			// followed by the pig's unit.
			mTextFeed.setText(PigInformation.formatFeed(mPigInfo.getFeedRemaining()) + " " +
					mPigInfo.getUnit() + " (" + PigInformation.formatFeed(mPigInfo.getFeedRemainingAllocated()) + " " +
					mPigInfo.getUnit() + ")");
			mTextFeedYesterday.setText(PigInformation.formatFeed(mPigInfo.getFeedRemainingYesterday()) + " " +
					mPigInfo.getUnit() + " (" + PigInformation.formatFeed(mPigInfo.getFeedRemainingYesterdayAllocated()) + " " +
					mPigInfo.getUnit() + ")");


		} else {
			mTextTransponder.setText(transponder);
			mTextNumber.setText(R.string._dash);

			mTextFeed.setText(R.string._dash);
			mTextFeedYesterday.setText(R.string._dash);

			mTextPen.setText(R.string._dash);
			mTextStrategy.setText(R.string._dash);
			mTextGroup.setText(R.string._dash);

			mTextInseminationDate.setText(R.string._dash);
		}
	}

	@Override
	public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
		// Only a key release is passed on, and only after the dialog is dismissed. Returning true
		// consumes every key, down events included, so the dialog handles none itself.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			dialogInterface.dismiss();
			((MainActivity)(getActivity())).onKeyUp(keyCode, event);
		}

		return true;
	}

	@Override
	public void handleScan(String scanData) {
		// An empty scan changes nothing, and the mode stays as it was.
		if ("".equals(scanData)) return;

		CommunicationManager communicationManager = CommunicationManager.getInstance();

		switch (mScanMode) {
			case Find:
				// A null result is shown as dashes beside the scanned transponder.
				mPigInfo = communicationManager.getPigByTransponder(scanData);
				updateFields(scanData);
				break;

			case Transponder:
				// The local pig takes the new transponder only after the manager accepts it. If
				// the manager refuses, an error dialog shows and the pig keeps its old
				// transponder.
				if (communicationManager.updateTransponder(mPigInfo.getId(), scanData)) {
					mPigInfo.setTransponder(scanData);
					updateFields(scanData);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(getString(R.string.alert_description_error_assign_transponder));
					builder.setTitle(getString(R.string.alert_title_error_assign_transponder));
					builder.setNegativeButton(getString(R.string.ok), null);
					builder.create().show();
				}
				// The mode goes back to Find whatever the outcome, so each press of the
				// transponder button assigns at most one scan.
				mScanMode = ScanMode.Find;
				break;
		}
	}
}
