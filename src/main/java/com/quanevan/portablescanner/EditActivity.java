package com.quanevan.portablescanner;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.quanevan.portablescanner.communication.PigInformation;

public class EditActivity extends AppCompatActivity {
	static final String ARG_PIG_INFORMATION = "pigInformation";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);

		// The extra may be absent, in which case pigInfo is null and the fragment opens in add
		// mode.
		PigInformation pigInfo = (PigInformation) getIntent().getSerializableExtra(ARG_PIG_INFORMATION);

		EditFragment editFragment = EditFragment.newInstance(pigInfo);

		// The fragment reads the pig from its own arguments, not from this activity's intent, and
		// is placed into the activity_edit container. A recreated activity gets its fragment back
		// from the saved state.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.activity_edit, editFragment);
			ft.commit();
		}
	}
}
