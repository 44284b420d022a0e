/*
 * Builds per-test statistics tables that a charting framework shows as Swing panels or saves as
 * CSV, with a leading column named after the test and one column per group of results. Grouped
 * results arrive through one of two paths. makeSingleTestChart partitions parts and passes
 * makeOneChart and drawOnePanel to drawTests as callbacks. makeMultiTestChart draws one panel per
 * group returned by partitionByTest. Both paths summarize with makeAllStats and getStatsTables,
 * build a table model and record it in a shared list that getAllModels exposes and setDataStore
 * empties, while the static helpers assign number renderers on the Swing event thread.
 */
package spry.ui.pro.chart;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import spry.model.BasicSummary;
import spry.model.DataStore;
import spry.model.Test;
import spry.model.tables.StatSummaryTableModel;
import spry.model.test.NumericResult;
import spry.model.test.ParametricTest;
import spry.model.test.TestResult;
import spry.model.util.GroupResults;
import spry.output.CsvOutput;
import spry.ui.util.ColumnResizer;
import spry.ui.util.NumberRenderer;
import spry.ui.view.BaseModelView;
import spry.util.NewOptionsManager;

public class StatsPanel extends PartTestChart implements BaseModelView
{
  /**
   * When true, makeOneChart skips the Swing table and gives ChartOutput a null panel, leaving only
   * the CSV saver.
   */
  boolean makeCsv = false;
  /**
   * Every model built by drawStats or by a CSV saver run is appended here, so the list grows with
   * each draw or save until setDataStore clears it.
   */
  private List<TableModel> models = Lists.newArrayList();
  /**
   * Passed to both makeAllStats and getStatsTables so the summaries and the rows built from them
   * agree on whether extra quantiles appear.
   */
  protected boolean showExtraQuantiles = true;

    public StatsPanel(DataStore ds, List<Test> t)
    {
        super(ds,t);
    }

    @Override
    public void setDataStore(DataStore ds)
    {
      // Clearing before the superclass call keeps models built from the previous data store out of
      // getAllModels.
      models.clear();
      super.setDataStore(ds);
    }

    @Override
    protected JPanel drawOnePanel(ChartOutput chart, Test test)
    {
      // The cast assumes the chart state holds a JPanel; a null state is returned as is, without
      // the ANALYSIS tag.
      JPanel panel = (JPanel)chart.getState();
      if (panel != null) panel.putClientProperty("ANALYSIS", this);
      return panel;
    }

    @Override
    protected ChartOutput makeOneChart(Map<String, GroupResults> groupResults, Test test)
    {
        // The saver recomputes the statistics on each run, with the display flag false, instead of
        // reusing the panel's summaries, and adds one more model to models per call.
        Consumer<OutputStream> saver = (OutputStream os) -> {
            Map<String, BasicSummary<String>> groupBs = makeAllStats(groupResults, test, false, test.getLowLimit(), test.getHighLimit(), showExtraQuantiles);
            List<Map<String, Object>> statsMapList = getStatsTables(groupBs, test, false, showExtraQuantiles, test.getLowLimit(), test.getHighLimit());
            TableModel model = makeTableModel(statsMapList, groupResults.keySet(), test);
            models.add(model);
            CsvOutput csvOutput = new CsvOutput();
            csvOutput.setOutputStream(os);
            try {
                // The test name goes on its own line above the table, using the platform line
                // separator, or a newline if that property is absent.
                String line = test.toString() + System.getProperty("line.separator", "\n");
                os.write(line.getBytes());
                csvOutput.outputTabularData(model);
            } catch(IOException io) {
                // Write failures are printed and swallowed, so whoever runs the saver sees no
                // exception.
                io.printStackTrace();
            }
        };
        JPanel output = null;
        if (!makeCsv) {
            output = drawOnePanel(groupResults, test);
        }
        return ChartOutput.getNonChartOutput(output, saver);
    }

    private TableModel makeTableModel(List<Map<String, Object>> statsMapList, Collection<String> groupNames, Test test)
    {
      // The test name heads column 0 and group names follow in the collection's iteration order,
      // so groups A and B for test T give headers T, A, B.
      List<String> colNamesList = groupNames.stream().collect(Collectors.toList());
      colNamesList.add(0, test.toString());
      String [] colNames = colNamesList.toArray(new String[0]);
      return new DefaultTableModel(getStatsTable(statsMapList, false),colNames);
    }

    public static void formatStatsTable(JTable table)
    {
        // Null tables and tables whose model is not a StatSummaryTableModel are returned from
        // untouched.
        if (table == null || !(table.getModel() instanceof StatSummaryTableModel)) return;

        // Run this method on the swing event thread
        if (SwingUtilities.isEventDispatchThread()) {
            formatStatsTableOnEventThread(table);
        } else {
            // Off the event thread the work is queued, so formatting happens after this method has
            // returned.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    formatStatsTableOnEventThread(table);
                }
            });
        }
    }

    private static void formatStatsTableOnEventThread(JTable table)
    {
        StatSummaryTableModel statModel = (StatSummaryTableModel)table.getModel();
        TableColumnModel tcm = table.getColumnModel();

        if (NewOptionsManager.getInstance().optionIsTrue("Display Scaled Test Results Using Format String")) {
            formatWithUserFormats(table, statModel, tcm);
        } else {
            NumberRenderer cpkRenderer = NumberRenderer.getCpkRenderer();
            NumberRenderer sciRenderer = NumberRenderer.getScientificRenderer();
            // Statistic columns start after six leading columns, or seven when a file column is
            // included. With the file column, columns 7 to 13 and 17 to 22 get scientific
            // rendering and 14 to 16 the Cpk renderer, so the table needs at least col + 16
            // columns.
            int col = statModel.isIncludeFile() ? 7 : 6;
            for (int i = 0; i < 7; ++i)
                tcm.getColumn(col + i).setCellRenderer(sciRenderer);
            for (int i = 7; i < 10; ++i)
                tcm.getColumn(col + i).setCellRenderer(cpkRenderer);
            for (int i = 10; i < 16; ++i)
                tcm.getColumn(col + i).setCellRenderer(sciRenderer);
        }

        ColumnResizer.adjustColumnPreferredWidths(table);
        table.setShowHorizontalLines(true);
        table.setShowVerticalLines(true);
    }

    private static void formatWithUserFormats(JTable table, StatSummaryTableModel statModel, TableColumnModel tcm)
    {
        // Same layout as the default branch: only the value columns on either side of the three
        // Cpk columns switch to per-test formatting.
        int col = statModel.isIncludeFile() ? 7 : 6;

        FormattedTestRenderer ftr = new FormattedTestRenderer(statModel);
        NumberRenderer cpkRenderer = NumberRenderer.getCpkRenderer();
        for (int i = 0; i < 7; ++i)
            tcm.getColumn(col + i).setCellRenderer(ftr);
        for (int i = 7; i < 10; ++i)
            tcm.getColumn(col + i).setCellRenderer(cpkRenderer);
        for (int i = 10; i < 16; ++i)
            tcm.getColumn(col + i).setCellRenderer(ftr);
    }

    /**
     * Formats each numeric cell with its own row's test, so rows of different tests follow their
     * own formats. Rows without a summary, null or non-numeric values and non-parametric tests
     * keep default rendering.
     */
    private static class FormattedTestRenderer extends DefaultTableCellRenderer
    {
        private StatSummaryTableModel model;

        public FormattedTestRenderer(StatSummaryTableModel stm) {
            model = stm;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            BasicSummary<?> bs = model.getRowUnit(row);
            if (bs != null && value != null) {
                Test test = bs.getTest();
                if (test instanceof ParametricTest && value instanceof Number) {
                    // The number is narrowed to float before formatting, and the cell shows the
                    // returned value in place of the raw number.
                    value = ((ParametricTest)test).formatResult(((Number)value).floatValue());
                }
            }
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
    }

    @Override
    public boolean allowsGroups()
    {
        return true;
    }

    /**
     * Spec limits feed makeAllStats as inputs but are not drawn.
     */
    @Override
    public boolean drawsLimits()
    {
        return false;
    }

    @Override
    public boolean allowsLineFitting()
    {
        return false;
    }

    @Override
    protected List<JComponent> makeMultiTestChart(boolean usePF, DataStore dataStore)
    {
        List<JComponent> panels = Lists.newArrayList();
        // Sorted map reused for every partition entry; it holds one group at a time, so each panel
        // gets exactly one group column.
        Map<String,GroupResults> tempMap = Maps.newTreeMap();
        Map<String,GroupResults> partition = partitionByTest(usePF, dataStore);
        for (Map.Entry<String,GroupResults> entry : partition.entrySet()) {
            GroupResults groupResults = entry.getValue();
            if (!groupResults.getResults().isEmpty()) {
                TestResult sampleResult = null;
                // The test is taken from the first TestResult in the group; a group holding only
                // other NumericResult kinds yields no test and draws no panel.
                Iterator<? extends NumericResult> resultIter = groupResults.getResults().iterator();
                while (resultIter.hasNext() && sampleResult==null) {
                    NumericResult nextNr = resultIter.next();
                    if (nextNr instanceof TestResult) {
                        sampleResult = (TestResult)nextNr;
                    }
                }
                Test test = sampleResult==null ? null : sampleResult.getTest();
                if (test!=null) {
                    // The first literal occurrence of the test name is removed from the partition
                    // key to leave the group label; a key "T1 lotA" for test "T1" becomes " lotA".
                    String groupName = entry.getKey().replaceFirst(Pattern.quote(test.toString()), "");
                    tempMap.put(groupName, groupResults);
                    JPanel panel = drawOnePanel(tempMap, test);
                    if (panel!=null) {
                        panels.add(panel);
                    }
                }
                // Cleared even when no test was found, so the next entry never inherits this
                // group.
                tempMap.clear();
            }
        }
        return panels;
    }

    @Override
    protected List<JComponent> makeSingleTestChart()
    {
        // Parts are split by the current grouping fields, label groups and field values, then
        // drawTests receives makeOneChart and drawOnePanel(ChartOutput, Test) as callbacks.
        return drawTests(TableModelPartitioner.partitionParts(ds.getPartResultHolder().getParts(), groupingFields, labelGroups, groupFieldValues),
                tests,
                Lists.newArrayList(),
                getPartitioner(),
                this::makeOneChart,
                this::drawOnePanel);
    }

    protected void drawStats(JTable table, List<Map<String, Object>> statsMapList, Collection<String> groupNames, Test test)
    {
        // The model is recorded before the table takes it, so getAllModels includes each displayed
        // table.
        TableModel model = makeTableModel(statsMapList, groupNames, test);
        models.add(model);
      table.setInheritsPopupMenu(true);
        table.setShowGrid(true);
        table.setGridColor(Color.BLACK);
        table.setModel(model);
        formatStatsTable(table);
    }

    protected JPanel drawOnePanel(Map<String, GroupResults> groupResults, Test test)
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setPreferredSize(new Dimension(getChartSize().getWidth(), getChartSize().getHeight()));

        // The test's own low and high limits serve as the spec limits for the statistics.
        drawPanelContents(panel, groupResults, test, test.getLowLimit(), test.getHighLimit());

        return panel;
    }

    protected void drawPanelContents(JPanel panel, Map<String, GroupResults> groupResults, Test test, Float lowSpec, Float highSpec)
    {
        // Display flag true here, unlike the CSV saver, so panel and export statistics may differ.
        Map<String, BasicSummary<String>> groupBs = makeAllStats(groupResults, test, true, lowSpec, highSpec, showExtraQuantiles);
        List<Map<String, Object>> statsMapList = getStatsTables(groupBs, test, true, showExtraQuantiles, lowSpec, highSpec);

        JScrollPane tableScrollPane = new JScrollPane();
        JTable table = new JTable();
        tableScrollPane.setViewportView(table);
        tableScrollPane.setInheritsPopupMenu(true);
        tableScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        // Every kind of selection is turned off, leaving the table view-only.
        table.setColumnSelectionAllowed(false);
        table.setRowSelectionAllowed(false);
        table.setCellSelectionEnabled(false);
        // formatStatsTable turns horizontal lines back on, but only for StatSummaryTableModel
        // tables.
        table.setShowHorizontalLines(false);
        table.setShowVerticalLines(true);

        // No group is passed, so the title names only the test.
        JLabel topLabel = new JLabel(makeTitle(null,test));
        topLabel.setHorizontalAlignment(SwingConstants.LEFT);
        panel.add(topLabel,BorderLayout.NORTH);

        // Column headers come from the summary map's keys rather than from groupResults.
        drawStats(table, statsMapList, groupBs.keySet(), test);

        panel.add(tableScrollPane, BorderLayout.CENTER);
        // These client properties let other code recover the analysis, chart size, table and
        // summaries from the panel alone.
        panel.putClientProperty("ANALYSIS", this);
        panel.putClientProperty("SIZE", getChartSize());
        panel.putClientProperty("TABLE", table);
        panel.putClientProperty("SUMMARY", groupBs);
    }

    private String makeTitle(String group, Test test)
    {
        // HTML lets the JLabel render the title bold. A group label of 80 or more characters is
        // cut to its first 79 plus "...", so a 100-character group shows 79 characters and the
        // ellipsis.
        StringBuilder sb = new StringBuilder("<html><b>Test ");
        if (test!=null) {
            sb.append(test.toString());
        }
        if (group!=null && group.length()>0) {
            sb.append("  <br>for ");
            if (group.length()<80) {
                sb.append(group);
            } else {
                sb.append(group.substring(0,79)).append("...");
            }
        }
        sb.append("</b></html>");
        return sb.toString();
    }

    @Override
    public boolean allowsGroupByTest() { return true; }

    @Override
    public boolean allowsGroupByTestPF() { return true; }

    @Override
    public String getTypeName()
    {
        return "Statistics";
    }

    @Override
    public boolean allowNonParametricTests()
    {
        return true;
    }

    /**
     * No-op: models are built while panels are drawn or saved.
     */
    @Override
    public void createView() { }

    @Override
    public Collection<TableModel> getAllModels() {
        // Returns the live list rather than a copy, so callers see later additions and the clear
        // done by setDataStore.
        return models;
    }

    /**
     * No-op: models are rebuilt through drawing, not here.
     */
    @Override
    public void recreateModel(DataStore dataStore) throws IllegalAccessException, InstantiationException {}
}
