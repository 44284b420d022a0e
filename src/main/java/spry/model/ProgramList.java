/*
 * Presents a TestHolder backed by one TestList, which is created in the package-private
 * constructor, and holds one parent DataHolder. The name queries for keys, values and parents
 * return new empty iterators instead of null. getSubListNames reports one entry, "Programs".
 */
package spry.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import spry.model.test.TestHolder;
import spry.model.test.TestList;
import spry.model.util.IteratorList;

/**
 * A group of {@link Program}s.
 * 
 */
public class ProgramList implements TestHolder {

  private TestList testList;

  ProgramList() {
    // The list is created once and never reassigned, so getTestList always returns this same
    // instance.
    testList = new TestList();
  }

  @Override
  public TestList getTestList() {
    return testList;
  }

  @Override
  public Iterator<String> getKeyNames() throws UnsupportedOperationException {
    // A new empty iterator is built on every call.
    IteratorList<String> l = new IteratorList<>();
    return l;
  }

  @Override
  public Object getKey(String name) throws UnsupportedOperationException {
    Object key = null;
    return null;
  }

  @Override
  public void setKey(String name, String value) throws UnsupportedOperationException {
  }

  @Override
  public Iterator<String> getValueNames() throws UnsupportedOperationException {
    IteratorList<String> l = new IteratorList<>();
    return l;
  }

  @Override
  public Object getValue(String valueName) throws UnsupportedOperationException {
  Object value = null;
  return null;
  }

  @Override
  public void setValue(String valueName, String value) throws UnsupportedOperationException {
    
  }

  @Override
  public Iterator<String> getParentNames() throws UnsupportedOperationException {
    IteratorList<String> l = new IteratorList<>();
    return l;
  }

  @Override
  public DataHolder getParent(String parentName) throws UnsupportedOperationException {
    return parent;
  }

  @Override
  public void setParent(String parentName, DataHolder parent) throws UnsupportedOperationException {
    // parentName is ignored: only one parent is held, and each call replaces it whatever name is
    // given.
    this.parent = parent;
  }

  @Override
  public List<String> getSubListNames() throws UnsupportedOperationException {
    List<String> l = new LinkedList<>();
    l.add("Programs");
    return l;
  }

  @Override
  public List<? extends DataHolder> getSubList(String listName) throws UnsupportedOperationException {
    List<DataHolder> l = new ArrayList<>();
    return l;
  }

  private DataHolder parent = null;

}
