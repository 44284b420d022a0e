/*
 * Lets the user pick which STDF record field defines the test stage (insertion) and which defines
 * the test step (original or retest). Both combo boxes list the same candidate fields and start on
 * the field currently stored in TestStage and TestStep. Pressing OK writes the choices back as the
 * new preferred fields. The base EditDialog calls these overrides to build, title and confirm the
 * dialog.
 */
package spry.ui.util;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import spry.model.TestStage;
import spry.model.TestStep;

public class RetestMergePreferencesDialog extends EditDialog
{
	/**
	 * Record-dot-field names offered in both combo boxes; okayPressed passes whichever one is
	 * selected straight to the model classes.
	 */
	private final static String[] fields = { // all available source fields
			"MIR.FLOW_ID", "MIR.MODE_COD", "MIR.PROC_ID", "MIR.RTST_COD", "MIR.SBLOT_ID", "MIR.TEST_COD",
			"MIR.TST_TEMP", "MIR.USER_TXT", "MRR.USR_DESC", };

	// all available combo boxes for field choice
	private JComboBox<String> stageChooser;
	private JComboBox<String> stepChooser;
	private JComboBox<String> subLotChooser;

	@Override
	protected void okayPressed()
	{
		// Depends on initDialogContent having created both choosers; the list is never empty, so
		// the selected item is never null here.
		TestStage.setPreferredField(stageChooser.getSelectedItem().toString());
		TestStep.setPreferredField(stepChooser.getSelectedItem().toString());
	}

	@Override
	protected void initDialogContent(Box mainBox)
	{
		// add explanatory text
		JLabel label1 = new JLabel("Define the STDF fields used to ");
		JLabel label2 = new JLabel("define insertion and retest step");
		mainBox.add(label1);
		mainBox.add(label2);

		// define and initialize all combo boxes
		stageChooser = new JComboBox<>(fields);
		// A non-editable JComboBox ignores a value that is not in its list, so an unknown stored
		// field leaves the first entry selected.
		stageChooser.setSelectedItem(TestStage.getPreferredField());
		stepChooser = new JComboBox<>(fields);
		stepChooser.setSelectedItem(TestStep.getPreferredField());

		// add combo boxes with labels to main panel
		Box stageBox = Box.createHorizontalBox();
		stageBox.add(new JLabel("Test Stage (Insertion) Field"));
		stageBox.add(stageChooser);
		mainBox.add(stageBox);

		Box stepBox = Box.createHorizontalBox();
		stepBox.add(new JLabel("Test Step (Original/Retest)"));
		stepBox.add(stepChooser);
		mainBox.add(stepBox);
	}

	@Override
	protected String getTitle()
	{
		return "Define Test Stage and Test Step Source Fields";
	}

}
