/*
 * A DataHolder that also exposes its tests as a TestList.
 */
package spry.model.test;

import spry.model.DataHolder;

public interface TestHolder extends DataHolder {

    TestList getTestList();

}
