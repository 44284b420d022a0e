/*
 * Builds and shows a modal dialog for choosing how bin data is drawn: a wafer bin map, or a
 * stacked bin map as a chart or a table. The constructor blocks until the user closes the dialog,
 * so callers read the getters only afterwards. The three radio buttons toggle the shared
 * stackedMap flag. That flag decides which panels are visible and whether OK insists on at least
 * one selected bin. Check box defaults come from NewOptionsManager and are written back only on OK
 * or through isBinMapButtonSelected.
 */
package spry.ui.pro.chart;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import spry.model.DataStore;
import spry.model.WaferMapRotation;
import spry.model.part.PartResultHolder;
import spry.ui.util.DialogUtils;
import spry.util.GroupingOptions;
import spry.util.NewOptionsManager;

/**
 * Holds the Swing widgets that the getters read after the modal dialog has been disposed.
 */
public class WaferMapConfigurationDialog {

    /**
     * Created anew by each draw call and disposed by OK, Cancel or the window close.
     */
    JDialog dialog;

    /**
     * Use hard bins instead of soft bins
     */
    private JCheckBox cbUseHardBins;

    /**
     * Include bin name in description
     */
    private JCheckBox cbIncludeBinName;

    /**
     * Show bin count in wafer map
     */
    private JCheckBox cbIncludeBinCount;

    /**
     * Show bin percent in wafer map
     */
    private JCheckBox cbIncludeBinPct;

    /**
     * Show bin number on wafer map
     */
    private JCheckBox cbShowBinNumber;

    /**
     * Draw a pass/fail map
     */
    private JCheckBox cbPassFail;

    /**
     * show surrounding grid
     */
    private JCheckBox cbShowGrid;

    /**
     * show wafer edge
     */
    private JCheckBox cbShowEdge;

    /**
     * Stays null when no DataStore is passed in, and then getSelectedBins returns an empty list.
     */
    private JList<String> binList = null;

    /**
     * Only OK sets this to true; closing the window leaves its default of false.
     */
    private boolean clickedOk = false;

    private JRadioButton chartButton = null;

    private JRadioButton tableButton = null;

    private JRadioButton mapButton = null;

    /**
     * Offers every WaferMapRotation constant, with the data's default rotation preselected.
     */
    private JList<WaferMapRotation> rotation = null;

    /**
     * Holds two combo boxes made by DialogUtils.makeGroupFields; getGroupingLevels reads them.
     */
    private List<JComboBox<String>> groupFields = null;

    // Track if we show the group/bin fields
    private boolean stackedMap = false;

    /**
     * Returns only after the user dismisses the dialog, because draw shows it modally.
     */
    public WaferMapConfigurationDialog(DataStore ds) {
        draw(ds);
    }

    /**
     * Layout is built before setVisible, because on a modal dialog that call blocks until dispose.
     */
    public void draw(DataStore ds) {
        dialog = new JDialog();
        dialog.setTitle("Configure Wafer Map");

        Box mainBox = Box.createVerticalBox();
        dialog.add(mainBox);

        addAdditionalFields(mainBox, ds);

        addButtonRow(mainBox);

        // Modality makes setVisible(true) block the constructor until OK, Cancel or window close
        // disposes the dialog.
        dialog.setModal(true);
        dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        dialog.pack();
        // This fixed size replaces the size that pack just computed.
        dialog.setSize(650, 300);
        dialog.setVisible(true);
    }

    /**
     * Rebuilds the bin choices from the keys that the partitioner returns for the current
     * hard/soft setting; the new model drops any earlier selection.
     */
    private void replaceListModel(final PartResultHolder prh) {
        // Use the partition to get the groups
        Map<String, Object> choices = TableModelPartitioner.getAllFieldValues(prh.getParts(), getStackGroupAttribute(), null);

        // Without a DataStore no list was created, so there is nothing to refill.
        if (binList != null) {
            DefaultListModel<String> model = new DefaultListModel<>();
            for (String choice : choices.keySet()) {
                model.addElement(choice);
            }
            binList.setModel(model);
        }
    }

    /**
     * A checked "Use Hard Bin" box gives hardwareBin; otherwise softwareBin.
     */
    private GroupingOptions getStackGroupAttribute() {
        return cbUseHardBins.isSelected() ? GroupingOptions.hardwareBin : GroupingOptions.softwareBin;
    }

    /**
     * Builds three columns left to right: the options column, the radio buttons, and then the bin
     * list next to the wafer map check boxes. Visibility starts from stackedMap, which is false
     * here, matching the preselected map button.
     */
    private void addAdditionalFields(Box mainBox, DataStore ds) {
        NewOptionsManager op = NewOptionsManager.getInstance();

        cbUseHardBins = new JCheckBox("Use Hard Bin", op.optionIsTrue("Use Hard Bin in Summary and Wafer Map"));
        ButtonGroup bg = new ButtonGroup();
        chartButton = new JRadioButton("Stacked Bin Map Chart");
        tableButton = new JRadioButton("Stacked Bin Map Table");

        mapButton = new JRadioButton("Wafer Bin Map Chart");
        mapButton.setSelected(true);

        bg.add(chartButton);
        bg.add(tableButton);
        bg.add(mapButton);

        Box vButtonBox = Box.createVerticalBox();
        vButtonBox.add(chartButton);
        vButtonBox.add(tableButton);
        vButtonBox.add(mapButton);

        // When the hard bin option changes, refill the list of bins to pick
        final DataStore finalDs = ds;
        cbUseHardBins.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The refill needs part results; without them the list keeps its old choices.
                if (finalDs != null && finalDs.getPartResultHolder() != null) {
                    replaceListModel(finalDs.getPartResultHolder());
                }
            }
        });

        // Read once, so the initial list follows the saved hard-bin option.
        GroupingOptions groupAttName = getStackGroupAttribute();

        if (ds != null) {
            binList = ChartDefinitionDialog.makeChoiceListBox(groupAttName,
                    null,
                    ds == null || ds.getPartResultHolder() == null ? null : ds.getPartResultHolder().getParts(),
                    null);
            // A bin list is setup
            binList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            binList.setVisibleRowCount(5);
        }

        // Either the scroll pane or the bin list is null in both places, and every later use
        // checks sp for null.
        final JScrollPane sp = binList == null ? null : new JScrollPane(binList);
        JLabel binListLabel = new JLabel("Included Bins");

        // final row - show in a horizontal box
        Box checkBoxRow = Box.createHorizontalBox();

        // start with the hard bin option
        Box checkRowV = Box.createVerticalBox();
        checkRowV.add(cbUseHardBins);

        // Add pass fail map checkbox
        cbPassFail = new JCheckBox("Pass Fail Map", false);
        checkRowV.add(cbPassFail);

        // Add a list of orientation
        DefaultListModel<WaferMapRotation> rotationModel = new DefaultListModel<>();
        rotation = new JList<>(rotationModel);
        // The list follows the enum's declaration order.
        for (WaferMapRotation value : WaferMapRotation.values()) {
            rotationModel.addElement(value);
        }
        // Put the rotation in the box
        checkRowV.add(rotation);
        // Select the default rotation for this data
        rotation.setSelectedValue(WaferMap.getDefaultRotation(ds), false);

        // add grouping options for mapped wafer maps - hide this when drawing a stacked map
        Box groupsBox = Box.createVerticalBox();
        String[] defaultGroup = new String[]{GroupingOptions.sublotId.toString()};
        // Two group selectors default to sublotId; the filter lambda keeps every option except
        // test and testPF.
        groupFields = DialogUtils.makeGroupFields(2, groupsBox, defaultGroup, null, (option) -> {
            if (option != GroupingOptions.test && option != GroupingOptions.testPF) {
                return true;
            }
            // Don't allow test
            return false;
        });
        // This sets the combo boxes themselves visible, since stackedMap is false here; later
        // switching toggles groupsBox instead.
        groupFields.forEach(cb -> cb.setVisible(!stackedMap));
        checkRowV.add(groupsBox);

        checkBoxRow.add(checkRowV);
        checkBoxRow.add(Box.createHorizontalStrut(20));

        // Add the radio box column
        checkBoxRow.add(vButtonBox);
        checkBoxRow.add(Box.createHorizontalStrut(60));

        // Add the list of bins and the bin fields to show
        if (sp != null) {
            // The label sits as the row header, to the left of the list rows.
            sp.setRowHeaderView(binListLabel);
            // add after the radio buttons

            checkBoxRow.add(sp);
            // Hidden at first, because the wafer map button starts selected.
            sp.setVisible(stackedMap);

        }
        Box checkRow2 = Box.createVerticalBox();
        cbIncludeBinName = new JCheckBox("Include Bin Name in Description", op.optionIsTrue("Include Bin Name in Description"));
        checkRow2.add(cbIncludeBinName);
        cbIncludeBinCount = new JCheckBox("Include Bin Count in Wafer Map", op.optionIsTrue("Include Bin Count in Wafer Map"));
        checkRow2.add(cbIncludeBinCount);
        cbIncludeBinPct = new JCheckBox("Include Bin Percent in Wafer Map", op.optionIsTrue("Include Bin Percent in Wafer Map"));
        checkRow2.add(cbIncludeBinPct);
        cbShowBinNumber = new JCheckBox("Show Bin Number on Wafer Map", op.optionIsTrue("Show Bin Number on Wafer Map"));
        checkRow2.add(cbShowBinNumber);
        // Add Show Tester grid
        cbShowGrid = new JCheckBox("Show Surrounding Grid on Wafer Map", op.optionIsTrue("Show Surrounding Grid on Wafer Map"));
        checkRow2.add(cbShowGrid);
        // add show wafer outline
        cbShowEdge = new JCheckBox("Show Wafer Edge on Wafer Map", op.optionIsTrue("Show Wafer Edge on Wafer Map"));
        checkRow2.add(cbShowEdge);

        // hide this for a stacked map
        checkRow2.setVisible(!stackedMap);

        checkBoxRow.add(checkRow2);

        mainBox.add(checkBoxRow);

        // Add a listener for the buttons that will hide or show the checkboxes
        ActionListener l;

        // If they pick waferMap then show the map options and hide the bin list
        mapButton.addActionListener(e -> {
            // Back to map mode, so OK no longer requires selected bins.
            stackedMap = false;
            checkRow2.setVisible(true);
            if (sp != null) {
                sp.setVisible(false);
            }
            groupsBox.setVisible(true);
        });

        // Stacked map chart or table
        l = e -> {
            // Chart and table share this listener, since both show the bin list and hide the map
            // options and grouping.
            stackedMap = true;
            checkRow2.setVisible(false);
            if (sp != null) {
                sp.setVisible(true);
            }
            groupsBox.setVisible(false);
        };
        chartButton.addActionListener(l);
        tableButton.addActionListener(l);

    }

    private void updateBinMapConfiguration() {
        // The user wants to actually configure this bin map
        NewOptionsManager op = NewOptionsManager.getInstance();
        op.setOption("Include Bin Name in Description", cbIncludeBinName.isSelected());
        op.setOption("Include Bin Count in Wafer Map", cbIncludeBinCount.isSelected());
        op.setOption("Include Bin Percent in Wafer Map", cbIncludeBinPct.isSelected());
        op.setOption("Show Bin Number on Wafer Map", cbShowBinNumber.isSelected());
        op.setOption("Show Surrounding Grid on Wafer Map", cbShowGrid.isSelected());
        op.setOption("Show Wafer Edge on Wafer Map", cbShowEdge.isSelected());

    }

    protected void addButtonRow(JComponent mainBox) {
        Box south = Box.createHorizontalBox();
        JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                // Make sure that we picked something
                if (stackedMap && getSelectedBins().isEmpty()) {
                    // The dialog stays open, and clickedOk remains false, until bins are chosen or
                    // Cancel is pressed.
                    JOptionPane.showMessageDialog(dialog,
                            "You have not selected any bins to show.  Please select one or more bins or click Cancel",
                            "No Bins Selected",
                            JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                // Only now do the getters report a confirmed choice.
                clickedOk = true;

                // Disposing releases the blocked setVisible call in draw; the hard-bin option is
                // saved after that.
                dialog.dispose();

                // Remember options
                NewOptionsManager.getInstance().setOption("Use Hard Bin in Summary and Wafer Map", cbUseHardBins.isSelected());
            }
        });
        south.add(okButton);

        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Option changes are not saved on Cancel.
                clickedOk = false;
                dialog.dispose();
            }
        });
        south.add(cancelButton);
        mainBox.add(south);
    }

    public boolean isPassFail() {
        return cbPassFail.isSelected();
    }

    public List<String> getSelectedBins() {
        // Returns the items selected in whichever model replaceListModel last set.
        return binList == null ? new ArrayList<String>() : binList.getSelectedValuesList();
    }

    public boolean isClickedOk() {
        return clickedOk;
    }

    public boolean isTableButtonSelected() {
        return tableButton.isSelected();
    }

    public boolean isChartButtonSelected() {
        return chartButton.isSelected();
    }

    public boolean isBinMapButtonSelected() {
        // Calling this writes the six map check box values to NewOptionsManager, but only when the
        // map button is selected.
        if (this.mapButton.isSelected()) {
            // When the bin map is selected, update the configuration options
            updateBinMapConfiguration();
        }
        return this.mapButton.isSelected();
    }

    /**
     * Null if the user cleared the rotation selection.
     */
    public WaferMapRotation getRotation() {
        return this.rotation.getSelectedValue();
    }

    public List<GroupingOptions> getGroupingLevels() {
        List<GroupingOptions> groupFieldValues = new ArrayList<>(3);
        // Names that getGroupAttributeName maps to null are skipped. For example, with sublotId in
        // the first box and an unmapped entry in the second, the result is just [sublotId]. The
        // initial capacity of 3 does not limit the size.
        if (groupFields != null) {
            for (JComboBox<String> box : groupFields) {
                String selected = (String) box.getSelectedItem();
                GroupingOptions att = GroupingOptions.getGroupAttributeName(selected);
                if (att != null) {
                    groupFieldValues.add(att);
                }
            }
        }
        return groupFieldValues;
    }

}
