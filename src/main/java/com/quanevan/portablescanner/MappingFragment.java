/*
 * Assigns a scanned pig to a pen, a box number and a feeding plan, one pig after another. onStart
 * fills the plan spinner (with a blank entry at position 0) and the pen spinner, and
 * onItemSelected keeps mPen in step with the chosen pen. handleScan looks the pig up by
 * transponder and fills the fields, preselecting its plan. Save sends pig, pen, box text and plan
 * id to CommunicationManager.updatePigBox; on success it clears the pig and advances the box,
 * while Skip advances the box without saving.
 */
package com.quanevan.portablescanner;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanevan.portablescanner.communication.CommunicationManager;
import com.quanevan.portablescanner.communication.FeedingPlan;
import com.quanevan.portablescanner.communication.Pen;
import com.quanevan.portablescanner.communication.PigInformation;

import java.util.ArrayList;
import java.util.List;

public class MappingFragment extends Fragment implements View.OnClickListener, MainActivity.ScanButtonHandler, AdapterView.OnItemSelectedListener {

    private Button mButtonSave;
    private Button mButtonSkip;

    private Spinner mSpinnerStrategy;
    private Spinner mSpinnerPen;

    private TextView mTextTransponder;
    private TextView mTextNumber;

    private EditText mTextBoxNumber;

    /**
     * Null until a scan finds a known pig, and reset to null after a successful save; Save does
     * nothing while it is null.
     */
    private PigInformation mPigInfo = null;
    /**
     * Set only by onItemSelected; stays null if the pen list is empty, which also blocks Save and
     * makes the box number wrap to 1.
     */
    private Pen mPen = null;

    private ArrayAdapter<FeedingPlan> mStrategyAdapter;
    private ArrayAdapter<Pen> mPenAdapter;

    private List<FeedingPlan> mStrategies;
    private List<Pen> mPens;

    public MappingFragment() {
    }

    /**
     * Returns a new instance of this fragment.
     */
    public static MappingFragment newInstance() {
        MappingFragment fragment = new MappingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mapping, container, false);

        mButtonSkip = rootView.findViewById(R.id.cancelButton);
        mButtonSave = rootView.findViewById(R.id.saveButton);

        mSpinnerStrategy = rootView.findViewById(R.id.textStrategy);
        mSpinnerPen = rootView.findViewById(R.id.textPen);

        mTextTransponder = rootView.findViewById(R.id.textTransponder);
        mTextNumber      = rootView.findViewById(R.id.textPigNumber);

        mTextBoxNumber   = rootView.findViewById(R.id.textBoxNumber);

        mButtonSave.setOnClickListener(this);
        mButtonSkip.setOnClickListener(this);

        // Numbering restarts at box 1 each time the view is created.
        this.mTextBoxNumber.setText("1");

        return rootView;
    }


    @Override
    public void onStart() {
        CommunicationManager cm = CommunicationManager.getInstance();

        // Strategies
        mStrategies = new ArrayList<>(cm.getStrategies());
        // Blank entry with id 0 at position 0; updateFields selects it for pigs without a plan, so
        // saving such a pig sends plan id 0.
        mStrategies.add(0, new FeedingPlan(0, ""));
        mStrategyAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, mStrategies);
        mStrategyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerStrategy.setAdapter(mStrategyAdapter);

        // Pens
        this.mPens = new ArrayList<>(cm.getPens(true));
        this.mPenAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, this.mPens);
        this.mPenAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.mSpinnerPen.setAdapter(this.mPenAdapter);
        // The listener is attached before the selection below so that selecting position 0 can
        // fill mPen with the first pen.
        this.mSpinnerPen.setOnItemSelectedListener(this);


        this.mSpinnerPen.setSelection(0, true);

        super.onStart();
    }


    @Override
    public void onClick(View view) {
        boolean updateBoxNumber = false;

        // Read before the switch so both Save and Skip advance from the number as typed.
        final String boxNumber = mTextBoxNumber.getText().toString();

        switch (view.getId()){
            case R.id.saveButton:
                if(this.mPigInfo != null && this.mPen != null){
                    final CommunicationManager cm = CommunicationManager.getInstance();
                    final FeedingPlan plan = (FeedingPlan)mSpinnerStrategy.getSelectedItem();

                    // On failure nothing changes, so the pig and box stay on screen for another
                    // try.
                    if(cm.updatePigBox(mPigInfo.getId(), this.mPen.getId(), boxNumber, plan.getId())){
                        updateBoxNumber = true;

                        this.mPigInfo = null;
                        // With mPigInfo null this shows an empty transponder, "-" as number and
                        // the blank plan.
                        this.updateFields("");
                    }
                }
                break;
            case R.id.cancelButton:
                updateBoxNumber = true;
                break;
            default:
                // Any other view returns here without advancing the box.
                return;
        }

        if(updateBoxNumber){
            this.updateBox(boxNumber);
        }
    }

    // Advances the box number (optionally prefixed as "prefix.number"), wrapping to 1 past the pen's last box
    private void updateBox(String box){
        // Split on a literal dot. Example: "A.10" gives prefix "A." and box 10; with a pen of 10
        // boxes the result wraps to "A.1", while "3" in the same pen becomes "4". "." splits to an
        // empty array, and reading numbers[1] throws, which is caught below; "" fails parseInt.
        // Both leave the text unchanged.
        final String[] numbers = box.split("\\.");
        final int boxNumber;
        final String prefix;

        // A box that isn't a number (or "prefix.number") is left as it is.
        try{
            if(numbers.length == 1){
                boxNumber = Integer.parseInt(numbers[0]);
                prefix = "";
            }else{
                // With more than one dot only the second part counts: "A.5.x" becomes "A.6".
                boxNumber = Integer.parseInt(numbers[1]);
                prefix = numbers[0] + ".";
            }
        }catch(NumberFormatException | ArrayIndexOutOfBoundsException e){
            return;
        }

        final int newBoxNumber;

        // Without a pen every box wraps to 1.
        if(this.mPen != null && boxNumber < this.mPen.getNumBoxes()){
            newBoxNumber = boxNumber + 1;
        }else{
            newBoxNumber = 1;
        }

        this.mTextBoxNumber.setText(String.format("%1$s%2$s", prefix, newBoxNumber));
    }

    @Override
    public void handleScan(String transponder) {
        // An empty scan leaves the previously shown pig and fields in place.
        if("".equals(transponder)) return;

        CommunicationManager cm = CommunicationManager.getInstance();

        // Null for an unknown transponder; updateFields then shows the raw tag with "-" as the
        // number.
        this.mPigInfo = cm.getPigByTransponder(transponder);

        this.updateFields(transponder);
    }

    private void updateFields(String transponder){
        if(this.mPigInfo != null){
            this.mTextTransponder.setText(this.mPigInfo.getTransponder());
            this.mTextNumber.setText(String.format("%s", this.mPigInfo.getNumber()));

            FeedingPlan plan = this.mPigInfo.getFeedingPlan();

            if(plan != null){
                // ArrayAdapter.getPosition finds the plan through equals against the list loaded
                // in onStart.
                this.mSpinnerStrategy.setSelection(this.mStrategyAdapter.getPosition(plan), true);
            }else{
                this.mSpinnerStrategy.setSelection(0, true);
            }
        }else{
            this.mTextTransponder.setText(transponder);
            this.mTextNumber.setText("-");

            this.mSpinnerStrategy.setSelection(0, true);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        this.mPen = (Pen)parent.getItemAtPosition(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
