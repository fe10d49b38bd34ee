package com.quanevan.portablescanner;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanevan.portablescanner.communication.CommunicationManager;
import com.quanevan.portablescanner.communication.FeedingPlan;
import com.quanevan.portablescanner.communication.Group;
import com.quanevan.portablescanner.communication.Pen;
import com.quanevan.portablescanner.communication.PigInformation;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks scanned tags against transponders matching a filter, with coloured overlay and optional
 * tone feedback, and can give a pig a new transponder. In Find mode each scan is shown and
 * compared against mTranspondersToFind, which CommunicationManager.findTransponders builds from
 * the number text and the group, plan and pen spinners. The transponder button switches to
 * Transponder mode and shows a dialog; its key listener forwards the next F9 to MainActivity,
 * whose scan handleScan assigns to the shown pig before returning to Find. The edit button opens
 * EditActivity for the shown pig.
 */
public class SearchFragment extends Fragment implements MainActivity.ScanButtonHandler, View.OnClickListener, AlertDialog.OnKeyListener {

    enum ScanMode{
        Find,
        Transponder
    }

    private Button mTransponderButton;
    private Button mEditButton;

    private TextView mTextTransponder;
    private EditText mTextNumber;

    private Spinner mSpinnerGroup;
    private Spinner mSpinnerStrategy;
    private Spinner mSpinnerPen;

    private List<Group> mGroups;
    private List<FeedingPlan> mStrategies;
    private List<Pen> mPens;

    private ArrayAdapter<Group> mGroupAdapter;
    private ArrayAdapter<FeedingPlan> mStrategyAdapter;
    private ArrayAdapter<Pen> mPenAdapter;

    /**
     * Empty until the first Find scan runs findTransponders, which replaces the list.
     */
    private List<String> mTranspondersToFind = new ArrayList<>();

    /**
     * Never cleared in this class, so the filter query runs again on every Find scan and picks up
     * filter changes.
     */
    private boolean mNeedFilterUpdate = true;

    private ToneGenerator mToneGenerator;

    /**
     * Transponder only between the button press and the next scan or dialog dismissal.
     */
    private ScanMode mScanMode = ScanMode.Find;

    private AlertDialog mDialog;

    private RelativeLayout mOverlay;

    public SearchFragment() {
    }

    /**
     * Returns a new instance of this fragment.
     */
    public static SearchFragment newInstance() {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment and reused for every beep. It plays on the alarm stream at
        // full volume.
        this.mToneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);


        // Built once and shown again each time the transponder button is pressed. However it
        // closes, the mode returns to Find; the listener runs after a scan that it passed on.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.alert_description_scan_transponder));
        builder.setTitle(getString(R.string.alert_title_scan_transponder));
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setOnKeyListener(this);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mScanMode = ScanMode.Find;
            }
        });

        // Created with the activity as context in onCreate, so the same dialog outlives view
        // re-creation.
        mDialog = builder.create();
    }

    @Override
    public void onDestroy() {
        // Frees the generator made in onCreate; no beep may be scheduled after this point.
        this.mToneGenerator.release();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        findViews(rootView);

        this.mTransponderButton.setOnClickListener(this);
        this.mEditButton.setOnClickListener(this);

        return rootView;
    }


    @Override
    public void onStart() {
        CommunicationManager cm = CommunicationManager.getInstance();

        // Groups
        mGroups = new ArrayList<>(cm.getGroups());
        // Every spinner gets an "all" entry with id 0 at position 0, and that id is passed as-is
        // to findTransponders. New adapters are set on every start, so each filter returns to its
        // first entry.
        this.mGroups.add(0, new Group(0, getString(R.string.all)));
        this.mGroupAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, this.mGroups);
        this.mGroupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.mSpinnerGroup.setAdapter(this.mGroupAdapter);

        // Strategies
        this.mStrategies = new ArrayList<>(cm.getStrategies());
        this.mStrategies.add(0, new FeedingPlan(0, getString(R.string.all)));
        this.mStrategyAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, this.mStrategies);
        this.mStrategyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.mSpinnerStrategy.setAdapter(this.mStrategyAdapter);

        // Pens
        this.mPens = new ArrayList<>(cm.getPens(false));
        this.mPens.add(0, new Pen(0, getString(R.string.all), 0));
        this.mPenAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, this.mPens);
        this.mPenAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.mSpinnerPen.setAdapter(this.mPenAdapter);

        super.onStart();
    }


    private void findViews(View view){
        this.mTextTransponder = view.findViewById(R.id.textTransponder);
        this.mTextNumber = view.findViewById(R.id.textPigNumbers);

        this.mSpinnerGroup = view.findViewById(R.id.textGroup);
        this.mSpinnerStrategy = view.findViewById(R.id.textStrategy);
        this.mSpinnerPen = view.findViewById(R.id.textPen);

        this.mEditButton = view.findViewById(R.id.editButton);
        this.mTransponderButton = view.findViewById(R.id.transponderButton);
        this.mOverlay = view.findViewById(R.id.scan_overlay);
    }

    private void fadeOutAndHideImage()
    {
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        // The alpha animation only changes drawing; the listener below sets INVISIBLE at the end,
        // because without it the overlay would reappear fully opaque once the animation finished.
        fadeOut.setDuration(500);

        fadeOut.setAnimationListener(new Animation.AnimationListener()
        {
            public void onAnimationEnd(Animation animation)
            {
                mOverlay.setVisibility(View.INVISIBLE);
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}
        });

        mOverlay.startAnimation(fadeOut);
    }

    private void findTransponders(){
        final Group group = (Group) this.mSpinnerGroup.getSelectedItem();
        final FeedingPlan plan = (FeedingPlan) this.mSpinnerStrategy.getSelectedItem();
        final Pen pen = (Pen) this.mSpinnerPen.getSelectedItem();
        final String number = this.mTextNumber.getText().toString();

        // The number text is passed raw, even when empty.
        this.mTranspondersToFind = CommunicationManager.getInstance().findTransponders(number, group.getId(), plan.getId(), pen.getId());
    }

    @Override
    public void onClick(View view) {
        CommunicationManager cm = CommunicationManager.getInstance();

        // Looked up from the currently shown tag before the switch; it may be null, and the edit
        // button then passes null as the extra.
        final PigInformation info = cm.getPigByTransponder(this.mTextTransponder.getText().toString());

        switch (view.getId()){
            case R.id.editButton:
                Intent intent = new Intent(getActivity(),EditActivity.class);
                intent.putExtra(EditActivity.ARG_PIG_INFORMATION, info);
                startActivity(intent);
                break;
            case R.id.transponderButton:
                // Reassignment is offered only when the shown tag belongs to a known pig.
                if(info != null){
                    this.mScanMode = ScanMode.Transponder;
                    this.mDialog.show();
                }
                break;
            default:
                return;
        }

    }

    @Override
    public void handleScan(String transponder) {
        // In Transponder mode the scanned tag is given to the pig of the shown tag, once.
        if(this.mScanMode == ScanMode.Transponder){
            final CommunicationManager cm = CommunicationManager.getInstance();
            final PigInformation info = cm.getPigByTransponder(this.mTextTransponder.getText().toString());

            // A missing pig or a failed update both lead to the error dialog, and the shown tag
            // keeps its old value.
            if(info != null && cm.updateTransponder(info.getId(), transponder)){
                this.mTextTransponder.setText(transponder);
            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.alert_description_error_assign_transponder));
                builder.setTitle(getString(R.string.alert_title_error_assign_transponder));
                builder.setNegativeButton(getString(R.string.ok), null);
                builder.create().show();
            }

            // The mode resets after exactly one scan whatever the outcome; the dialog's dismiss
            // listener, which has already run via onKey, sets the same value.
            this.mScanMode = ScanMode.Find;
            return;
        }

        if(this.mNeedFilterUpdate){
            this.findTransponders();
        }

        final Context context = this.getContext();

        final boolean useBeep = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_use_beep", false);

        // Created on the UI thread, so the posted runnables run there too and may touch views.
        final Handler handler = new Handler();

        // The scanned tag is shown before matching, and later lookups by the edit and transponder
        // buttons use this text.
        this.mTextTransponder.setText(transponder);

        if(this.mTranspondersToFind.contains(transponder)){
            // Match: show the "found" overlay with a double beep
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mOverlay.setBackgroundResource(R.color.colorScanOverlayFound);
                    mOverlay.setVisibility(View.VISIBLE);

                    if(useBeep){
                        mToneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_INCALL_LITE,200);
                    }

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(useBeep){
                                mToneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_INCALL_LITE,200);
                            }

                            fadeOutAndHideImage();
                        }
                    }, 200);
                }
            }, 200);
        }else{
            // A miss shows the not-found overlay and one tone at 200 ms, then fades out by about
            // 700 ms.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mOverlay.setBackgroundResource(R.color.colorScanOverlayNotFound);
                    mOverlay.setVisibility(View.VISIBLE);

                    if(useBeep){
                        mToneGenerator.startTone(ToneGenerator.TONE_DTMF_0,200);
                    }

                    fadeOutAndHideImage();
                }
            }, 200);
        }
    }

    /**
     * Key release dismisses the dialog and passes the key on to the activity, so F9 scans the new
     * transponder. Every key is consumed.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only the release acts, and the returned true swallows the press, so each physical press
        // causes one dismissal and one forwarded onKeyUp.
        if(event.getAction() == KeyEvent.ACTION_UP){
            dialog.dismiss();
            ((MainActivity)getActivity()).onKeyUp(keyCode, event);
        }

        return true;
    }
}
