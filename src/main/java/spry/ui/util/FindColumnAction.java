/*
 * Opens a small dialog listing a table's columns in a type-to-search combo box. Choosing a column
 * selects it, scrolls the table to its first cell and closes the dialog. While the column stays
 * selected, row selection is switched off. A one-shot mouse listener switches it back on at the
 * next click on the table, then removes itself.
 */
package spry.ui.util;

import com.jidesoft.swing.SearchableUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;

/**
 * This action pops up a dialog to allow the user to find a column in a given
 * table.
 *
 */
public class FindColumnAction extends AbstractAction {

  private static final long serialVersionUID = 1L;
  private JTable table;
  /**
   * Replaced on every action call; the choice listener closes whichever dialog was built last.
   */
  private JDialog dialog;

  public FindColumnAction (JTable t) {
    super("Find Column");
    table = t;
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    drawDialog();
  }

  private void drawDialog() {
    dialog = new JDialog();
    Box topLevelBox = Box.createVerticalBox();
    dialog.add(topLevelBox);
    dialog.setTitle("Column Finder");

    Box north = Box.createHorizontalBox();
    topLevelBox.add(north);
    final JComboBox colList = new JComboBox();
    SearchableUtils.installSearchable(colList);
    colList.setToolTipText("Select a table column to find (start typing the name)");
    colList.setModel(new TableColumnListModel(table));
    // Preselects the first entry so the finder button has a valid index when the list is not
    // empty.
    if (colList.getModel().getSize() > 0) {
      colList.setSelectedIndex(0);
    }
    north.add(new JLabel("Choose Column to Find"));
    north.add(colList);

    JButton choiceButton = new JButton("Find Chosen Column");
    choiceButton.addActionListener(new FindColumnChoiceAction(colList));
    north.add(choiceButton);

    dialog.pack();
    dialog.setVisible(true);
  }

  /**
   * Uses the combo box's selected index directly as the table's view column index.
   */
  private class FindColumnChoiceAction 
  implements ActionListener {
    private JComboBox comboBox;
    public FindColumnChoiceAction(JComboBox cl) {
      comboBox = cl;
    }
    public void actionPerformed(ActionEvent event) {

      if (table != null) {
        // Column-only selection makes the found column show as a whole highlighted column and not
        // as a row range.
        table.setColumnSelectionAllowed(true);
        table.setRowSelectionAllowed(false);

        int column = comboBox.getSelectedIndex();
        table.setColumnSelectionInterval(column, column);
        table.scrollRectToVisible(table.getCellRect(0, column, true));
        dialog.dispose();
        // Removing the listener inside mouseClicked keeps it to one use, so later finds each add a
        // fresh listener without piling up.
        table.addMouseListener(new MouseListener() {
          @Override
          public void mouseClicked(MouseEvent e) {
            table.setRowSelectionAllowed(true);
            table.removeMouseListener(this);
          }

          @Override
          public void mouseEntered(MouseEvent e) {  
          }

          @Override
          public void mouseExited(MouseEvent e) {                      
          }

          @Override
          public void mousePressed(MouseEvent e) {                      
          }

          @Override
          public void mouseReleased(MouseEvent e) {            
          }
        });
      }
    }
  }

}
