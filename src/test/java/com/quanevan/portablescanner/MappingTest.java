/*
 * Checks the Mapping tab, tab 3, which gives scanned pigs a pen, a box and a feeding plan, one box
 * after another. A save stores those on the server and moves to the next box number. Skip moves on
 * without saving and wraps after the pen's last box.
 */
package com.quanevan.portablescanner;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.quanevan.portablescanner.communication.CommunicationManager;
import com.quanevan.portablescanner.communication.PigInformation;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MappingTest extends AppTest {
	@Test
	public void saveStoresPenBoxAndPlanThenMovesToTheNextBox() {
		MainActivity activity = startMain().get();
		View tab = tab(activity, 3);
		Spinner pens = tab.findViewById(R.id.textPen);
		Spinner plans = tab.findViewById(R.id.textStrategy);
		// Only 2 of the server's 3 pens are offered here.
		assertEquals(2, pens.getCount());

		scan(activity, "E1000105");
		assertEquals("105", text(tab, R.id.textPigNumber));
		assertEquals("Gestation", plans.getSelectedItem().toString());

		pens.setSelection(1);
		idle();
		plans.setSelection(3);
		click(tab, R.id.saveButton);
		PigInformation saved = CommunicationManager.getInstance().getPigByNumber(105);
		assertEquals("Pen B", saved.getPen().getName());
		assertEquals("1", saved.getBoxNumber());
		assertEquals("Flushing", saved.getFeedingPlan().getName());
		assertEquals("2", text(tab, R.id.textBoxNumber));
		// After a save the form moves to box 2 and clears the pig.
		assertEquals("-", text(tab, R.id.textPigNumber));

		click(tab, R.id.saveButton);
		// A save with no pig loaded leaves the box number at 2.
		assertEquals("2", text(tab, R.id.textBoxNumber));
	}

	@Test
	public void skipMovesOnKeepsThePrefixAndWrapsAfterThePensLastBox() {
		View tab = tab(startMain().get(), 3);
		EditText box = tab.findViewById(R.id.textBoxNumber);
		box.setText("A.2");
		click(tab, R.id.cancelButton);
		// The part before the dot is kept and only the number after it goes up. A.3 wraps to A.1,
		// so pen A ends at box 3.
		assertEquals("A.3", box.getText().toString());
		click(tab, R.id.cancelButton);
		assertEquals("A.1", box.getText().toString());
		box.setText("");
		click(tab, R.id.cancelButton);
		// An empty box number stays empty.
		assertEquals("", box.getText().toString());
	}
}
