/*
 * Shows a data store as a tree on the left of a split pane and, for a selected list or record
 * node, a sortable table of its values on the right. createView builds the split pane and the tree
 * and must run before recreateModel. recreateModel fills a DataHolderTreeModel rooted at the lot
 * insertion when there is exactly one, and at the store itself otherwise. Selecting a node
 * replaces the right-hand table, and that table's model is the only one getAllModels gives to
 * exporters. The mouse listener passed to addMouseListener is kept so each new right-hand table
 * gets it too.
 */
package spry.ui;

import com.google.common.collect.ImmutableList;

import java.awt.event.MouseListener;
import java.util.Collection;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;
import javax.swing.tree.TreeSelectionModel;

import spry.model.DataStore;
import spry.model.LotInsertion;
import spry.model.tables.DataHolderValuesModel;
import spry.ui.view.AbstractModelView;
import spry.util.SortUtils;

public class LotTreePanel extends AbstractModelView implements TreeSelectionListener {

	private JScrollPane treeScrollPane;
	private JTree tree;
	private DataHolderTreeModel treeModel;
	private JScrollPane rightScrollPane;
	private MouseListener mouseListener;
	private TableModel rightModel = null;
	private JSplitPane splitPane;
	
	public LotTreePanel() {
		super();
	}
	
	/**
	 * Only the stored listener is dropped; components that already received it keep it.
	 */
	public void close() {
		mouseListener = null;
	}
	
	public void recreateModel(DataStore dataStore) 
	throws IllegalAccessException, InstantiationException {
		// Create the tree model
		treeModel = new DataHolderTreeModel();
		// With a null list the tree keeps its previous model, even though the treeModel field
		// already points at the new, empty one.
		List<LotInsertion> insertions = dataStore.getLotInsertions();
		if( insertions != null ){
			if( insertions.size() ==1){		
				treeModel.setRoot(insertions.get(0));
			} else 
				treeModel.setRoot( dataStore );

			
			tree.setModel(treeModel);
			tree.repaint();
			tree.revalidate();
		}
	}


	public TableModel getModel() {
		return rightModel;
	}
	
	@Override
	public Collection<TableModel> getAllModels() {
		// Empty until a node that carries a model has been selected.
		return rightModel == null ? ImmutableList.<TableModel>of() : ImmutableList.of(rightModel);
	}	

	/**
	 * Only the latest listener is kept for later tables; earlier ones stay on the tree and the
	 * scroll panes.
	 */
	public void addMouseListener(MouseListener listener) {
		mouseListener = listener;
		if (tree != null)
			tree.addMouseListener(listener);
		if (treeScrollPane != null)
			treeScrollPane.addMouseListener(listener);
		if (rightScrollPane != null) 
			rightScrollPane.addMouseListener(listener);
	}

	/**
	 * Reports no rows, zero sizes and no header, whatever the tree shows.
	 */
	public int getRowCount() {
		return 0;
	}

	public double getTotalColumnWidth() {
		return 0.0;
	}

	public double getRowHeight() {
		return 0.0;
	}

	public double getRowMargin() {
		return 0.0;
	}

	public double getHeaderHeight() {
		return 0.0;
	}

	public JTableHeader getTableHeader() {
		return null;
	}
	
	/**
	 * Also tags an existing tree so that code reading the TabbedPane client property finds the
	 * pane; a tree built later by recreateTree reads the pane from the superclass instead.
	 */
	public void setContainingTabbedPane(JTabbedPane value) {
		if( tree != null )
			tree.putClientProperty("TabbedPane", value);
		super.setContainingTabbedPane(value);
	}
	
	/**
	 * Replaces both sides of the split pane, which drops any earlier right-hand table. Single
	 * selection means valueChanged always sees one node.
	 */
	private void recreateTree() {
		tree = new JTree();
		treeScrollPane.setViewportView( tree );
		splitPane.setLeftComponent( treeScrollPane );
		rightScrollPane = new JScrollPane();
		rightScrollPane
				.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		rightScrollPane.setViewportView(null);
		splitPane.setRightComponent(rightScrollPane);
		this.setView( splitPane );
		this.setPrintableView(tree);
		tree.putClientProperty("TabbedPane", getContainingTabbedPane());
		treeScrollPane.putClientProperty("TabbedPane", getContainingTabbedPane());
		tree.getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );
		tree.addTreeSelectionListener(this);
	}

	public void createView() {
		this.splitPane = new JSplitPane( );
		treeScrollPane = new JScrollPane();
		treeScrollPane
				.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		recreateTree();
	}

	/**
	 * This handles a tree selection
	 */
	public void valueChanged(TreeSelectionEvent e) {
		// Other node types leave the right-hand panel and rightModel unchanged.
		Object node = tree.getLastSelectedPathComponent();
		if( node == null )
			return;
		
		if( node instanceof DataHolderTreeModel.DataHolderListNode ){
			setRightPanel(((DataHolderTreeModel.DataHolderListNode) node)
					.getModel());
		}  else if( node instanceof DataHolderTreeModel.DataRecordWrapper){
			DataHolderTreeModel.DataRecordWrapper  drw = (DataHolderTreeModel.DataRecordWrapper)node;
			setRightPanel(drw.getModel());
			
		}
	}

	/**
	 * A null model keeps the current table and rightModel. Otherwise each call builds a new sorted
	 * JTable, tags it with the tabbed pane and adds the stored mouse listener, which Swing ignores
	 * while it is null.
	 */
	private JTable setRightPanel(DataHolderValuesModel model) {
		if (model == null) {
			return null;
		}
		JTable table = new JTable(model);
		SortUtils.setTableModelSorter( table, model);

		rightScrollPane.setViewportView(table);
		rightModel = model;
		table.putClientProperty("TabbedPane", getContainingTabbedPane());
		table.addMouseListener(mouseListener);
		splitPane.repaint();
		return table;
	}
	
	public boolean isAllowInitialOpen() {
		return false;
	}

}
