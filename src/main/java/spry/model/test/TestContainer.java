/*
 * Gives access to a single Test by its integer position.
 */
package spry.model.test;

import spry.model.Test;

public interface TestContainer {

    Test getTest(int testIndex);
}
