/*
 * Presents a DataHolder hierarchy as a Swing tree that alternates holder nodes and named list
 * nodes. A holder, or a DataRecordWrapper around one, has one DataHolderListNode child per
 * sub-list name. A list node's children are built lazily and flattened: first a wrapper for each
 * holder that has sub-list names, then one nested list node per distinct sub-list name. List nodes
 * are cached per parent so that repeated getChild calls return the same instance. Each list node
 * and wrapper carries a DataHolderValuesModel for tabular display of the selected node.
 */
package spry.ui;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import spry.input.DataRecord;
import spry.model.DataHolder;
import spry.model.part.PartInsertion;
import spry.model.tables.AbstractDataStoreBasedTableModel;
import spry.model.tables.DataHolderValuesModel;
import spry.model.tables.PartInsertionResultTableModel;

public class DataHolderTreeModel implements TreeModel {

  private DataHolder root;
  /**
   * Maps a model class to table model classes for its children; setModelDefaults fills it with the
   * PartInsertion entry.
   */
  Map<Class<?>,List<Class<? extends AbstractDataStoreBasedTableModel<?>>>> childTableModels;
  /**
   * Keyed by identity, so two equal but distinct holders get separate entries. Within each entry
   * the inner map is keyed by sub-list index.
   */
  private final Map<Object, Map<Integer, DataHolderListNode>> listNodeCache = new IdentityHashMap<>();

  public DataHolderTreeModel() { this.setModelDefaults(); }

  /**
   * Clearing the cache drops list nodes built for the previous root, so they are never served for
   * the new tree.
   */
  public void setRoot(DataHolder rootNode) {
    this.root = rootNode;
    this.listNodeCache.clear();
  }

  @Override
  public Object getRoot() {
    return this.root;
  }

  @Override
  public Object getChild(final Object node, final int index) {
    if (node instanceof DataHolder || node instanceof DataRecordWrapper) {
      DataHolder parent = null;
      if (node instanceof DataHolder) {
        parent = (DataHolder)node;
      } else {
        parent = ((DataRecordWrapper)node).getDataHolder();
      }
      // Caching keeps node identity stable across calls, which getIndexOfChild's == search relies
      // on, and avoids rebuilding the node's table model.
      Map<Integer, DataHolderListNode> cached = listNodeCache.computeIfAbsent(node, n -> new HashMap<>());
      DataHolderListNode cachedNode = cached.get(index);
      if (cachedNode != null) { return cachedNode; }
      String listName = parent.getSubListNames().get(index);
      Iterable<? extends DataHolder> subList = DataHolderUtilities.getSubList(parent, index);
      List<DataHolder> tableParents = new ArrayList<>(1);
      tableParents.add(parent);
      DataHolderListNode listNode = new DataHolderListNode(listName, tableParents, parent, subList);
      cached.put(index, listNode);
      return listNode;
    }
    if (node instanceof DataHolderListNode) { return ((DataHolderListNode)node).getList().get(index); }
    return null;
  }

  @Override
  public int getChildCount(Object node) {
    if (node instanceof DataHolder || node instanceof DataRecordWrapper) {
      DataHolder dh = null;
      if (node instanceof DataHolder) {
        dh = (DataHolder)node;
      } else {
        dh = ((DataRecordWrapper)node).getDataHolder();
      }
      List<String> subLists = dh.getSubListNames();
      if (subLists == null) {
        return 0;
      }
      return subLists.size();
    }
    if (node instanceof DataHolderListNode) {
      List<Object> l = ((DataHolderListNode)node).getList();
      return l == null ? 0 : l.size();
    }
    return 0;
  }

  @Override
  public boolean isLeaf(Object node) {
    if (node instanceof DataHolder || node instanceof DataRecordWrapper) {
      DataHolder dh = null;
      if (node instanceof DataHolder) {
        dh = (DataHolder)node;
      } else {
        dh = ((DataRecordWrapper)node).getDataHolder();
      }
      List<String> subLists = dh.getSubListNames();
      if (subLists == null) { return true; }
      for (String nextList : subLists) {
        Iterable<? extends DataHolder> childList = dh.getSubList(nextList);
        if (childList != null && childList.iterator().hasNext()) {
          return false;
        }
      }
      return true;
    }
    if (node instanceof DataHolderListNode) {
      List<Object> l = ((DataHolderListNode)node).getList();
      return l == null || l.size() == 0;
    }
    return true;
  }

  @Override
  public void valueForPathChanged(TreePath path, Object newValue) { }

  @Override
  public int getIndexOfChild(Object parent, Object child) {
    if (parent == null || child == null) { return -1; }
    if (parent instanceof DataHolder || parent instanceof DataRecordWrapper) {
      if (child instanceof DataHolderListNode) {
        DataHolder dh = parent instanceof DataHolder
          ? (DataHolder)parent : ((DataRecordWrapper)parent).getDataHolder();
        return DataHolderUtilities.indexOfList(dh, ((DataHolderListNode)child).name);
      }
    } else if (parent instanceof DataHolderListNode
      && (child instanceof DataHolder || child instanceof DataRecordWrapper || child instanceof DataHolderListNode)) {
      int index = 0;
      for (Object dh : ((DataHolderListNode)parent).getList()) {
        if (dh == child) { return index; }
        index++;
      }
    }
    return -1;
  }

  @Override
  public void addTreeModelListener(TreeModelListener l) { }

  @Override
  public void removeTreeModelListener(TreeModelListener l) { }

  /**
   * The map is created only if absent. A later put for PartInsertion replaces any earlier list for
   * that key.
   */
  private void setModelDefaults() {
    if (this.childTableModels == null) {
      this.childTableModels = new HashMap<>();
    }
    List<Class<? extends AbstractDataStoreBasedTableModel<?>>> partList = new LinkedList<>();
    partList.add(PartInsertionResultTableModel.class);
    childTableModels.put(PartInsertion.class, partList);
  }

  /**
   * Groups the holders of one named sub-list. Its tree children are computed once, on the first
   * getList call.
   */
  class DataHolderListNode {
    private List<Object> list = null;
    private Iterable<? extends DataHolder> dhList;
    String name;
    DataHolder parent;
    DataHolderValuesModel tableModel;

    DataHolderListNode(final String name,
                       final List<DataHolder> tableParents,
                       final DataHolder parent,
                       final Iterable<? extends DataHolder> treeList) {
      this.dhList = treeList;
      this.name = name;
      this.parent = parent;
      // The table is titled by toString, which returns name, so name must be assigned before this
      // line.
      this.tableModel = new DataHolderValuesModel(tableParents, this.toString());
      this.tableModel.setShowChildParents(true);
      this.tableModel.init();
    }

    public DataHolderValuesModel getModel() { return this.tableModel; }
    @Override public String toString() { return name; }
    public DataHolder getParent() { return this.parent; }
    /**
     * Example: holders A (sub-lists x, y), B (x) and C (null names) give [wrapper A at 0, wrapper
     * B at 1, node x, node y]. Node x's children are A's x followed by B's x, and its table
     * parents are [A, B]. C is skipped, and the wrapper index advances only for wrapped holders.
     */
    public List<Object> getList() {
      if (list == null && dhList != null) {
        this.list = new ArrayList<>();
        // A TreeMap orders the nested list nodes alphabetically by sub-list name, independent of
        // holder order.
        Map<String,List<DataHolder>> childLists = new TreeMap<>();
        int index = 0;
        for (final DataHolder dh : dhList) {
          DataRecord dr = null;
          if (dh instanceof DataRecord) { dr = (DataRecord)dh; }
          if (dh.getSubListNames() != null) {
            list.add(new DataRecordWrapper(dr, dh, this, index++));
          }
          // > ok, so we add data records which have child lists
          // > now, we create a map (child lists -> list of data holders with that list)
          if (dh.getSubListNames() != null) {
            for (String subListName : dh.getSubListNames()) {
              // if we encounter a new child table (using its name as key),
              // > then create an entry for it in the map and make its list of table parents
              List<DataHolder> subListValues = childLists.get(subListName);
              if (subListValues == null) {
                subListValues = new ArrayList<>();
                childLists.put(subListName, subListValues);
              }
              // > then add that DataHolder-node as one of its table parents
              subListValues.add(dh);
            }
          }
        }
        // Dropping the source makes later calls return the built list unchanged, so its elements
        // keep their identity.
        dhList = null;
        for (final String childListEntry : childLists.keySet()) {
          final List<DataHolder> childTableParents = childLists.get(childListEntry);
          List<DataHolder> treeChildren =
            DataHolderUtilities.getSubListChildren(childListEntry, childTableParents);
          final DataHolderListNode childListNode =
            new DataHolderListNode(childListEntry, childTableParents, this.parent, treeChildren);
          list.add(childListNode);
        }
      }
      return list;
    }
  }

  /**
   * Wraps a holder appearing inside a list node. dr is null when the holder is not a DataRecord.
   */
  class DataRecordWrapper {
    DataRecord dr;
    DataHolder dh;
    DataHolderListNode parent;
    int listIndex;
    DataHolderValuesModel model;
    DataRecordWrapper(DataRecord dr, DataHolder dh, DataHolderListNode parent, final int index) {
      this.dr = dr;
      this.dh = dh;
      this.parent = parent;
      // A holder with no sub-list names shares its list node's table model. Otherwise it gets its
      // own model over its own sub-lists.
      if (dh.getSubListNames() == null ||
        dh.getSubListNames().size() == 0) {
        model = parent.getModel();
      } else {
        model = new DataHolderValuesModel(dh, dh.getSubListNames());
        model.setShowChildParents(true);
        model.init();
      }
      this.listIndex = index;
    }
    public DataHolderValuesModel getModel() { return this.model; }
    @Override
    public String toString() {
      // Non-record holders fall back to their own toString.
      if (dr == null) { return dh.toString(); }
      return dr.getDescription();
    }
    public DataHolder getDataHolder() { return this.dh; }
    public DataHolderListNode getParent() { return this.parent; }
    public int getListIndex() { return this.listIndex; }
  }

  private static class DataHolderUtilities {
    /**
     * The position is resolved through getSubListNames, so it matches the order getChildCount
     * counts.
     */
    public static Iterable<? extends DataHolder> getSubList(final DataHolder dh, final int index) {
      final List<String> subList = dh.getSubListNames();
      return dh.getSubList(subList.get(index));
    }
    public static int indexOfList(final DataHolder dh, final String listName) {
      List<String> list = dh.getSubListNames();
      if (list == null) { return -1; }
      int index = 0;
      for (String s : list) {
        if (s.equals(listName)) { return index; }
        index++;
      }
      return -1;
    }
    /**
     * Concatenates the named sub-list of every parent in parent order, skipping parents whose
     * sub-list is null.
     */
    public static List<DataHolder> getSubListChildren(final String subListName,
                                                      final List<DataHolder> childTableParents) {
      final List<DataHolder> treeChildren = new ArrayList<>();
      for (final DataHolder tableParent : childTableParents) {
        final Iterable<? extends DataHolder> nextTreeChildren = tableParent.getSubList(subListName);
        if (nextTreeChildren != null) { Iterables.addAll(treeChildren, nextTreeChildren); }
      }
      return treeChildren;
    }
  }

}
