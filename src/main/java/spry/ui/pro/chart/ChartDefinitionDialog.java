package spry.ui.pro.chart;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.SetMultimap;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import spry.model.Test;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;
import spry.model.test.TestResultScaler;
import spry.ui.util.DialogUtils;
import spry.ui.util.TestSelectionDialog;
import spry.ui.util.TestSelectionTableModel;
import spry.util.DoubleToDouble;
import spry.util.GroupingOptions;

/**
 * Dialog defining a test-based chart: its tests and the options the chart allows (groups, limits,
 * line fitting, bins, sigma...). The options start from the chart's values or from those saved last
 * time, and are saved when the user clicks OK.
 */
public class ChartDefinitionDialog extends TestSelectionDialog {

	public static final String[] LINE_FITTING_CHOICES = { "No Line", "Connect Points",
			"Ordinary Least Squares Regression", "Power Regression", "Polynomial Regression" };
	public static final String[] BIN_SPEC_CHOICES = { "Auto", "10", "20", "50", "100" };
	public static final String[] SIGMA_CHOICES = { "6", "5.15" };
	public static final String[] TRANSFORM_CHOICES = { "None", "Log 10", "Square" };

	/** Shared with the chart package, whose other keys (custom chart names) CreateChartAction reads. */
	private static final Preferences prefs = Preferences.userNodeForPackage(ChartDefinitionDialog.class);

	private final TestBasedChart chart;
	private final PartResultHolder partResultHolder;

	private List<GroupingOptions> groups = null;
	private SetMultimap<GroupingOptions, String> groupFieldValues = LinkedHashMultimap.create();
	private boolean labelGroups;
	private boolean separateChartPerGroup;
	private boolean sequentialGroups;
	private boolean drawLimits;
	private boolean drawPatLimits;
	private boolean drawStatsOnChart;
	private boolean applySanityLimits;
	private boolean drawNormalDist;
	private boolean onePlotAtATime;
	private boolean drawPinsAsTests;
	private String lineFittingTechnique;
	private String binSpecChoice;
	private String transform = TRANSFORM_CHOICES[0];
	private String graphLabel;
	private String xLabel;
	private String yLabel;
	private boolean useAnova;
	private double sigmaChoice;

	private List<JComboBox<String>> groupFields = null;
	private JList<String> groupValueList = null;
	private JCheckBox cbLabelGroups;
	private JCheckBox cbSeparate;
	private JCheckBox cbSequential;
	private JCheckBox cbDrawLimits;
	private JCheckBox cbDrawPatLimits;
	private JCheckBox cbDrawStats;
	private JCheckBox cbSanity;
	private JCheckBox cbNormalDist;
	private JCheckBox cbOnePlot;
	private JCheckBox cbPins;
	private JCheckBox cbAnova;
	private JComboBox<String> lineFitting;
	private JComboBox<String> binSpec;
	private JComboBox<String> sigma;
	private JComboBox<String> transformBox;
	private JTextField graphLabelField;
	private JTextField xLabelField;
	private JTextField yLabelField;

	/**
	 * @param chart the chart to define
	 * @param model the tests to choose from
	 * @param partResultHolder the parts, for the values of the groups (may be null)
	 */
	public ChartDefinitionDialog(TestBasedChart chart, TestSelectionTableModel model, PartResultHolder partResultHolder) {
		super(model, "Define " + chart.getTypeName(), chart.getDataStore());
		this.chart = chart;
		this.partResultHolder = partResultHolder;
		requiresTests = chart.needsTests();
		PartTestChart ptc = chart instanceof PartTestChart ? (PartTestChart) chart : null;
		if (ptc != null) {
			groups = ptc.groupingFields;
			if (ptc.groupFieldValues != null) {
				groupFieldValues.putAll(ptc.groupFieldValues);
			}
			graphLabel = ptc.graphLabel;
			xLabel = ptc.xLabel;
			yLabel = ptc.yLabel;
			binSpecChoice = ptc.binSpecChoice;
			drawStatsOnChart = ptc.drawStatsOnChart;
			if (ptc.transformFunction == TestResultScaler.log10) {
				transform = "Log 10";
			} else if (ptc.transformFunction == TestResultScaler.square) {
				transform = "Square";
			}
		}
		labelGroups = prefs.getBoolean("Label Group Values", ptc != null && ptc.labelGroups);
		separateChartPerGroup = prefs.getBoolean("Draw Separate Plot", ptc != null && ptc.separateChartPerGroup);
		sequentialGroups = prefs.getBoolean("Sequential Groups", ptc != null && ptc.sequentialGroupsChoice);
		drawLimits = prefs.getBoolean("Draw limits", ptc == null || ptc.drawLimits);
		drawPatLimits = prefs.getBoolean("Draw PAT limits", ptc != null && ptc.drawPatLimits);
		applySanityLimits = prefs.getBoolean("Filter outliers", ptc != null && ptc.applySanityLimits);
		drawNormalDist = prefs.getBoolean("Draw Normal Curve", ptc != null && ptc.drawNormalDist);
		onePlotAtATime = prefs.getBoolean("Show One Plot", ptc != null && ptc.onePlotAtATime);
		drawPinsAsTests = prefs.getBoolean("Separate pins", ptc != null && ptc.drawPinsAsTests);
		lineFittingTechnique = prefs.get("Fit Line Using Method", ptc == null ? null : ptc.lineFittingTechnique);
		useAnova = prefs.getBoolean("Use Anova", !(chart instanceof GaugeRR) || ((GaugeRR) chart).isUseAnova());
		sigmaChoice = GaugeRR.parseSigma(prefs.get("Sigma Choice",
				chart instanceof GaugeRR ? Double.toString(((GaugeRR) chart).getSigmaChoice()) : SIGMA_CHOICES[0]));
	}

	/**
	 * Shows the dialog and waits for the user.
	 *
	 * @return true if the user clicked OK (the options are then saved)
	 */
	public boolean showDialog() {
		draw();
		if (clickedOk) {
			readControls();
			saveOptions();
		}
		return clickedOk;
	}

	/** @return the chart the dialog defines */
	public DataStoreChart getChart() {
		return chart;
	}

	@Override
	protected void addAdditionalFields(Box mainBox) {
		if (chart.allowsGroups()) {
			Box groupBox = Box.createHorizontalBox();
			groupBox.add(new JLabel("Group by "));
			String[] defaults = groups == null ? chart.getDefaultGroups()
					: groups.stream().map(GroupingOptions::toString).toArray(String[]::new);
			groupFields = DialogUtils.makeGroupFields(3, groupBox, defaults, null,
					option -> (option != GroupingOptions.test || chart.allowsGroupByTest())
							&& (option != GroupingOptions.testPF || chart.allowsGroupByTestPF()));
			mainBox.add(groupBox);
			if (partResultHolder != null && !groupFields.isEmpty()) {
				Box valueBox = Box.createHorizontalBox();
				valueBox.add(new JLabel("Include only these values of the first group "));
				groupValueList = new JList<>();
				groupValueList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
				groupValueList.setVisibleRowCount(4);
				valueBox.add(new JScrollPane(groupValueList));
				mainBox.add(valueBox);
				fillGroupValues();
				groupFields.get(0).addActionListener(e -> fillGroupValues());
			}
			Box groupOptions = Box.createHorizontalBox();
			cbLabelGroups = addCheckBox(groupOptions, "Label Group Values", labelGroups);
			if (chart.allowSeparatePlotPerGroup()) {
				cbSeparate = addCheckBox(groupOptions, "Draw Separate Plot Per Group", separateChartPerGroup);
			}
			if (chart.allowSequentialGroups()) {
				cbSequential = addCheckBox(groupOptions, "Sequential Groups", sequentialGroups);
			}
			mainBox.add(groupOptions);
		}
		Box limitBox = Box.createHorizontalBox();
		if (chart.drawsLimits()) {
			cbDrawLimits = addCheckBox(limitBox, "Draw limits", drawLimits);
			cbDrawPatLimits = addCheckBox(limitBox, "Draw PAT limits", drawPatLimits);
		}
		if (chart.allowsLimits()) {
			cbSanity = addCheckBox(limitBox, "Filter outliers", applySanityLimits);
		}
		if (chart.allowsDrawStats()) {
			cbDrawStats = addCheckBox(limitBox, "Draw Stats on Chart", drawStatsOnChart);
		}
		mainBox.add(limitBox);

		Box choiceBox = Box.createHorizontalBox();
		if (chart.allowsLineFitting()) {
			lineFitting = addComboBox(choiceBox, "Fit Line Using Method", LINE_FITTING_CHOICES, lineFittingTechnique);
		}
		if (chart.allowsRangedBins()) {
			binSpec = addComboBox(choiceBox, "Bins", BIN_SPEC_CHOICES, binSpecChoice);
			cbNormalDist = addCheckBox(choiceBox, "Draw Normal Curve", drawNormalDist);
		}
		if (chart.allowSigmaChoices()) {
			sigma = addComboBox(choiceBox, "Sigma Choice", SIGMA_CHOICES,
					sigmaChoice == 6 ? "6" : Double.toString(sigmaChoice));
			cbAnova = addCheckBox(choiceBox, "Use Anova", useAnova);
		}
		mainBox.add(choiceBox);

		if (chart instanceof PartTestChart) {
			Box plotBox = Box.createHorizontalBox();
			cbOnePlot = addCheckBox(plotBox, "Show One Plot at a Time", onePlotAtATime);
			cbPins = addCheckBox(plotBox, "Separate pins", drawPinsAsTests);
			transformBox = addComboBox(plotBox, "Transform Results", TRANSFORM_CHOICES, transform);
			mainBox.add(plotBox);
			Box labelBox = Box.createHorizontalBox();
			graphLabelField = addTextField(labelBox, "Title", graphLabel);
			xLabelField = addTextField(labelBox, "X Label", xLabel);
			yLabelField = addTextField(labelBox, "Y Label", yLabel);
			mainBox.add(labelBox);
		}
	}

	private static JCheckBox addCheckBox(Box box, String label, boolean selected) {
		JCheckBox cb = new JCheckBox(label, selected);
		box.add(cb);
		return cb;
	}

	private static JComboBox<String> addComboBox(Box box, String label, String[] choices, String selected) {
		box.add(new JLabel(label + " "));
		JComboBox<String> combo = new JComboBox<>(choices);
		if (selected != null) {
			combo.setSelectedItem(selected);
		}
		box.add(combo);
		return combo;
	}

	private static JTextField addTextField(Box box, String label, String value) {
		box.add(new JLabel(label + " "));
		JTextField field = new JTextField(value == null ? "" : value, 12);
		box.add(field);
		return field;
	}

	private GroupingOptions getFirstGroup() {
		if (groupFields == null || groupFields.isEmpty() || groupFields.get(0).getSelectedItem() == null) {
			return null;
		}
		return GroupingOptions.getGroupAttributeName(groupFields.get(0).getSelectedItem().toString());
	}

	private void fillGroupValues() {
		GroupingOptions first = getFirstGroup();
		DefaultListModel<String> model = new DefaultListModel<>();
		if (first != null && first != GroupingOptions.test && first != GroupingOptions.testPF) {
			JList<String> choices = makeChoiceListBox(first, dataModel == null ? null : dataModel.getTests(),
					partResultHolder.getParts(), groupFieldValues.get(first));
			for (int i = 0; i < choices.getModel().getSize(); i++) {
				model.addElement(choices.getModel().getElementAt(i));
			}
			groupValueList.setModel(model);
			groupValueList.setSelectedIndices(choices.getSelectedIndices());
		} else {
			groupValueList.setModel(model);
		}
	}

	/** Copies the state of the controls (those shown) into the values. */
	private void readControls() {
		if (groupFields != null) {
			groups = Lists.newArrayList();
			for (JComboBox<String> box : groupFields) {
				Object selected = box.getSelectedItem();
				GroupingOptions option = selected == null ? null : GroupingOptions.getGroupAttributeName(selected.toString());
				if (option != null && option != GroupingOptions.None) {
					groups.add(option);
				}
			}
			groupFieldValues = groupValueList == null ? groupFieldValues : LinkedHashMultimap.create();
			GroupingOptions first = getFirstGroup();
			if (groupValueList != null && first != null) {
				groupFieldValues.putAll(first, groupValueList.getSelectedValuesList());
			}
		}
		labelGroups = cbLabelGroups == null ? labelGroups : cbLabelGroups.isSelected();
		separateChartPerGroup = cbSeparate == null ? separateChartPerGroup : cbSeparate.isSelected();
		sequentialGroups = cbSequential == null ? sequentialGroups : cbSequential.isSelected();
		drawLimits = cbDrawLimits == null ? drawLimits : cbDrawLimits.isSelected();
		drawPatLimits = cbDrawPatLimits == null ? drawPatLimits : cbDrawPatLimits.isSelected();
		applySanityLimits = cbSanity == null ? applySanityLimits : cbSanity.isSelected();
		drawStatsOnChart = cbDrawStats == null ? drawStatsOnChart : cbDrawStats.isSelected();
		drawNormalDist = cbNormalDist == null ? drawNormalDist : cbNormalDist.isSelected();
		onePlotAtATime = cbOnePlot == null ? onePlotAtATime : cbOnePlot.isSelected();
		drawPinsAsTests = cbPins == null ? drawPinsAsTests : cbPins.isSelected();
		useAnova = cbAnova == null ? useAnova : cbAnova.isSelected();
		if (lineFitting != null) {
			lineFittingTechnique = (String) lineFitting.getSelectedItem();
		}
		if (binSpec != null) {
			binSpecChoice = (String) binSpec.getSelectedItem();
		}
		if (sigma != null) {
			sigmaChoice = GaugeRR.parseSigma((String) sigma.getSelectedItem());
		}
		if (transformBox != null) {
			transform = (String) transformBox.getSelectedItem();
		}
		if (graphLabelField != null) {
			graphLabel = emptyToNull(graphLabelField.getText());
			xLabel = emptyToNull(xLabelField.getText());
			yLabel = emptyToNull(yLabelField.getText());
		}
	}

	private static String emptyToNull(String text) {
		return text == null || text.trim().isEmpty() ? null : text.trim();
	}

	/** Saves the options shown, under the keys CreateChartAction knows are not chart names. */
	private void saveOptions() {
		if (cbLabelGroups != null) {
			prefs.putBoolean("Label Group Values", labelGroups);
		}
		if (cbSeparate != null) {
			prefs.putBoolean("Draw Separate Plot", separateChartPerGroup);
		}
		if (cbSequential != null) {
			prefs.putBoolean("Sequential Groups", sequentialGroups);
		}
		if (cbDrawLimits != null) {
			prefs.putBoolean("Draw limits", drawLimits);
			prefs.putBoolean("Draw PAT limits", drawPatLimits);
		}
		if (cbSanity != null) {
			prefs.putBoolean("Filter outliers", applySanityLimits);
		}
		if (cbNormalDist != null) {
			prefs.putBoolean("Draw Normal Curve", drawNormalDist);
		}
		if (cbOnePlot != null) {
			prefs.putBoolean("Show One Plot", onePlotAtATime);
			prefs.putBoolean("Separate pins", drawPinsAsTests);
		}
		if (lineFitting != null) {
			prefs.put("Fit Line Using Method", lineFittingTechnique);
		}
		if (cbAnova != null) {
			prefs.putBoolean("Use Anova", useAnova);
			prefs.put("Sigma Choice", Double.toString(sigmaChoice));
		}
	}

	/**
	 * Makes a list of the values that the parts have in a grouping field.
	 *
	 * @param attribute the grouping field
	 * @param tests the tests to choose from when grouping by test result (may be null)
	 * @param parts the parts (may be null)
	 * @param selected values to select (may be null)
	 * @return the list; its client property "CHOICEVALUEMAP" maps each text to its value
	 */
	public static JList<String> makeChoiceListBox(GroupingOptions attribute, List<Test> tests,
			Iterable<PartInsertion> parts, Collection<String> selected) {
		Map<String, Object> values = TableModelPartitioner.getAllFieldValues(
				parts == null ? Collections.<PartInsertion>emptyList() : parts, attribute,
				tests == null ? Collections.<Test>emptyList() : tests);
		DefaultListModel<String> model = new DefaultListModel<>();
		values.keySet().forEach(model::addElement);
		JList<String> list = new JList<>(model);
		list.putClientProperty("CHOICEVALUEMAP", values);
		if (selected != null && !selected.isEmpty()) {
			List<Integer> indexes = Lists.newArrayList();
			for (int i = 0; i < model.getSize(); i++) {
				if (selected.contains(model.getElementAt(i))) {
					indexes.add(i);
				}
			}
			list.setSelectedIndices(indexes.stream().mapToInt(Integer::intValue).toArray());
		}
		return list;
	}

	public List<GroupingOptions> getGroups() {
		return groups;
	}

	public SetMultimap<GroupingOptions, String> getGroupFieldValues() {
		return groupFieldValues;
	}

	public boolean isLabelGroups() {
		return labelGroups;
	}

	public boolean isSeparateChartPerGroup() {
		return separateChartPerGroup;
	}

	public boolean isSequentialGroups() {
		return sequentialGroups;
	}

	public boolean isDrawLimits() {
		return drawLimits;
	}

	public boolean isDrawPatLimits() {
		return drawPatLimits;
	}

	public boolean isDrawStatsOnChart() {
		return drawStatsOnChart;
	}

	public boolean isApplySanityLimits() {
		return applySanityLimits;
	}

	public boolean isDrawNormalDist() {
		return drawNormalDist;
	}

	public boolean isOnePlotAtATime() {
		return onePlotAtATime;
	}

	public boolean isDrawPinsAsTests() {
		return drawPinsAsTests;
	}

	public String getLineFittingTechnique() {
		return lineFittingTechnique;
	}

	public String getBinSpecChoice() {
		return binSpecChoice;
	}

	/** @return the function applied to the results, null for none */
	public DoubleToDouble getTransformFunction() {
		if ("Log 10".equals(transform)) {
			return TestResultScaler.log10;
		}
		if ("Square".equals(transform)) {
			return TestResultScaler.square;
		}
		return null;
	}

	public String getGraphLabel() {
		return graphLabel;
	}

	public String getXLabel() {
		return xLabel;
	}

	public String getYLabel() {
		return yLabel;
	}

	public boolean isUseAnova() {
		return useAnova;
	}

	public double getSigmaChoice() {
		return sigmaChoice;
	}
}
