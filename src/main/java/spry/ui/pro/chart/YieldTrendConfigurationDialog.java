/*
 * Shows a modal Swing dialog for setting up a yield trend chart: one grouping field, a choice of
 * one point per lot or per file, and two checkboxes. The constructor builds the widgets and opens
 * the dialog, and because the dialog is modal it returns only after OK, Cancel or the window close
 * disposes it. The getters then read the state the widgets were left in. Callers should check
 * isClickedOk first, since closing the window leaves it false just as Cancel does.
 */
package spry.ui.pro.chart;

import com.google.common.collect.Lists;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRadioButton;

import spry.model.DataStore;
import spry.ui.util.DialogUtils;
import spry.util.GroupingOptions;

public class YieldTrendConfigurationDialog {
	
	private JDialog dialog;
	private JRadioButton lotButton;
	private JRadioButton fileButton;
	/**
	 * Set true only by the OK button; it stays false on Cancel or when the window is closed.
	 */
	private boolean clickedOk = false;
	private List<JComboBox<String>> groupFields;
	private JCheckBox drawGroupsSeparate;
	private JCheckBox useFullScale;

    public YieldTrendConfigurationDialog(DataStore ds) {
    	draw(ds);
    }
    
	private void draw(DataStore ds) {
		dialog = new JDialog();
		dialog.setTitle("Configure Yield Trend Chart");
		Box mainBox = Box.createVerticalBox();
		dialog.add(mainBox);
		addGroupFields(mainBox);
		addConfigRow(mainBox);
        addButtonRow(mainBox);
        // Modal is set before setVisible, which then blocks until dispose, so pack and setVisible
        // come after every row has been added.
        dialog.setModal(true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.pack();
        dialog.setVisible(true);
	}
	
	private void addGroupFields(JComponent mainBox) {
		Box groupBox = Box.createHorizontalBox();
		// Asks for a single field; the filter keeps lot-level options but drops lotid and
		// inputFile.
		groupFields = DialogUtils.makeGroupFields(1,groupBox,null,null,(option) -> {
			return (option.isLotLevelOption() && option != GroupingOptions.lotid && option != GroupingOptions.inputFile);
		});
		mainBox.add(groupBox);
	}

	private void addConfigRow(JComponent mainBox) {
        ButtonGroup bg = new ButtonGroup();
        lotButton = new JRadioButton("One Point Per Lot");
        // Lot is the default, so isOnePointPerLot returns true unless the user picks the file
        // button.
        lotButton.setSelected(true);
        fileButton = new JRadioButton("One Point Per File");
        bg.add(lotButton);
        bg.add(fileButton);    
        Box configBox = Box.createHorizontalBox();
        configBox.add(lotButton);
        configBox.add(fileButton);
        Box nextBox = Box.createHorizontalBox();
        mainBox.add(configBox);
        drawGroupsSeparate = new JCheckBox("Draw separate plot for each group ", false);
        nextBox.add(drawGroupsSeparate);
        mainBox.add(nextBox);
        useFullScale = new JCheckBox("Use full scale from 0 to 100%", true);
        Box fullScaleBox = Box.createHorizontalBox();
        fullScaleBox.add(useFullScale);
        mainBox.add(fullScaleBox);
	}

    protected void addButtonRow(JComponent mainBox) {
        Box south = Box.createHorizontalBox();

        JButton okButton = new JButton("OK");

        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The flag is set before dispose, so it is already true when the blocked
                // constructor returns.
                clickedOk = true;
                dialog.dispose();
            }
        });
        south.add(okButton);

        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                clickedOk = false;
                dialog.dispose();
            }
        });
        south.add(cancelButton);

        mainBox.add(south);
    }
    
    public List<GroupingOptions> getGroupingOptions() {
    	List<GroupingOptions> selectedOptions = Lists.newArrayList();
    	for(JComboBox<String> groupField : groupFields) {
    		String selected = (String) groupField.getSelectedItem();
    		// Maps the displayed text back to an option; text with no matching option yields null
    		// and is skipped, so the returned list may be empty.
    		GroupingOptions go = GroupingOptions.getGroupingOptions().get(selected);
    		if(go != null) {
    			selectedOptions.add(go);
    		}
    	}
    	return selectedOptions;
    }

	public boolean isClickedOk() {
		return clickedOk;
	}

	public boolean isOnePointPerLot() {
 		return lotButton.isSelected();
	}

	public boolean isDrawGroupsSeparate() {
		return drawGroupsSeparate.isSelected();
	}
	
	public boolean isUseFullScale() {
		return useFullScale.isSelected();
	}

}
