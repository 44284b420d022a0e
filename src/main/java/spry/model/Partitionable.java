/*
 * A read-only view of a tested unit that exposes what it can be grouped by: hard and soft bins,
 * head and site numbers, wafer, lot insertion, comment, index and per-test results.
 */
package spry.model;

import spry.model.bin.HardBin;
import spry.model.bin.SoftBin;
import spry.model.equipment.TesterHeadSite;
import spry.model.test.TestResult;

public interface Partitionable {
  public HardBin getHardwareBin();

  public short getHead_num();

  public String getId();

  public short getSite_num();

  public SoftBin getSoftwareBin();

  public TesterHeadSite getHeadSite();

  public String getComment();

  public Wafer getWafer();

  public LotInsertion getInsertion();

  public TestResult getResult(Test c);

  public int getIndex();

}
