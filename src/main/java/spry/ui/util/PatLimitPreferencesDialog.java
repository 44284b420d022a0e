/*
 * Dialog that edits one of two sigma-limit preference pairs, an algorithm and a sigma count,
 * chosen by the pat flag: PAT limits or sanity limits. The constructor stores the title and flag
 * and then draws. initDialogContent preloads a combo box and a spinner from the stored
 * preferences, and okayPressed writes the chosen values back through the matching PAT or sanity
 * setters.
 */
package spry.ui.util;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import spry.model.util.SigmaAlgorithm;

public class PatLimitPreferencesDialog extends EditDialog {
	private JComboBox<SigmaAlgorithm> sigmaChooser;
	private JSpinner sigmaCountChooser;
	public static final String PAT_TITLE = "Define PAT Limit Preferences";
	public static final String SANITY_TITLE = "Define SANITY Limit Preferences";
	
	private String title;
	private boolean isPat = true;
	public PatLimitPreferencesDialog(String title, boolean pat) {
		this.title = title;
		isPat = pat;
		draw();
	}
	
	@Override
	protected String getTitle() {
		return title;
	}
	
	@Override
	protected void draw() {
		// Returns without drawing while no title is set, so content is only built once the
		// constructor has assigned the fields it reads.
		if (title == null) return;
		super.draw();
	}
	
	@Override
	protected void initDialogContent(Box mainBox) {
		JLabel label1 = new JLabel("Limits are defined by a center point and sigma");
		JLabel label2 = new JLabel("count times a version of the standard deviation");
		mainBox.add(label1);
		mainBox.add(label2);		
		SigmaAlgorithm preferredAlg = 
			isPat? 
			SigmaAlgorithm.getPreferredAlgorithm(): 
			SigmaAlgorithm.getPreferredSanityAlgorithm();

		sigmaChooser = new JComboBox<SigmaAlgorithm>(SigmaAlgorithm.values());
		sigmaChooser.setSelectedItem(preferredAlg);
		mainBox.add(sigmaChooser);
		SpinnerNumberModel snModel = new SpinnerNumberModel();
	
		// The count is limited to 1 through 8 in steps of one; the model keeps Integer values,
		// which getSigmaCount relies on when it casts.
		snModel.setMinimum(1);
		snModel.setMaximum(8);		
		int preferredCount = 
			isPat?
			SigmaAlgorithm.getPreferredSigmaCount():
			SigmaAlgorithm.getPreferredSanityCount();

		snModel.setValue(preferredCount);
		
		
		sigmaCountChooser = new JSpinner();
		sigmaCountChooser.setModel(snModel);
		
		Box countBox = Box.createHorizontalBox();
		countBox.add(new JLabel("Sigma Count"));
		countBox.add(Box.createHorizontalStrut(20));
		countBox.add(sigmaCountChooser);
		countBox.add(Box.createHorizontalGlue());
		mainBox.add(countBox);
	}

	@Override
	protected void okayPressed() {
		// The same flag that chose the preloaded values chooses which pair of setters receives the
		// edits.
		if (isPat) {

			SigmaAlgorithm.setPreferredAlgorithm(getChosenAlgorithm());
			SigmaAlgorithm.setPreferredSigmaCount(getSigmaCount());
		} else {
			SigmaAlgorithm.setPreferredSanityAlgorithm(getChosenAlgorithm());
			SigmaAlgorithm.setPreferredSanityCount(getSigmaCount());
		}
	}
	
	public SigmaAlgorithm getChosenAlgorithm() {
		return sigmaChooser.getItemAt(sigmaChooser.getSelectedIndex());
	}
	
	public Integer getSigmaCount() {
		Object value = sigmaCountChooser.getValue();
		return (Integer) value;
	}
}
