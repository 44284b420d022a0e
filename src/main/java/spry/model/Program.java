/*
 * Models a test program identified by a name plus a revision. getProgram gets instances from
 * ModelClassFactory, keyed on the name and revision joined with PROG_SEPARATOR. On first use it
 * registers makeFromConcatenatedValues as the factory's create function, which splits that key
 * back apart. Each instance creates its TestList and ProgramBinList on first access, keeps an
 * optional map from pin index to name, and records the tests that give X and Y coordinates.
 * Equality and ordering compare the name, then the revision.
 */
package spry.model;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import spry.model.bin.ProgramBinList;
import spry.model.test.TestHolder;
import spry.model.test.TestList;
import spry.util.ApplicationSettings;

/**
 * A Program identifies program name and revision, and has a {@link TestList}
 * which contains {@link Test}s.
 * 
 * Note that name+revision is a compound key.
 * 
 */
public class Program implements TestHolder, Comparable<Program>, ModelClass {

  /**
   * Joins name and revision into a single factory key. A name that contains this text splits at
   * its first occurrence when the key is parsed.
   */
  public static final String PROG_SEPARATOR = "#####";

  /**
   * Returns the program with the given name, creating a new one if
   * necessary.
   * 
   * @param name
   * @param rev
   * @return
   */
  public static synchronized Program getProgram(String name, String rev) {
    // A null revision becomes "", so getProgram("P", null) and getProgram("P", "") build the same
    // key, "P#####".
    if (rev == null) {
      rev = "";
    }
    ModelClassFactory<Program> factory = (ModelClassFactory<Program>) ModelClassFactory.getFactory(Program.class);
    // The create function is registered only on the first call, and later calls reuse it. The
    // method is synchronized, so two concurrent first callers can't interleave this check and the
    // lookup.
    if (factory.getCreateFunc() == null) {
      factory.setCreateFunc(Program::makeFromConcatenatedValues);
    }
    Program p = factory.getMember(name + PROG_SEPARATOR + rev, true);
    return p;
  }

  /**
   * Static method used by ModelClassFactory
   * 
   * @param n
   * @return
   */
  public static Program makeFromConcatenatedValues(String n) {
    // A limit of -1 keeps trailing empty strings. "PROG#####" gives ["PROG", ""], so the revision
    // is "". A key with no separator gives one element and a null revision, which the constructor
    // turns into "". For "A#####B#####C", only the first two pieces are used: name A, revision B.
    String[] parts = n.split(PROG_SEPARATOR, -1);
    return new Program(parts[0], parts.length > 1 ? parts[1] : null);
  }

  String name;

  String revision;

  TestList testList;

  private Long id = null;

  /**
   * Transient fields are left out of Java serialization. getBinList and getPin both handle a null
   * value.
   */
  private transient ProgramBinList binList;
  private transient Map<Integer, String> pinMap = null;
  private transient Test xCoordTest = null;
  private transient Test yCoordTest = null;
  /**
   * This value is read from ApplicationSettings once, when the Program is built. A later change to
   * the current test sort does not reach existing programs.
   */
  private transient Comparator<Test> testCompare = ApplicationSettings.getInstance().getCurrentTestSort();

  /**
   * Creates a Program with the given name and revision. A null revision
   * becomes the empty String.
   * 
   * @param name
   * @param rev
   */
  public Program(String name, String rev) {
    this.name = name;
    if (rev == null) {
      rev = "";
    }
    revision = rev;
    init();
  }

  private void init() {

  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getRevision() {
    return revision;
  }

  public void setRevision(String revision) {
    this.revision = revision;
  }

  @Override
  public TestList getTestList() {
    // The list is created on first access. After setTestList(null), the next call starts a fresh
    // empty list.
    if (testList == null) {
      testList = new TestList();
    }
    return testList;
  }

  public void setTestList(TestList value) {
    this.testList = value;
  }

  public ProgramBinList getBinList() {
    if (binList == null) {
      binList = new ProgramBinList();
    }
    return binList;
  }

  @Override
  public String getIdentifier() {
    return getName();
  }

  @Override
  public void setIdentifier(String value) {
    setName(value);
  }

  @Override
  public String toString() {
    return name;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public Object getKey(String name) throws UnsupportedOperationException {
    return null;
  }

  @Override
  public Iterator<String> getKeyNames() throws UnsupportedOperationException {
    return null;
  }

  @Override
  public DataHolder getParent(String parentName) throws UnsupportedOperationException {
    return null;
  }

  @Override
  public Iterator<String> getParentNames() throws UnsupportedOperationException {
    return null;
  }

  @Override
  public List<? extends DataHolder> getSubList(String listName) throws UnsupportedOperationException {
    return null;
  }

  @Override
  public List<String> getSubListNames() throws UnsupportedOperationException {
    return null;
  }

  @Override
  public Object getValue(String valueName) throws UnsupportedOperationException {
    return null;
  }

  public int getValueCount() {
    return 0;
  }

  @Override
  public Iterator<String> getValueNames() throws UnsupportedOperationException {
    return null;
  }

  @Override
  public void setKey(String name, String value) throws UnsupportedOperationException {

  }

  @Override
  public void setParent(String parentName, DataHolder parent) throws UnsupportedOperationException {

  }

  @Override
  public void setValue(String valueName, String value) throws UnsupportedOperationException {

  }

  public Test getxCoordTest() {
    return xCoordTest;
  }

  public void setxCoordTest(Test xCoordTest) {
    this.xCoordTest = xCoordTest;
  }

  public Test getyCoordTest() {
    return yCoordTest;
  }

  public void setyCoordTest(Test yCoordTest) {
    this.yCoordTest = yCoordTest;
  }

  @Override
  public boolean equals(Object arg0) {
    // Equality is decided by compareTo. That keeps it consistent with hashCode, which hashes the
    // same name and revision fields.
    if (arg0 != null && arg0 instanceof Program) {
      return this.compareTo((Program) arg0) == 0;
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, revision);
  }

  @Override
  public int compareTo(Program other) {
    if (name == null) {
      if (other == null) {
        return 0;
      }
      return 1;
    }
    // Programs are ordered by name, then by revision. For example, ("P","A") sorts before
    // ("P","B"), and a null revision sorts after any non-null one.
    int nameCompare = name.compareTo(other.name);
    if (nameCompare != 0) {
      return nameCompare;
    }
    if (revision == null) {
      if (other.revision == null) {
        return 0;
      }
      return 1;
    } else if (other.revision == null) {
      return -1;
    }
    return revision.compareTo(other.revision);
  }

  /**
   * Sets the Pin at the given pin index.
   * 
   * @param index
   * @param name
   */
  public void setPin(int index, String name) {
    // The map is built on the first setPin call. Setting an index again replaces the earlier name.
    if (pinMap == null) {
      pinMap = new HashMap<Integer, String>();
    }
    pinMap.put(index, name);
  }

  /**
   * Gets the Pin at the given pin index, or null if no Pin has been set for
   * this index.
   * 
   * @param index
   * @return
   */
  public String getPin(int index) {
    // Before any setPin call the map is null, so every index returns null.
    if (pinMap != null) {
      return pinMap.get(index);
    }
    return null;
  }

  public Comparator<Test> getTestCompare() {
    return testCompare;
  }
}
