/*
 * Shows a modal dialog where the user ticks chart types to combine, then turns the ticked names
 * into a MultiPlot. The constructor builds and shows the dialog and returns only once it is
 * closed, because setVisible blocks on a modal dialog; after that, getPlot and isClickedOk report
 * the outcome. When saving is allowed, the current selection can also be stored under a
 * user-chosen name as a custom chart.
 */
package spry.ui.pro.chart;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.LineBorder;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import spry.model.DataStore;
import spry.ui.util.ColumnResizer;
import spry.util.SortUtils;

public class MultiPlotDialog {

    private DataStore ds = null;
    private JDialog dialog;
    /**
     * Column 0 holds the tick state and column 1 the chart name; the button handlers read both by
     * model index.
     */
    private ChartSelectionTableModel model = new ChartSelectionTableModel(true);
    /**
     * Set only by the OK and Cancel buttons; getPlot returns null while it is false.
     */
    private boolean clickedOk = false;
    private boolean allowSave = true;

    public MultiPlotDialog(DataStore ds, boolean allowSave) {
        this.ds = ds;
        this.allowSave = allowSave;
        drawDialog();
    }

    /**
     * Returns null if the dialog ended without OK, or when makePlot cannot build any of the ticked
     * charts.
     */
    public DataStoreChart getPlot() {
        if (!clickedOk) {
            return null;
        }

        return MultiPlot.makePlot(model.getSelectedValues(), ds);
    }

    private void drawDialog() {
        dialog = new JDialog();
        dialog.setTitle("Select Plot Types to Include");

        Box mainBox = Box.createVerticalBox();
        dialog.add(mainBox);

        addPlotTable(mainBox);

        mainBox.add(Box.createVerticalStrut(10));
        addButtonRow(mainBox);

        // Modal plus setVisible(true) blocks here until a button disposes the dialog, so this must
        // stay the last setup step.
        dialog.setModal(true);
        dialog.pack();
        dialog.setVisible(true);

    }

    private void addPlotTable(JComponent mainBox) {
        JScrollPane pane = new JScrollPane();
        pane.setBorder(new LineBorder(Color.BLACK));
        mainBox.add(pane);

        final JTable table = new JTable();

        table.setModel(model);

        final ChartSelectionTableModel finalModel = model;

        //select all click handler
        table.getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent mouseEvent) {
                // Converting to a model index finds the tick column even after columns are
                // dragged; a click outside any column yields -1 and is ignored.
                int index = table.convertColumnIndexToModel(table.columnAtPoint(mouseEvent.getPoint()));
                if (index == 0) {
                    if (finalModel != null) {
                        finalModel.selectAll();
                        // The header text is held by the TableColumn, so it is re-read from the
                        // model and repainted after selecting all.
                        JTableHeader th = table.getTableHeader();
                        TableColumnModel tcm = th.getColumnModel();
                        TableColumn tc = tcm.getColumn(0);
                        tc.setHeaderValue(finalModel.getColumnName(0));
                        th.repaint();
                    }
                }
            }
        });

        TableRowSorter<TableModel> sorter = SortUtils.setTableModelSorter(table, model);
        // Column 0 is not sortable, so a header click there selects all rows instead of reordering
        // them.
        sorter.setSortable(0, false);

        ColumnResizer.adjustColumnPreferredWidths(table);

        pane.setViewportView(table);
    }

    private void addButtonRow(JComponent mainBox) {
        Box south = Box.createHorizontalBox();

        if (allowSave) {
            JButton saveButton = new JButton("Save MultiPlot");
            south.add(saveButton);
            final ChartSelectionTableModel finalModel = model;
            saveButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    String name = JOptionPane.showInputDialog(south, "What would you like to call this combination of plots?", "Choose Multiplot Name", JOptionPane.INFORMATION_MESSAGE);
                    // showInputDialog returns null when the prompt is cancelled or closed, and
                    // nothing is saved then.
                    if (name == null) { //cancelled
                        return;
                    }

                    List<String> selectedCharts = Lists.newArrayList();
                    // Reads by model row, so the current sort order does not change what is saved;
                    // ticked rows A and C are saved as "A|C".
                    for (int i = 0; i < finalModel.getRowCount(); i++) {
                        if (finalModel.getValueAt(i, 0).equals(Boolean.TRUE)) {
                            selectedCharts.add(finalModel.getValueAt(i, 1).toString());
                        }
                    }

                    if (selectedCharts.isEmpty()) {
                        warnOnNoSelections();
                    } else {
                        String saveStr = Joiner.on("|").join(selectedCharts);
                        CreateChartAction.saveCustomChart(name, saveStr);
                    }
                }
            });
        }

        JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The flag is set before validation; with no ticks the dialog stays open after the
                // warning, and a later Cancel resets the flag.
                clickedOk = true;
                if (model.getColumnClass(0) == Boolean.class) {   //only check selections when the table has a checkbox column
                    int selectedCount = 0;
                    for (int i = 0; i < model.getRowCount(); i++) {
                        Object value = model.getValueAt(i, 0);
                        if (value.equals(Boolean.TRUE)) {
                            selectedCount++;
                        }
                    }

                    if (selectedCount < 1) {
                        warnOnNoSelections();
                        return;
                    }
                }
                dialog.dispose();
            }
        });
        south.add(Box.createHorizontalGlue());
        south.add(okButton);
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Disposing ends the modal wait in drawDialog, returning control to the
                // constructor's caller.
                clickedOk = false;
                dialog.dispose();
            }
        });
        south.add(cancelButton);
        mainBox.add(south);
    }

    private void warnOnNoSelections() {
        JOptionPane.showMessageDialog(dialog, "You have not selected any plot types.  Please select additional plot types or press Cancel");
    }

    public boolean isClickedOk() {
        return clickedOk;
    }

}
