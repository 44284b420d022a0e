/*
 * Lets the user set up a merge of reloaded retest data. The user picks which hardware bins were
 * retested and edits the test stage and test step of every lot insertion across the given stores.
 * draw shows a modal dialog and returns only after OK or Cancel has disposed it; callers then read
 * isClickedOk and getSelectedBins. The bin list is built from the parts of all stores with
 * retested bins preselected. Table edits are written straight into the lot insertions.
 */
package spry.ui;

import com.google.common.collect.Maps;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.apache.commons.compress.utils.Lists;

import spry.model.ActualLotInsertion;
import spry.model.LotInsertion;
import spry.model.RecordBasedDataStore;
import spry.model.TestStep;
import spry.model.bin.HardBin;
import spry.model.part.PartInsertion;
import spry.stdf.StdfDataStoreMerger;
import spry.ui.pro.chart.ChartDefinitionDialog;
import spry.ui.util.ColumnResizer;
import spry.util.GroupingOptions;

public class RetestMergeDialog {
	/**
	 * Sorted in place while the dialog is built, so the caller's list order changes.
	 */
	private List<RecordBasedDataStore> existingDsList;
	private JDialog dialog;
	/**
	 * Becomes true only when OK is pressed with at least one bin selected; closing the window
	 * leaves it false.
	 */
	private boolean clickedOk = false;
	private JList<String> binList = null;
	
	public RetestMergeDialog(List<RecordBasedDataStore> existingDsList) {
		this.existingDsList = existingDsList;
	}
	
	public void draw() {
		dialog = new JDialog();
	    dialog.setTitle("Configure Reload Merge");
	    
	    Box mainBox =  Box.createVerticalBox();
	    dialog.add(mainBox);
	    
	    addAdditionalFields(mainBox,existingDsList);
	    
	    addButtonRow(mainBox);
		
	    dialog.setModal(true);
	    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// The fixed size set after pack wins, so the window is always 900 by 200.
		dialog.pack();
		dialog.setSize(900,200);
	    dialog.setVisible(true);
	    
	}

	
	protected void addButtonRow(JComponent mainBox) {
		Box south = Box.createHorizontalBox();
		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// OK is refused while no bin is selected; the dialog stays open and clickedOk is
				// unchanged.
				if (getSelectedBins().isEmpty()) {
					JOptionPane.showMessageDialog(dialog,
							"You have not selected any bins to remove from the original data.  Please select one or more bins or click Cancel",
							"No Bins Selected",
							JOptionPane.INFORMATION_MESSAGE);
					return;
				} 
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
	
	
	/**
	 * Maps each selected display name back to its HardBin through choiceValues; since the result
	 * is a set, repeated bins collapse.
	 */
	public Set<HardBin> getSelectedBins() {
		return binList.getSelectedValuesList().stream()
			.map(name -> choiceValues.get(name))
			.collect(Collectors.toSet());
	}

	/**
	 * Keyed by the text shown in the list; a tree map keeps the keys sorted.
	 */
	private Map<String,HardBin> choiceValues = Maps.newTreeMap();
	private void addAdditionalFields(Box mainBox, List<RecordBasedDataStore> dsList) {

		final GroupingOptions groupAttName = GroupingOptions.hardwareBin;
		List<LotInsertion> liList = Lists.newArrayList();
		
		if ( (dsList != null) && (!dsList.isEmpty()) ) {
			final List<PartInsertion> allParts = new ArrayList<PartInsertion>();
			// Parts from every store go into one list so the choice list offers bins from all
			// files together.
			dsList.forEach(dataStore -> {
				for (PartInsertion pi : dataStore.getPartResultHolder().getParts()) {
					allParts.add(pi);
				}
			});
			
			binList = 
				ChartDefinitionDialog.makeChoiceListBox(groupAttName, null, allParts, null);
			// makeChoiceListBox leaves its display-name to value map in the CHOICEVALUEMAP client
			// property; values are cast to HardBin because the grouping is by hardware bin.
			@SuppressWarnings("unchecked")
			Map<String,Object> choiceValueObjs = (Map<String,Object>)binList.getClientProperty(
					"CHOICEVALUEMAP");
			
			List<Integer> knownRetestedIndexes = new ArrayList<>();
			
			// index follows the client property map's iteration order, which is taken as the
			// list's row order for preselection.
			int index = 0;
			for (Map.Entry<String,Object> choiceValue : choiceValueObjs.entrySet()) {
				HardBin bin = (HardBin)choiceValue.getValue();
				choiceValues.put(choiceValue.getKey(), bin);
				if (bin.isRetested()) {
					knownRetestedIndexes.add(index);
				}
				
				index++;
			}
			binList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			binList.setVisibleRowCount(5);
			
			// Example: if the second and fifth entries are retested, indexes {1, 4} start
			// selected.
			if (knownRetestedIndexes.size()>0) {
				int[] indexes = new int[knownRetestedIndexes.size()];
				for (int i=0; i<knownRetestedIndexes.size(); i++) {
					indexes[i] = knownRetestedIndexes.get(i);
				}
				binList.setSelectedIndices(indexes);
			}
			
			// Orders the stores with StdfDataStoreMerger.sortByStart, so the table rows follow
			// that store order.
			dsList.sort(StdfDataStoreMerger.sortByStart);
			for (RecordBasedDataStore ds : dsList) {
				for (LotInsertion li : ds.getLotInsertions()) {
					liList.add(li);
				}
			}
		}


		JLabel binListLabel = new JLabel("<html>Select Retested<br>Hard Bins</html>");
		
		Box leftBox = Box.createVerticalBox();
		leftBox.add(binListLabel);
		leftBox.add(binList);
		// Bin list on the left, test step table on the right.
		Box checkBoxRow = Box.createHorizontalBox();
		checkBoxRow.add(leftBox);
		
		JTable lotTable = new JTable();
		TableModel tm = new TestStepTableModel(liList);
		lotTable.setModel(tm);
		// Commits a cell edit when the table loses focus, so a value typed just before pressing OK
		// is kept.
		lotTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
	
		// Runs after the model is set so column widths are measured from the loaded rows.
		ColumnResizer.adjustColumnPreferredWidths(lotTable);

		
		Box rightBox = Box.createVerticalBox();
		JScrollPane lotSp = new JScrollPane(lotTable);
		checkBoxRow.add(Box.createHorizontalStrut(10));
		rightBox.add(new JLabel("<html>Edit Test Steps (P1,P2,... for first pass sublots, <br>R1,R2... for first retest sublots). " +
				"Units with excluded bins in first pass files will be excluded.  " +
				"Currently all test steps other than P* are treated as retest."+
				"</html>"));
		rightBox.add(lotSp);
		
		checkBoxRow.add(rightBox);
		mainBox.add(checkBoxRow);
		
	}

	public boolean isClickedOk() {
		return clickedOk;
	}
	
	/**
	 * Columns 0 and 1 show the insertion's store and lot and are read-only. Columns 2 and 3 hold
	 * test stage and test step and write directly into the insertion. Listener calls are ignored,
	 * so the table is never told of changes made elsewhere.
	 */
	private static class TestStepTableModel implements TableModel {
		
		private List<LotInsertion> liList;
		
		public TestStepTableModel(List<LotInsertion> liList) {
			this.liList = liList;
		}
		
		
		@Override
		public int getRowCount() {
			return liList.size();
		}

		@Override
		public int getColumnCount() {
			return 4;
		}

		@Override
		public String getColumnName(int columnIndex) {
			if (columnIndex==0) {
				return "Insertion";
			} else if (columnIndex==1) {
				return "Lot";
			} else if (columnIndex==2) {
				return "Test Stage";
			} else {
				return "Test Step";
			}
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return String.class;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			if ( (columnIndex==0) || (columnIndex==1) ) {
				return false;
			} else {
				return true;
			}
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			LotInsertion li = liList.get(rowIndex);
			if (columnIndex==0) {
				return li.getDataStore().toString();
			} else if (columnIndex==1) {
				return li.getLot().toString();
			} else if (columnIndex==2) {
				return li.getTestStage()==null?"":li.getTestStage();
			} else {
				TestStep ts = li.getTestStep();
				if (ts==null) return "";
				return ts.toString();
			}
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			// Editing requires every row to be an ActualLotInsertion; the cast fails otherwise.
			ActualLotInsertion li =  (ActualLotInsertion) liList.get(rowIndex);
			if (li==null) {
				return;
			}
			if (columnIndex==2) {
				li.setTestStage(aValue.toString());
			}
			if (columnIndex==3) {
				TestStep existing = li.getTestStep();
				if (existing!=null) {
					// The old step's text is registered as mapping to the new text, e.g. changing
					// P1 to R1 records P1 to R1.
					TestStep.addMapping(existing.toString(),aValue.toString());
				}
				if (aValue==null) {
					li.setTestStep(null);
				} else {
					// TestStep.generate builds the step from the typed text.
					li.setTestStep(TestStep.generate(aValue.toString()));
				}
			}
		}

		@Override
		public void addTableModelListener(TableModelListener l) {
			
		}

		@Override
		public void removeTableModelListener(TableModelListener l) {
			
		}

	}
	

	
}
