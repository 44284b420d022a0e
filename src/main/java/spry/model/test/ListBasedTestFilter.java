package spry.model.test;

/** Filter based on a list of wanted tests. */
public class ListBasedTestFilter implements TestFilter {

    private TestList wantedTests;

    /** Initialize a new <code>ListBasedTestFilter</code> */
    public ListBasedTestFilter(TestList tests) {
        if (tests != null) {
            wantedTests = tests;
        } else {
            wantedTests = new TestList();
        }
    }

    /**
     * Determine if the test number and name match any test in the original list given in the
     * constructor.
     */
    @Override
    public boolean match(long num, String name) {
        return wantedTests.getTest(num, name, null, null) != null;
    }
    
}
