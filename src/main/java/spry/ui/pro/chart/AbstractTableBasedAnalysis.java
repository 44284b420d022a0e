/*
 * Provides a base for table-only analyses. draw keeps a non-null data store, asks getTables for
 * components and stacks them in a vertical box sized by getChartSize. The default getTables builds
 * one non-selectable JTable inside a scroll pane, then calls the subclass's recreateModel, which
 * is expected to set mainModel, then installs that model and applies formatTable. getAllModels
 * wraps mainModel lazily. Every grouping, limit, line-fitting and part option reports false or
 * null.
 */
package spry.ui.pro.chart;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.awt.Dimension;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import spry.model.DataStore;
import spry.model.Test;
import spry.model.part.PartInsertion;
import spry.ui.util.TableBasedAnalysis;
import spry.ui.view.BaseModelView;

/**
 * Base class for simple analyses based on tables and no graphics.
 *
 */
public abstract class AbstractTableBasedAnalysis implements TableBasedAnalysis, DataStoreChart,
        BaseModelView {
    /**
     * Store used by getTables; draw replaces it only when given a non-null store.
     */
    private DataStore ds = null;
    private List<Test> tests = null;
    /**
     * Must be set by recreateModel, because getTables installs it on the table right after that
     * call, and JTable.setModel rejects null.
     */
    protected TableModel mainModel = null;
    /**
     * Filled by getAllModels on first use after mainModel exists, then kept; a later recreateModel
     * that replaces mainModel does not rebuild this list.
     */
    protected List<TableModel> allModels = null;

    public AbstractTableBasedAnalysis(final DataStore ds, final List<Test> tests) {
        setDataStore(ds);
        this.tests = tests;
    }

    @Override
    public void createView() {
        // The component list that draw returns is discarded here.
        draw(getDataStore());
    }

    @Override
    public Collection<TableModel> getAllModels() {
        // Returns null while both fields are still null.
        if (allModels == null && mainModel != null) {
            allModels = ImmutableList.of(mainModel);
        }
        return allModels;
    }

    @Override
    public List<JComponent> draw(final DataStore ds) {
        // A null argument keeps the earlier store, so createView, which passes getDataStore(),
        // draws with whatever was set last.
        if (ds != null) {
            this.ds = ds;
        }

        final List<? extends JComponent> tables = getTables();
        final List<JComponent> panels = Lists.newArrayList();

        Box box = Box.createVerticalBox();
        panels.add(box);
        // With the default Large size, this box gets the large chart dimensions.
        box.setPreferredSize(new Dimension(getChartSize().getWidth(), getChartSize().getHeight()));

        // A bare JTable does not show its own header outside a scroll pane, so the header goes in
        // its own box above it; the default getTables returns a scroll pane, which takes the else
        // branch.
        for (final JComponent t : tables) {
            if (t instanceof JTable) {
                JTable table = (JTable) t;
                table.setInheritsPopupMenu(true);
                setClientProperties(table);

                Box headerBox = Box.createHorizontalBox();
                headerBox.add(table.getTableHeader());
                headerBox.setInheritsPopupMenu(true);

                box.add(headerBox);
                box.add(table);
            }
            else {
                box.add(t);
            }
        }

        // The glue takes up the spare height so the tables stay at the top.
        box.add(Box.createVerticalGlue());
        setClientProperties(box);
        return panels;
    }

    @Override
    public List<ChartOutput> getCharts() {
        // Returns null, not an empty list.
        return null;
    }

    protected List<? extends JComponent> getTables() {
        final JTable table = new JTable();
        final JScrollPane tableScrollPane = new JScrollPane();
        tableScrollPane.setViewportView(table);
        tableScrollPane.setInheritsPopupMenu(true);
        tableScrollPane.setHorizontalScrollBarPolicy(
                javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        table.setColumnSelectionAllowed(false);
        table.setRowSelectionAllowed(false);
        table.setCellSelectionEnabled(false);
        table.setShowHorizontalLines(false);
        table.setShowVerticalLines(true);
        table.setInheritsPopupMenu(true);
        // Must run before setModel so that mainModel holds the new model.
        recreateModel(ds);
        table.setModel(mainModel);

        formatTable(table);

        // The scroll pane, not the table, is returned, and it shows the header itself.
        return ImmutableList.of(tableScrollPane);
    }

    /**
     * Returns additional text for the analysis. None by default.
     *
     * @return null
     */
    protected String getAdditionalText() {
        return null;
    }

    /**
     * Adjusts a JTable's display properties after its model has been set. By default shows the
     * grid and disables selection.
     *
     * @param table the JTable that is being populated by the analysis
     */
    protected void formatTable(final JTable table) {
        // Showing the grid turns horizontal lines back on after getTables turned them off; an
        // override that skips super keeps them off.
        table.setShowGrid(true);
        table.setCellSelectionEnabled(false);
        table.setRowSelectionAllowed(false);
        table.setColumnSelectionAllowed(false);
    }

    /**
     * Subclasses build their TableModel from the given store here and assign it to mainModel.
     */
    @Override
    abstract public void recreateModel(DataStore ds);

    @Override
    public ChartHelper.ChartSize getChartSize() {
        return ChartHelper.ChartSize.Large;
    }

    @Override
    public void setDataStore(final DataStore ds) {
        this.ds = ds;
    }

    @Override
    public DataStore getDataStore() {
        return ds;
    }

    public void setTests(List<Test> tests) {
        this.tests = tests;
    }

    public List<Test> getTests() {
        return tests;
    }

    @Override
    public boolean isShowOnePlotAtATime() {
        return false;
    }

    @Override
    public boolean isLabelGroups() {
        return false;
    }

    @Override
    public boolean isRequireGroups() {
        return false;
    }

    @Override
    public String[] getDefaultGroups() {
        return null;
    }

    @Override
    public boolean allowsGroupByTestPF() {
        return false;
    }

    @Override
    public boolean allowsRangedBins() {
        return false;
    }

    @Override
    public boolean allowSequentialGroups() {
        return false;
    }

    @Override
    public boolean allowsGroupSortParam() {
        return false;
    }

    @Override
    public boolean drawsLimits() {
        return false;
    }

    @Override
    public boolean allowsLineFitting() {
        return false;
    }

    @Override
    public boolean allowsGroupByTest() {
        return false;
    }

    @Override
    public boolean needsTests() {
        return false;
    }

    @Override
    public boolean allowsGroups() {
        return false;
    }

    @Override
    public String getTitle() {
        // Every subclass reports this title unless it overrides the method.
        return "Stacked Bin Map";
    }

    @Override
    public void setExcludedParts(Set<PartInsertion> value) {
        // Parts not supported.
    }

    @Override
    public Set<PartInsertion> getExcludedParts() {
        // Parts not supported.
        return null;
    }
}
