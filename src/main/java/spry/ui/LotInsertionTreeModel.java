/*
 * Presents one lot insertion to a JTree as a root with two fixed children, the PARTLIST and
 * TESTLIST labels; only the test label has children, one per test in the insertion's test list.
 * Nodes are matched by reference: the root against the stored insertion and the labels against the
 * two constants, so only the String objects that getChild returns will match. Listener
 * registration and edits are ignored, so a tree using this model is not told when setLotInsertion
 * swaps the root.
 */
package spry.ui;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import spry.model.ActualLotInsertion;
import spry.model.LotInsertion;
import spry.model.Test;
import spry.model.part.PartInsertion;

/**
 * This class is used to model a tree of data for lot insertions.
 *
 */
public class LotInsertionTreeModel implements TreeModel {
	   public static final String PARTLIST = "Parts";
	   public static final String TESTLIST = "Tests"; 	
	   ActualLotInsertion lotInsertion = null;
	@Override
	public Object getRoot() {
		return lotInsertion;
	}

	@Override
	public int getChildCount( Object node ) {
		if( node == lotInsertion) 			
			return 2;
		
		if( node instanceof PartInsertion )
			return 0;
		
		if( node instanceof Test )
			return  0;
		
		if( node instanceof String) {
			if( node==TESTLIST ) {
			    return lotInsertion.getTestList().getTests().size();
			} else
				return 0;
		}
		return 0;
	}

	/**
	 * No node is ever a leaf; whether a node has children comes only from getChildCount.
	 */
	@Override
	public boolean isLeaf(Object node) {
		return false;
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {

	}

	/**
	 * Only the two labels under the root get distinct indexes; every other parent and child pair
	 * yields 0.
	 */
	@Override
	public int getIndexOfChild(Object parent, Object child) {
		if( parent == lotInsertion ) {
			if( child == PARTLIST)
				return 0;
			else
				if( child == TESTLIST )
					return 1;
				else 
					return 0;
		}
		
		if( parent instanceof PartInsertion )
			return 0;
		
		if( parent instanceof Test )
			return  0;
		
	
		return 0;		
	}

	@Override
	public void addTreeModelListener(TreeModelListener l) {
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {

	}

	@Override
	public Object getChild(Object parent, int index) {
		if( parent == lotInsertion ) {
			if( index == 0 )
				return PARTLIST;
			else
			if( index == 1 )
				return TESTLIST;
			else
				return null;
		}
		
		if( parent instanceof PartInsertion )
			return null;
		
		// The index is not checked here; it must be below the count returned by getChildCount.
		if( parent == TESTLIST )
			return lotInsertion.getTestList().getTests().get(index);
		
		return null;		
	}

	
	public LotInsertion getLotInsertion() {
		return lotInsertion;
	}

	/**
	 * The argument must be an ActualLotInsertion, or the cast throws ClassCastException.
	 */
	public void setLotInsertion(LotInsertion lotInsertion) {
		this.lotInsertion = (ActualLotInsertion) lotInsertion;
	}

}
