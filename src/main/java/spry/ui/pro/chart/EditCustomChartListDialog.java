/*
 * Shows the custom chart names from CreateChartAction in sorted order and, once the user confirms,
 * deletes each selected name through CreateChartAction. okayPressed reads the list that
 * initDialogContent builds.
 */
package spry.ui.pro.chart;

import java.util.Collection;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;

import spry.ui.util.EditDialog;

public class EditCustomChartListDialog extends EditDialog {
  /**
   * Stays null until initDialogContent finds at least one custom name.
   */
  JList<String> chartList = null;
  
  public EditCustomChartListDialog() {

  }

  @Override protected void okayPressed() {
    // Returns without prompting when there are no custom charts, the case in which no list was
    // built.
    if(CreateChartAction.getCustomChartNames().isEmpty()) return;
    
    int rtn = JOptionPane.showConfirmDialog(null, "Please confirm that you want to delete the selected reports");
    // Any other answer, such as No, Cancel or closing the prompt, deletes nothing.
    if(rtn == JOptionPane.YES_OPTION) {
      for(Object name : chartList.getSelectedValuesList()) {
        CreateChartAction.deleteCustomChart(name.toString());
      }
    }
  }

  @Override protected String getOkayButtonLabel() {
    return "Delete Selected";
  }

  @Override protected void initDialogContent(Box mainBox) {
    Collection<String> customNames = CreateChartAction.getCustomChartNames();
    // A null or empty collection shows only a warning label and no selectable list.
    if(customNames == null || customNames.isEmpty()) {
      JLabel warn = new JLabel("No custom charts have been defined.  See Charts menu for standard charts.");
      mainBox.add(warn);
      return;
    }

    JLabel deleteMessage = new JLabel("Select custom charts to be deleted");
    mainBox.add(deleteMessage);

    chartList = new JList<>();
    chartList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    DefaultListModel model = new DefaultListModel();

    // The TreeSet sorts the names and drops duplicates, so {"b", "a"} is shown as a, then b.
    TreeSet<String> sortedNames = new TreeSet<>(CreateChartAction.getCustomChartNames());
    for(String name : sortedNames) {
      model.addElement(name);
    }
    chartList.setModel(model);

    mainBox.add(chartList);
  }

  @Override protected String getTitle() {
    return "Edit Custom Chart List";
  }
}
